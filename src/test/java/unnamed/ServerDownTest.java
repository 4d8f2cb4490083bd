/*
 * Plays online through Phone's static helpers while no game server is running, and checks that the
 * game reports that the server could not be reached. It then checks that the game goes on offline
 * with "Play online" still offered and a move still accepted.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;

import com.obretor.gameserver.GameInfo;

/**
 * Play online with no game server running.
 */
public class ServerDownTest {

    @Test
    public void theHelloFailedTextShowsAndTheGameGoesOnOffline() {
        start();
        command("Play online");
        // The connecting text is checked at once, before the wait for the online tips.
        assertEquals("Connecting...", info());
        waitFor(() -> info().startsWith("Online tips"));
        command("OK");
        waitFor(() -> current() instanceof GameInfo && info().startsWith("The game server could not be reached."));
        toBoard();
        waitFor(() -> game.state == 4);
        assertFalse(game.online);
        assertTrue(labels().contains("Play online"));
        move(6, 4, 4, 4);
        answered(2);
    }
}
