/*
 * Plays moves on a bare Position through buildNotation, trimHistory and handleCheck, the same
 * calls the board makes, and checks the board, notation, check, mate, stalemate, promotion, search
 * and undo. setUp fixes a shallow search and clears the scores before each test. play() keeps the
 * side to move, and every later assertion depends on it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The engine's rules, through the calls ChessGame makes for a move played on the board.
 * Squares are "e2" and the like; white moves first.
 */
public class PositionTest {
    private Position position;
    /**
     * Side to move: it is 1 before white's first move and flips after each legal move, so 0 means
     * black is to move.
     */
    private int turn;

    @Before
    public void setUp() {
        position = new Position(10);
        // Keeps searches shallow; only the search test raises the depth, to 4.
        position.maxDepth = 1;
        position.notation = "";
        // Sets rows 0 to 3 of storedScores to -100000 before any move is played.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < position.movesPerDepth; j++) {
                position.storedScores[i][j] = -100000;
            }
        }
        turn = 1;
    }

    /**
     * Rank 8 maps to row 0 and rank 1 to row 7, so "e2" gives row 6 and "e8" gives row 0; file a
     * gives column 0.
     */
    private static int row(String square) {
        return '8' - square.charAt(1);
    }

    private static int col(String square) {
        return square.charAt(0) - 'a';
    }

    /** Plays a move as ChessGame.keyPressed does; false when it is not legal. */
    private boolean play(String from, String to) {
        // A false result leaves the board and the turn untouched, so an illegal move can be
        // followed by another try from the same position.
        if (!position.buildNotation(row(from), col(from), row(to), col(to))) {
            return false;
        }
        position.trimHistory();
        turn = 1 - turn;
        // Runs for the side now to move, which sets kingInCheck and checkmate for that side.
        position.handleCheck(turn);
        return true;
    }

    private void playAll(String... moves) {
        for (String move : moves) {
            assertTrue(move, play(move.substring(0, 2), move.substring(2)));
        }
    }

    private int piece(String square) {
        return position.board[row(square)][col(square)];
    }

    @Test
    public void aMoveAPieceCannotMakeIsRefusedAndLeavesTheBoard() {
        assertFalse(play("e2", "e5"));
        assertFalse(play("b1", "b3"));
        assertEquals(1, piece("e2"));
        assertTrue(play("e2", "e4"));
        assertEquals("e4", position.notation);
        assertEquals(0, piece("e2"));
    }

    @Test
    public void checkIsSeenAndAMoveThatLeavesItIsRefused() {
        playAll("e2e4", "f7f5", "d1h5");
        assertTrue(position.kingInCheck);
        assertFalse(position.checkmate);
        assertFalse(play("a7", "a6"));
        assertTrue(play("g7", "g6"));
        assertFalse(position.kingInCheck);
    }

    @Test
    public void mateIsSeen() {
        playAll("f2f3", "e7e5", "g2g4", "d8h4");
        assertTrue(position.kingInCheck);
        assertTrue(position.checkmate);
    }

    @Test
    public void stalemateIsSeenOnlyWhenTheSideToMoveIsNotInCheckAndHasNoMove() {
        playAll("e2e3", "a7a5", "d1h5", "a8a6", "h5a5", "h7h5", "h2h4", "a6h6", "a5c7", "f7f6", "c7d7", "e8f7");
        assertFalse(position.isStaleMate(turn));
        playAll("d7b7", "d8d3", "b7b8", "d3h7", "b8c8", "f7g6");
        assertFalse(position.isStaleMate(turn));
        // Eighteen legal moves have been played, so plyIndex counts one per ply.
        assertEquals(18, position.plyIndex);
        playAll("c8e6");
        assertFalse(position.kingInCheck);
        assertTrue(position.isStaleMate(turn));
    }

    @Test
    public void castlingMovesKingAndRookAndIsWrittenOO() {
        playAll("e2e4", "e7e5", "g1f3", "b8c6", "f1c4", "f8c5", "e1g1");
        assertEquals("O-O", position.notation);
        assertEquals(6, piece("g1"));
        assertEquals(2, piece("f1"));
        assertEquals(0, piece("h1"));
    }

    @Test
    public void enPassantTakesThePawnBesideAndIsWrittenAsACapture() {
        playAll("e2e4", "a7a6", "e4e5", "d7d5", "e5d6");
        assertEquals("exd6", position.notation);
        assertEquals(0, piece("d5"));
        assertEquals(1, piece("d6"));
    }

    @Test
    public void aPawnReachingTheLastRankAwaitsItsPiece() {
        playAll("h2h4", "g7g5", "h4g5", "h7h6", "g5h6", "f8g7", "h6g7", "g8f6");
        // Called on its own without trimHistory or a turn flip, as when a pawn reaches the last
        // rank. promotion stays above 0 and the notation ends in "=", waiting for the piece.
        assertTrue(position.buildNotation(row("g7"), col("g7"), row("h8"), col("h8")));
        assertTrue(position.promotion > 0);
        assertEquals("gxh8=", position.notation);
    }

    @Test
    public void aSearchFromAPlyJustBelowTheHistoryLengthPlaysItsMove() {
        // 24 rounds of four knight moves out and back make 96 plies; with e2e4 that is 97, and the
        // search must then play its reply, making 98.
        for (int i = 0; i < 24; i++) {
            playAll("g1f3", "g8f6", "f3g1", "f6g8");
        }
        playAll("e2e4");
        position.maxDepth = 4;
        position.iterativeSearch(turn);
        assertEquals(98, position.plyIndex);
    }

    @Test
    public void undoPutsBackTheMoveAndTheCapture() {
        playAll("e2e4", "d7d5", "e4d5");
        // The captured black pawn must come back on d5 with colour 0; two more undos return to ply
        // 0.
        position.undoMove();
        assertEquals(1, piece("e4"));
        assertEquals(1, piece("d5"));
        assertEquals(0, position.colors[row("d5")][col("d5")]);
        position.undoMove();
        position.undoMove();
        assertEquals(1, piece("e2"));
        assertEquals(1, piece("d7"));
        assertEquals(0, position.plyIndex);
    }
}
