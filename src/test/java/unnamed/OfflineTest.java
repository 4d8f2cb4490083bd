/*
 * Drives an offline game through Phone's helpers, which send keys and commands to the running
 * MIDlet and read its board, texts and command labels. Each test starts from a new game. Rows run
 * from rank 8 at row 0 to rank 1 at row 7 and columns from a to h. In the assertions 1 is a pawn
 * and 6 a king, and colour 1 is white. played feeds moves straight to the position, without the
 * screen, to reach set-ups such as Loyd's stalemate.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.obretor.gameserver.Game;
import com.obretor.util.ExecQueueTask;

/**
 * The offline jobs, played through the keys and commands of the MIDlet running in MicroEmulator.
 */
public class OfflineTest {

    @Before
    public void newGame() {
        start();
        restart("New game");
    }

    /**
     * Returns true on the first empty square. Rows 0 and 1 start full, so an empty square there
     * shows that black has moved.
     */
    private static boolean emptyIn(int firstRow, int lastRow) {
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = 0; col < 8; col++) {
                if (position().board[row][col] == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Loyd's stalemate in ten, up to white's last move, Qc8-e6. */
    static final String[] LOYD = {"e2e3", "a7a5", "d1h5", "a8a6", "h5a5", "h7h5", "h2h4", "a6h6", "a5c7", "f7f6",
            "c7d7", "e8f7", "d7b7", "d8d3", "b7b8", "d3h7", "b8c8", "f7g6"};

    /** Plays these moves ("e2e4"), as many for black as for white, through the engine's own calls. */
    static void played(String... moves) {
        // side starts at 1 and flips before each handleCheck, so it goes 0, 1, 0 and so on. For
        // example, "e2e4" becomes row 6, column 4 to row 4, column 4.
        int side = 1;
        for (String m : moves) {
            assertTrue(m, position().buildNotation('8' - m.charAt(1), m.charAt(0) - 'a', '8' - m.charAt(3), m.charAt(2) - 'a'));
            position().trimHistory();
            side = 1 - side;
            position().handleCheck(side);
        }
    }

    @Test
    public void startsOnTheBoardWithTheLevelAndCommands() {
        assertEquals(List.of("offline", "Level: 1"), texts(game));
        assertEquals(6, position().board[7][4]);
        assertEquals(1, position().colors[7][4]);
        assertTrue(labels().containsAll(List.of("New game", "Play online", "Online tips", "Swap sides",
                "Two players", "Undo", "Level up", "Level down", "About", "About online", "About offline")));
    }

    @Test
    public void fireSelectsAndMovesAndAnIllegalTargetReturnsTheCursor() {
        // The cursor starts on e2 at (6, 4), and UP then LEFT take it to (5, 3).
        keys(Canvas.UP, Canvas.LEFT);
        assertEquals(5, get(game, "cursorRow"));
        assertEquals(3, get(game, "cursorCol"));
        // e2 to e5 is not legal, so the cursor returns to e2 and no ply is recorded.
        move(6, 4, 3, 4);
        assertEquals(6, get(game, "cursorRow"));
        assertEquals(4, get(game, "cursorCol"));
        assertEquals(0, position().plyIndex);
        move(6, 4, 4, 4);
        assertEquals(1, position().board[4][4]);
        assertEquals(0, position().board[6][4]);
    }

    @Test
    public void theComputerAnswersEachMove() {
        move(6, 4, 4, 4);
        answered(2);
        assertTrue(emptyIn(0, 1));
        move(7, 6, 5, 5);
        answered(4);
    }

    @Test
    public void levelGoesFromOneToFour() {
        // Four presses up from level 1 still show level 4, and four down show level 1, so the
        // level is held between one and four.
        for (int i = 0; i < 4; i++) {
            command("Level up");
        }
        assertTrue(texts(game).contains("Level: 4"));
        for (int i = 0; i < 4; i++) {
            command("Level down");
        }
        assertTrue(texts(game).contains("Level: 1"));
    }

    @Test
    public void undoTakesBackTheMoveAndTheAnswer() {
        move(6, 4, 4, 4);
        answered(2);
        command("Undo");
        assertEquals(0, position().plyIndex);
        assertEquals(1, position().board[6][4]);
        // Black's ranks are full again, so the computer's reply was undone as well.
        assertTrue(!emptyIn(0, 1));
    }

    @Test
    public void swapSidesLetsTheComputerPlayThePlayersSide() {
        command("Swap sides");
        answered(1);
        // After the swap the computer moves white first, so a white square empties and the board
        // is shown flipped.
        assertTrue(emptyIn(6, 7));
        assertEquals(1, get(game, "flipped"));
        move(1, 4, 3, 4);
        answered(3);
    }

    @Test
    public void twoPlayersMoveBothSidesAndOnePlayerBringsTheComputerBack() {
        restart("Two players");
        move(6, 4, 4, 4);
        // With two players the board turns to the side to move: flipped is 1 after white's move
        // and 0 after black's.
        assertEquals(1, get(game, "flipped"));
        move(1, 4, 3, 4);
        assertEquals(0, get(game, "flipped"));
        assertEquals(2, position().plyIndex);
        restart("One player");
        assertTrue(labels().contains("Two players"));
        move(6, 4, 4, 4);
        answered(2);
    }

    @Test
    public void newGameSetsUpTheStartPosition() {
        move(6, 4, 4, 4);
        answered(2);
        restart("New game");
        assertEquals(0, position().plyIndex);
        assertEquals(1, position().board[6][4]);
        assertTrue(!emptyIn(0, 1));
    }

    @Test
    public void aPawnOnTheLastRankBecomesThePieceChosenWithFire() {
        restart("Two players");
        // The moves are h4, g5, hxg5, h6, gxh6, Bg7, hxg7, Nf6 and gxh8, and the last capture
        // lands on rank 8.
        int[][] moves = {{6, 7, 4, 7}, {1, 6, 3, 6}, {4, 7, 3, 6}, {1, 7, 2, 7}, {3, 6, 2, 7},
                {0, 5, 1, 6}, {2, 7, 1, 6}, {0, 6, 2, 5}, {1, 6, 0, 7}};
        for (int[] m : moves) {
            move(m[0], m[1], m[2], m[3]);
        }
        // FIRE accepts the offered choice 3, which gives a knight and the notation gxh8=N, and
        // black's a7-a5 then plays on.
        waitFor(() -> position().promotion == 3);
        keys(Canvas.FIRE);
        assertEquals(3, position().board[0][7]);
        assertEquals("gxh8=N", position().notation);
        assertEquals(0, position().promotion);
        move(1, 0, 3, 0);
        assertEquals(1, position().board[3][0]);
    }

    @Test
    public void mateShowsInTheStatusLineAndOnItsPage() {
        command("Level up");
        move(6, 5, 5, 5);
        answered(2);
        move(6, 6, 4, 6);
        waitFor(() -> texts(game).contains("Mate"));
        assertEquals("Checkmate. You lost.", info());
        command("OK");
        waitFor(() -> current() == game);
    }

    @Test
    public void matingTheComputerShowsTheWinPage() {
        played("e2e4", "f7f6", "d2d4", "g7g5");
        // Qd1-h5 after e4, f6, d4 and g5 mates black.
        move(7, 3, 3, 7);
        assertEquals("Checkmate. You won!", info());
        command("OK");
    }

    @Test
    public void stalemateEndsTheGameAsADrawWithOneOrTwoPlayers() {
        played(LOYD);
        // Qc8-e6 completes Loyd's line as the 19th ply, and the same draw follows with two
        // players.
        move(0, 2, 2, 4);
        assertEquals("Stalemate. A draw.", info());
        assertEquals(19, position().plyIndex);
        command("OK");
        restart("New game");
        restart("Two players");
        played(LOYD);
        move(0, 2, 2, 4);
        assertEquals("Stalemate. A draw.", info());
        command("OK");
    }

    @Test
    public void aboutPagesShowTheirTexts() {
        command("About");
        assertTrue(info().startsWith("Chess for your phone."));
        command("OK");
        command("About online");
        assertTrue(info().startsWith("Online play"));
        command("OK");
        command("About offline");
        assertTrue(info().startsWith("Offline play"));
        command("OK");
    }

    @Test
    public void theGameGoesOnAfterTheHostPausesAndResumesIt() throws Exception {
        move(6, 4, 4, 4);
        answered(2);
        int[] runs = {0};
        ExecQueueTask due = new ExecQueueTask() {
            public void run() {
                runs[0]++;
                runAgain(5);
            }
        };
        // The task reschedules itself with runAgain(5) on each run, which shows whether the queue
        // keeps running while the MIDlet is paused.
        game.queue.schedule(0, due);
        waitFor(() -> runs[0] > 0);
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(game.isSuspended());
        // The 100 ms wait lets a run already under way finish, and after it the count must stay
        // the same for 300 ms while suspended.
        Thread.sleep(100);
        int paused = runs[0];
        Thread.sleep(300);
        assertEquals(paused, runs[0]);
        MIDletBridge.getMIDletAccess().startApp();
        // Resuming must reconnect, show the game and run the task again; it is then cancelled
        // before play goes on.
        waitFor(() -> (Boolean) get(game, "connectDone") && current() == game && runs[0] > paused);
        due.setCancelled(true);
        move(7, 6, 5, 5);
        answered(4);
    }
}
