/*
 * Turns music off and on through the commands, reads the setting back from record 3 of the "login"
 * store after each change, and checks that a restarted MIDlet keeps it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Music on and off, kept in the "login" record store across starts, and exit.
 */
public class MusicAndExitTest {

    private static byte musicRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("login", false);
        try {
            // The setting is the first byte of the record: 0 after Music off and 1 after Music on
            // in the assertions below.
            return store.getRecord(3)[0];
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void musicIsSwappedAndKeptAcrossStartsAndExitEndsTheMidlet() throws Exception {
        start();
        command("Music off");
        assertTrue(labels().contains("Music on"));
        assertEquals(0, musicRecord());
        command("Music on");
        assertTrue(labels().contains("Music off"));
        assertEquals(1, musicRecord());
        command("Music off");

        ChessGame first = game;
        // The old game's state ends at 6, a new ChessGame replaces it, and the new game still
        // offers Music on.
        restartMidlet();
        assertEquals(6, first.state);
        assertTrue(game != first);
        assertTrue(labels().contains("Music on"));
    }
}
