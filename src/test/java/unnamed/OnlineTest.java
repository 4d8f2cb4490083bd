package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obretor.gameserver.Game;
import com.obretor.gameserver.GameInfo;

/**
 * Going online against the server stand-in: login, register, forms, lists, the game list, status.
 * The tests run in name order, one phone going through them.
 */
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class OnlineTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Server.start();
        start();
    }

    @AfterClass
    public static void stopServer() {
        Server.stop();
    }

    /**
     * Reads the items array of the game list page by reflection on each call, so every call sees
     * the entries now on screen.
     */
    private static List<String> gameList() {
        return Arrays.asList((String[]) get(Game.gameListInfo, "items"));
    }

    @Test
    public void registerThenAWrongPasswordIsRefusedAndTheRightOneShowsTheGameList() throws Exception {
        command("Online tips");
        assertTrue(info().startsWith("Online tips"));
        command("OK");
        goOnline();
        assertTrue(current() == Game.loginChoiceInfo);
        choose("Register");
        fill("carol", "1234");
        // Field 1, the password, is a PHONENUMBER field, so Phone.fill accepts only digits and the
        // characters + * # for it; "1234" passes.
        assertEquals(TextField.PHONENUMBER, ((TextField) ((Form) current()).get(1)).getConstraints());
        command("Send");
        waitFor(() -> current() == Game.loginChoiceInfo);
        choose("Login");
        fill("carol", "4321");
        command("Login");
        // "4321" is not carol's registered password, so the login is refused and OK leads back to
        // the login form.
        waitFor(() -> info().startsWith("Login failed: wrong name or password"));
        command("OK");
        waitFor(() -> current() == Game.loginForm);
        fill("carol", "1234");
        command("Login");
        waitFor(() -> current() == Game.gameListInfo);
        // Opening with false throws if no "login" store exists; record 1 must hold the name and
        // record 2 the password of the successful login.
        RecordStore store = RecordStore.openRecordStore("login", false);
        assertEquals("carol", new String(store.getRecord(1)));
        assertEquals("1234", new String(store.getRecord(2)));
        store.closeRecordStore();
        waitFor(() -> Server.printedLine("carol sent status:screenWidth="));
    }

    @Test
    public void serverListsAndTogglesSendTheChosenItem() {
        // The line is "promptList:" followed by a key, a title and the items; the client answers
        // with the key and the chosen item, here "colour:green".
        Server.send("carol", "promptList:colour,Pick a colour,red,green,blue");
        choose("green");
        waitFor(() -> Server.printedLine("carol sent colour:green"));
        Server.send("carol", "promptToggle:sound,Sound,on,off");
        choose("off");
        waitFor(() -> Server.printedLine("carol sent sound:off"));
        waitFor(() -> current() == Game.gameListInfo);
    }

    @Test
    public void theGameListShowsOpenGamesPageByPageAndTheWatchList() {
        assertEquals(List.of("Watch a game", "Refresh"), gameList().subList(gameList().size() - 2, gameList().size()));
        // Each of the 31 peers logs in with its own name as the game name, which opens games p00
        // to p30.
        for (int i = 0; i < 31; i++) {
            new Server.Peer(String.format("p%02d", i)).login(String.format("p%02d", i));
        }
        choose("Refresh");
        // 31 games make 33 entries; entry 29 begins "Play p29...", and choosing it brings a page
        // that starts at p30 and offers "More games..." to go back.
        waitFor(() -> gameList().size() == 33);
        assertEquals("Play p00", gameList().get(0));
        assertEquals("Play p29...", gameList().get(29));
        choose("Play p29...");
        waitFor(() -> gameList().get(0).equals("Play p30"));
        assertTrue(gameList().contains("More games..."));
        choose("More games...");
        waitFor(() -> gameList().get(0).equals("Play p00"));
        choose("Watch a game");
        waitFor(() -> info().equals("No games to watch."));
        command("OK");
        waitFor(() -> current() == Game.gameListInfo && gameList().get(0).equals("Play p00"));
    }

    @Test
    public void statusAndUpdateLinesShow() {
        Server.send("carol", "status:The server stops at noon");
        // The game list is itself a GameInfo, so without the first check info() could return the
        // game list's text.
        waitFor(() -> current() != Game.gameListInfo && info().equals("The server stops at noon"));
        Server.send("carol", "update:version 2 is out");
        // The status page is still on the display here, so the update page is looked for in the
        // game's current field; the first OK brings it on screen.
        waitFor(() -> get(game, "current") instanceof GameInfo
                && "Update:version 2 is out".equals(((GameInfo) get(game, "current")).getSelectedText()));
        command("OK");
        waitFor(() -> info().equals("Update:version 2 is out"));
        command("OK");
        waitFor(() -> current() == Game.gameListInfo);
    }

    @Test
    public void theStoredLoginIsSentAtTheNextStart() throws Exception {
        // Because the login was stored, going online after the restart leads straight to the game
        // list without the login choice.
        relaunch();
        assertTrue(current() == Game.gameListInfo);
        waitFor(() -> Server.printedLine("carol logged out"));
    }
}
