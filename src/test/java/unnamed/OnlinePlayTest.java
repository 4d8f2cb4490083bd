package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.obretor.gameserver.Game;
import com.obretor.gameserver.GameInfo;
import com.obretor.gameserver.SendTask;

/**
 * Online play against the server stand-in: the phone, logged in as dave, plays peers that speak to
 * the stand-in as other phones do.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlinePlayTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Server.start();
        start();
        goOnline();
        registerAndLogin("dave", "5678");
    }

    @AfterClass
    public static void stopServer() {
        Server.stop();
    }

    @Before
    public void toGameList() {
        if (current() != Game.gameListInfo) {
            relaunch();
        }
    }

    private static List<String> gameList() {
        return Arrays.asList((String[]) get(Game.gameListInfo, "items"));
    }

    private static void createGame() {
        // The entry that creates a game is "New game" or "Start a new game" depending on the list
        // shown, and either way the phone's player count becomes 1.
        choose(gameList().contains("New game") ? "New game" : "Start a new game");
        waitFor(() -> game.playerCount == 1);
    }

    /** Creates a game on the phone and lets the peer in: the phone plays white. */
    private static Server.Peer playWhiteAgainst(String name) {
        createGame();
        // A peer logging in with dave's name asks to join dave's game. Accept lets it in, and the
        // phone, as creator, plays white.
        Server.Peer peer = new Server.Peer(name).login("dave");
        choose("Accept");
        waitFor(() -> info().startsWith("You are playing online."));
        command("OK");
        waitFor(() -> current() == game);
        return peer;
    }

    @Test
    public void movesGoBothWaysAndAreAckedWithTheTurnLineAndSignalBars() {
        Server.Peer erin = playWhiteAgainst("erin");
        assertEquals(1, game.playerSide);
        move(6, 4, 4, 4);
        assertEquals("whiteMove:e4", erin.await("whiteMove"));
        assertTrue(texts(game).contains("erin"));
        // The black move is posted twice, and polling for two seconds afterwards must bring
        // exactly one ackBlackMove.
        erin.post("ackWhiteMove:e4", "blackMove:e5", "blackMove:e5");
        // Row 3, column 4 is e5, and colour 0 marks the pawn there as black.
        waitFor(() -> position().board[3][4] == 1 && position().colors[3][4] == 0);
        List<String> lines = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end;) {
            lines.addAll(erin.post("pollDelay:500"));
        }
        assertEquals(1, lines.stream().filter("ackBlackMove:e5"::equals).count());
        waitFor(() -> !game.moveSent);
        assertTrue(texts(game).containsAll(List.of("dave", "GPRS")));
        // The game's delay level must catch up with the one its sender reports.
        waitFor(() -> game.delayLevel == ((SendTask) get(game, "httpSender")).getDelayLevel());
    }

    @Test
    public void whitePicksATimedGameTheClocksRunAndRunningOutEndsItOnBothSides() {
        Server.Peer fay = playWhiteAgainst("fay");
        command("5 minutes");
        fay.await("timedGame:5");
        move(6, 4, 4, 4);
        fay.post("ackWhiteMove:e4");
        waitFor(() -> (long) get(game, "remoteClockStart") != 0);
        fay.post("blackTime:4", "blackMove:e5");
        // The remote clock has started once white's move is acked, and the local one once black
        // replies with 4 reported as its time.
        waitFor(() -> (long) get(game, "localClockStart") != 0 && (int) get(game, "otherTime") == 4);
        set(game, "ownTime", 299);
        // Setting ownTime to 299, one below the 300 seconds of five minutes, brings the loss on
        // both sides within about a second.
        waitFor(() -> info().equals("Your time ran out. You lost."));
        fay.await("whiteTimedOut:");
    }

    @Test
    public void resignEndsTheGameAndTheOtherSeesTheCountDrop() {
        Server.Peer gus = playWhiteAgainst("gus");
        move(6, 4, 4, 4);
        gus.await("whiteMove:e4");
        press("Resign");
        assertEquals("playerCount:1", gus.await("playerCount"));
        waitFor(() -> Server.printedLine("dave logged out"));
    }

    @Test
    public void whenTheOpponentLeavesItIsAWinWhoseScoreShowsAfterTheScoreList() {
        createGame();
        waitFor(() -> info().startsWith("Your score: "));
        Server.Peer ivy = new Server.Peer("ivy").login("dave");
        choose("Accept");
        waitFor(() -> game.playerCount == 2);
        ivy.post("logout:now");
        // The peer logging out reaches dave as a resignation and a win. OK then leads to the score
        // list, and the server prints dave's score.
        waitFor(() -> info().equals("Your opponent resigned. You won!"));
        command("OK");
        waitFor(() -> info().startsWith("Score: "));
        assertTrue(Server.printedLine("score of dave: "));
    }

    @Test
    public void aWatcherSeesTheMovesSoFarThenEachNewMove() {
        // ann logs in to her own game and bob asks to join it, so the permission request reaches
        // ann, who grants it.
        Server.Peer ann = new Server.Peer("ann").login("ann");
        Server.Peer bob = new Server.Peer("bob").login("ann");
        ann.await("loginPermission:bob");
        ann.post("loginGranted:bob", "whiteMove:e4");
        bob.post("blackMove:e5");
        choose("Watch a game");
        choose("Watch ann");
        // The watcher first receives the moves made before it came in, so e4 and e5 both show as
        // pawns.
        waitFor(() -> position().board[4][4] == 1 && position().board[3][4] == 1);
        assertTrue(texts(game).contains("Watching"));
        ann.post("whiteMove:Nf3");
        // Nf3 arrives as the next move and puts a knight, 3, on f3.
        waitFor(() -> position().board[5][5] == 3);
        ann.post("logout:now");
        bob.post("logout:now");
    }

    @Test
    public void movesAreReadFromTheirNotationWithCastlingCapturesAndPromotion() {
        Server.Peer lea = new Server.Peer("lea").login("lea");
        Server.Peer max = new Server.Peer("max").login("lea");
        lea.await("loginPermission:max");
        lea.post("loginGranted:max");
        String[] moves = "e4,Nf6,Nf3,e6,Bc4,Be7,O-O,O-O,h4,a6,h5,a5,h6,a4,hxg7,a3,gxf8=Q".split(",");
        // Even moves come from lea as white and odd ones from max as black, 17 in all, covering
        // castling, captures and a promotion to queen.
        for (int i = 0; i < moves.length; i++) {
            (i % 2 == 0 ? lea : max).post((i % 2 == 0 ? "whiteMove:" : "blackMove:") + moves[i]);
        }
        choose("Watch a game");
        choose("Watch lea");
        waitFor(() -> position().plyIndex == moves.length);
        int[][] board = position().board;
        // white king g1, rook f1; black king g8; white queen f8; g7 taken; pawn e4
        assertEquals(List.of(6, 2, 6, 5, 0, 1),
                List.of(board[7][6], board[7][5], board[0][6], board[0][5], board[1][6], board[4][4]));
        assertEquals(1, position().colors[0][5]);
        lea.post("logout:now");
        max.post("logout:now");
    }

    @Test
    public void theSideThatReceivesAStalematingMoveEndsItAsADrawThatTheOpponentLeavingKeeps() {
        Server.Peer ned = new Server.Peer("ned").login("ned");
        choose("Refresh");
        choose("Play ned");
        ned.await("loginPermission:dave");
        ned.post("loginGranted:dave");
        waitFor(() -> game.playerCount == 2);
        // dave plays black in ned's game, and played puts Loyd's line on the phone's board so that
        // ned's Qe6 stalemates it.
        OfflineTest.played(OfflineTest.LOYD);
        ned.post("whiteMove:Qe6");
        waitFor(() -> info().equals("Stalemate. A draw."));
        ned.post("logout:now");
        waitFor(() -> game.playerCount == 1);
        synchronized (get(game, "stateLock")) {
            // the count drops and the phone answers it under this lock
        }
        settle();
        assertEquals("Stalemate. A draw.", info());
        // The draw must stand after the opponent leaves, so no winning score may be queued for the
        // server.
        assertFalse(((SendTask) get(game, "httpSender")).pendingBuffer.toString().contains("WinningScore"));
        Server.send("dave", "status:The server stops at noon");
        // A status line from the server shows as its own page, and OK on it leads to the end page.
        waitFor(() -> info().equals("The server stops at noon"));
        command("OK");
        assertTrue(current() == Game.endInfo);
    }

    @Test
    public void theCreatorRefusesAPlayerAndARefusedPlayerGetsTheGameListAgain() {
        createGame();
        Server.Peer jan = new Server.Peer("jan").login("dave");
        choose("Refuse");
        assertEquals("loginRefused:dave did not let you in", jan.await("loginRefused"));
        relaunch();
        Server.Peer kim = new Server.Peer("kim").login("kim");
        choose("Refresh");
        choose("Play kim");
        kim.await("loginPermission:dave");
        // When the phone is the one asking, a refusal shows as "kim did not let you in", and OK
        // returns to the game list.
        kim.post("loginRefused:dave");
        waitFor(() -> info().equals("kim did not let you in"));
        command("OK");
        waitFor(() -> current() == Game.gameListInfo);
        kim.post("logout:now");
    }

    @Test
    public void theComputerChallengedFromTheGameListPlaysWhiteInAScoredGame() {
        // The phone offers the challenge at random, on one empty game list in four.
        waitFor(120000, () -> {
            if (current() == Game.gameListInfo && !gameList().get(0).equals("Play Albert ")) {
                Object shown = get(Game.gameListInfo, "items");
                choose("Refresh");
                // One refresh at a time: a later answer would replace the list that offers Albert.
                waitFor(() -> get(Game.gameListInfo, "items") != shown);
            }
            return current() == Game.gameListInfo && gameList().get(0).equals("Play Albert ");
        });
        choose("Play Albert ");
        answered(1);
        // Albert plays white in a scored game, so the board is flipped and resigning leads the
        // server to print a score line.
        assertTrue(game.scoredGame);
        assertEquals(1, get(game, "flipped"));
        press("Resign");
        waitFor(() -> Server.printedLine("score of dave: "));
    }

    @Test
    public void pieceImagesFromTheServerAreStored() throws Exception {
        String[] names = {"pawn", "rook", "knight", "Bishop", "queen", "king"};
        byte[][] images = new byte[12][];
        StringBuilder line = new StringBuilder("updatePieces:");
        // Indices 0 to 5 are the black pieces and 6 to 11 the white ones in the same name order,
        // each sent as hex on one comma-separated line.
        for (int i = 0; i < 12; i++) {
            try (InputStream in = getClass().getResourceAsStream(
                    "/" + names[i % 6] + (i < 6 ? "_black" : "_white") + ".png")) {
                images[i] = in.readAllBytes();
            }
            line.append(i == 0 ? "" : ",").append(HexFormat.of().formatHex(images[i]));
        }
        Server.send("dave", line.toString());
        // The store may not exist yet, so errors on opening count as not done until the store
        // holds twelve records.
        waitFor(() -> {
            try {
                RecordStore store = RecordStore.openRecordStore("pieces", false);
                int count = store.getNumRecords();
                store.closeRecordStore();
                return count == 12;
            } catch (Exception e) {
                return false;
            }
        });
        RecordStore store = RecordStore.openRecordStore("pieces", false);
        for (int i = 0; i < 12; i++) {
            // Record ids start at 1, so image i is record i + 1, in the order sent.
            assertArrayEquals(images[i], store.getRecord(i + 1));
        }
        store.closeRecordStore();
    }
}
