/*
 * Holds a chess position in 8x8 piece-type, color and moved-flag arrays with per-color piece
 * counts, and plays a move chosen by iterative deepening. iterativeSearch runs searchDepth, a
 * negamax alpha-beta that pulls moves one at a time from searchStoredMoves. That enumerator tries
 * the previous pass's moves first and hands each piece to a resumable generator. Generators call
 * makeMove, which pushes a row onto moveHistory and keeps the move only if the mover's king is not
 * attacked; undoMove pops the row. All of them share the cursor fields fromRow, fromCol, moveStep,
 * pieceStep and scanPos, so each recursive level saves and restores them.
 */
package unnamed;

import java.util.Random;

/**
 * Piece codes in board are 0 empty, 1 pawn, 2 rook, 3 knight, 4 bishop, 5 queen and 6 king, as the
 * constructor sets them up and buildNotation prints them. Color 1 starts on rows 6 and 7, printed
 * as ranks 1 and 2, and its pawns move toward row 0. Color 0 starts on rows 0 and 1 and its pawns
 * move toward row 7. Evaluation terms are summed in color 1's favour and flipped for side 0 only
 * at the end of evaluatePosition.
 */
public class Position
{
    public int[][] board = new int[8][8];
    /**
     * Colors are kept for empty squares too. They start as 0 on rows 0–3 and 1 on rows 4–7, and
     * the castling code writes the king's color onto the empty squares it tests. Most readers pair
     * a color with a non-zero board entry; isSquareAttacked is the exception and takes the
     * defender's color from the tested square alone.
     */
    public int[][] colors = new int[8][8];
    /**
     * 1 once a piece has moved onto the square, 0 otherwise; undoMove restores the previous value
     * from moveHistory. A pawn's double push and castling require 0. The evaluation and
     * updateGamePhase use it to tell a piece that came back to its start square from one that
     * never left.
     */
    public int[][] hasMoved = new int[8][8];
    // Rows 0 and 1: piece counts per color, row 2: piece values
    private int[][] pieceCounts = new int[3][7];
    /**
     * Scratch map rebuilt on every evaluateMobility call. Each square gains 1 per color-1 attacker
     * and loses 1 per color-0 attacker, so its sign tells which color controls it and its size
     * tells by how much.
     */
    private int[][] attackMap = new int[8][8];
    /**
     * Source of the 0–3 points of noise that evaluateMobility adds early in a game.
     */
    private Random random = new Random();

    // Per ply: from row/col, piece, color, moved flag, to row/col, captured piece, color, moved flag,
    // king row/col, castled flag, generator step
    public int[][] moveHistory;
    // Moves are packed as fromRow + fromCol * 256 + step * 65536; a score of -100000 marks an empty slot
    public int[][] storedScores;
    /**
     * storedMoves and storedScores hold, per level, the first movesPerDepth candidates of the
     * previous iterative-deepening pass. searchStoredMoves tries them in that order before any
     * other move.
     */
    public int[][] storedMoves;
    /**
     * moveCandidates and scoreCandidates are the lists built during the current pass: one row per
     * ply from the root, candidateCapacity entries long, kept in descending score order by
     * storeMoves. All four arrays have four rows, so depth, and therefore maxDepth, must not
     * exceed 4.
     */
    public int[][] moveCandidates;
    public int[][] scoreCandidates;

    /**
     * From square of the piece being generated. Together with moveStep it forms the resumable
     * cursor shared by searchStoredMoves, the generators, findNextMove, applyMove and
     * buildNotation.
     */
    public int fromRow, fromCol;
    /**
     * Next step the active generator will try; its meaning depends on the piece, as listed at each
     * generator. A generator leaves it one past the step it used, so the next call continues from
     * there.
     */
    public int moveStep;
    /**
     * Step that produced the last move. makeMove copies it to moveHistory column 13 and storeMoves
     * packs it, so generating again from the same square at that step reproduces the same move.
     */
    private int pieceStep;
    /**
     * Number of squares the board scan in searchStoredMoves has visited; the scan stops at 64.
     */
    private int searchCount;
    /**
     * Depth of the current iterative-deepening pass. searchDepth treats plies == depth as the
     * root, and depth - plies is the level index into the candidate and stored lists.
     */
    private int depth;
    /**
     * Best root move, held as its from square and step; 9,9 until one is known.
     */
    private int bestFromRow, bestFromCol, bestStep;
    /**
     * Phase marker of searchStoredMoves. Below movesPerDepth it indexes stored moves, each
     * replayed at its exact step. From movesPerDepth up to 2*movesPerDepth it indexes stored from
     * squares whose other moves are generated. At 2*movesPerDepth the plain board scan runs.
     * Generators stop after a single step while it is below movesPerDepth, so applyMove and
     * buildNotation raise it to movesPerDepth to see every move.
     */
    private int scanPos;
    /**
     * pendingCapture is true right after a capture, en passant included, and undoMove recomputes
     * it from the move left on top. While quiescence is on, every generator offers only moves onto
     * occupied squares, so pushes, castling and en passant are dropped.
     */
    private boolean pendingCapture, quiescence;
    /**
     * kingInCheck and checkmate are results of handleCheck. historyShifted turns on at the first
     * trimHistory copy and stops makeMove from reseeding the starting king squares in rows 0 and
     * 1.
     */
    public boolean selected, kingInCheck, checkmate, historyShifted;
    /**
     * evalCount, nodeCount and checkExtensions are reset at the start of each pass and only
     * counted up. They count leaf evaluations, finished alphaBeta nodes, and exchanges opened from
     * the leaf level.
     */
    private int evalCount;
    private int nodeCount;
    private int checkExtensions;
    /**
     * bestScore is the newest root alpha and the threshold for removeDuplicates and
     * removeScoresAbove. rootScore is what a new root move must beat to become the best move; it
     * starts at -100000, and after each pass it holds that pass's result.
     */
    private int bestScore, rootScore;

    /**
     * Game stage that weights the evaluation. Phase 1 adds development bonuses; below 2 there are
     * queen penalties; below 3 castling terms; below 4 square control and centre pressure; above 1
     * king safety; above 3 pawn advancement. updateGamePhase advances it from 1 toward 5 and
     * leaves 0 unchanged.
     */
    public int gamePhase;
    /**
     * Defaults only; the constructor sets all three from its searchDepth argument.
     */
    public int movesPerDepth = 80;
    public int candidateCapacity = 800;
    public int historyLength = 80;
    /**
     * Last depth iterativeSearch reaches. The candidate and stored lists have four rows, so it
     * must be 4 or less.
     */
    public int maxDepth;
    /**
     * Next free row of moveHistory; makeMove fills it and advances, and undoMove steps back. It
     * counts game plies and search plies alike. Columns 10–12 of each row copy the row two below,
     * seeded with (7,4) in row 0 and (0,4) in row 1. Evaluation reads even rows as the row-7 king
     * and odd rows as the row-0 king.
     */
    public int plyIndex;
    /**
     * Destination of the move being generated, and the piece a pawn turns into (0 for none).
     * findNextMove takes toRow and toCol as input: the square every capture it produces lands on.
     */
    public int toCol, toRow, promotion;
    public String notation;
    public int turn;
    public boolean stopRequested = false;

    /**
     * Sizes the buffers from searchDepth and sets up the starting position. With searchDepth 8
     * each level gets 80 stored moves and 800 candidates, and historyLength is 80.
     */
    public Position(int searchDepth)
    {
        movesPerDepth = searchDepth * 10;
        candidateCapacity = searchDepth * 100;
        historyLength = searchDepth * 10;
        // Each ply stores 14 values. trimHistory compacts the game's history before it outgrows
        // historyLength rows; the rows past it hold the plies of a search started just below.
        moveHistory = new int[historyLength * 2][14];
        storedScores = new int[4][movesPerDepth];
        storedMoves = new int[4][movesPerDepth];
        moveCandidates = new int[4][candidateCapacity];
        scoreCandidates = new int[4][candidateCapacity];

        // Starting counts per color are 8 pawns, 2 rooks, 2 knights, 2 bishops, 1 queen and 1
        // king. Values are 100 per pawn, 500 for a rook, 350 for a knight or bishop and 900 for a
        // queen. The king's 9000 only weighs in if a king count ever differs between the colors.
        pieceCounts[0][0] = pieceCounts[1][0] = 0;
        pieceCounts[0][1] = pieceCounts[1][1] = 8;
        pieceCounts[0][2] = pieceCounts[1][2] = 2;
        pieceCounts[0][3] = pieceCounts[1][3] = 2;
        pieceCounts[0][4] = pieceCounts[1][4] = 2;
        pieceCounts[0][5] = pieceCounts[1][5] = 1;
        pieceCounts[0][6] = pieceCounts[1][6] = 1;
        pieceCounts[2][0] = 1;
        pieceCounts[2][1] = 100;
        pieceCounts[2][2] = 500;
        pieceCounts[2][3] = 350;
        pieceCounts[2][4] = 350;
        pieceCounts[2][5] = 900;
        pieceCounts[2][6] = 9000;

        // Clears every square and splits the colors of all squares, occupied or not, between rows
        // 0–3 and rows 4–7.
        for (int i = 0; i < 8; i++)
        {
            for (int j = 0; j < 8; j++)
            {
                this.board[i][j] = 0;
                if (i < 4)
                    this.colors[i][j] = 0;
                else
                    this.colors[i][j] = 1;
                this.hasMoved[i][j] = 0;
            }
        }

        for (int i = 0; i < 8; i++)
            this.board[6][i] = 1;

        for (int i = 0; i < 8; i++)
            this.board[1][i] = 1;

        // Back rows from column 0 read rook, knight, bishop, queen, king, bishop, knight, rook for
        // both colors, so both queens stand on column 3 and both kings on column 4.
        this.board[7][7] = this.board[7][0] = 2;
        this.board[0][7] = this.board[0][0] = 2;

        this.board[7][6] = this.board[7][1] = 3;
        this.board[0][6] = this.board[0][1] = 3;

        this.board[7][5] = this.board[7][2] = 4;
        this.board[0][5] = this.board[0][2] = 4;

        this.board[7][3] = 5;
        this.board[0][3] = 5;

        this.board[7][4] = 6;
        this.board[0][4] = 6;

        // plyIndex 0 with no shift lets makeMove seed the two king squares on the first two moves.
        this.plyIndex = 0;
        this.historyShifted = false;
    }

    /**
     * Material balance, color 1 minus color 0, in the value units of pieceCounts row 2. For
     * example, color 1 ahead a knight and behind a pawn gives 350 - 100 = 250. It reads only the
     * counts, which makeMove, undoMove and toggleSelected keep in step with the board.
     */
    private int evaluateMaterial() {
        int total = 0;

        int pawn   = this.pieceCounts[1][1] - this.pieceCounts[0][1];
        int knight = this.pieceCounts[1][3] - this.pieceCounts[0][3];
        int bishop = this.pieceCounts[1][4] - this.pieceCounts[0][4];
        int rook   = this.pieceCounts[1][2] - this.pieceCounts[0][2];
        int queen  = this.pieceCounts[1][5] - this.pieceCounts[0][5];
        int king   = this.pieceCounts[1][6] - this.pieceCounts[0][6];

        total = total + this.pieceCounts[2][1] * pawn
                    + this.pieceCounts[2][3] * knight
                    + this.pieceCounts[2][4] * bishop
                    + this.pieceCounts[2][2] * rook
                    + this.pieceCounts[2][5] * queen
                    + this.pieceCounts[2][6] * king;

        return total;
    }

    /**
     * Positional score in color 1's favour, built from a freshly computed attackMap. It adds
     * square control and centre pressure before phase 4, pawn advancement from phase 4,
     * king-square safety from phase 2, and random noise early in a game. Every piece marks what it
     * attacks; sliders mark up to and including the first piece on each ray.
     */
    private int evaluateMobility()
    {
        int total = 0;
        int x = 0;
        int y = 0;

        for (int i = 0; i < 8; i = i + 1)
        {
            for (int j = 0; j < 8; j = j + 1)
            {
                // Attackers only add to the map, so it must start from zero.
                this.attackMap[i][j] = 0;
            }
        }

        for (int i = 0; i < 8; i = i + 1)
        {
            for (int j = 0; j < 8; j = j + 1)
            {
                if (this.board[i][j] == 1)
                {
                    // dir is +1 for color 0 and -1 for color 1. It is the pawn's forward row step,
                    // and subtracting it adds the +1 or -1 an attacker of each color contributes.
                    int dir = 1 - 2 * this.colors[i][j];

                    // From phase 4 each pawn adds a term that grows as it nears its last row. A
                    // color-1 pawn on row 2 adds 7 - 2 = 5; a color-0 pawn on row 5 adds 0 - 5 =
                    // -5.
                    if (this.gamePhase > 3)
                    {
                        total = total + 7 * this.colors[i][j] - i;
                    }

                    // A pawn also marks the square it stands on.
                    this.attackMap[i][j] = this.attackMap[i][j] - dir;

                    // The row test keeps a pawn on the far row inside the board; the column tests
                    // drop a capture square that would fall off an edge.
                    if (i + dir >= 0 && i + dir <= 7)
                    {
                        if (j > 0)
                        {
                            this.attackMap[i + dir][j - 1] = this.attackMap[i + dir][j - 1] - dir;
                        }

                        if (j < 7)
                        {
                            this.attackMap[i + dir][j + 1] = this.attackMap[i + dir][j + 1] - dir;
                        }
                    }
                }

                // Straight rays for rooks and queens. Each ray marks the empty squares and the
                // first occupied square of either color, then stops.
                if (this.board[i][j] == 2 || this.board[i][j] == 5)
                {
                    int dir = 1 - 2 * this.colors[i][j];

                    // k is moved inside the body, so the header only checks that one more step
                    // stays on the board.
                    for (int k = j; k - 1 > -1; k = k)
                    {
                        k = k - 1;
                        this.attackMap[i][k] = this.attackMap[i][k] - dir;

                        if (this.board[i][k] != 0)
                        {
                            break;
                        }
                    }

                    for (int k = j; k + 1 < 8; k = k)
                    {
                        k = k + 1;
                        this.attackMap[i][k] = this.attackMap[i][k] - dir;

                        if (this.board[i][k] != 0)
                        {
                            break;
                        }
                    }

                    for (int k = i; k - 1 > -1; k = k)
                    {
                        k = k - 1;
                        this.attackMap[k][j] = this.attackMap[k][j] - dir;

                        if (this.board[k][j] != 0)
                        {
                            break;
                        }
                    }

                    for (int k = i; k + 1 < 8; k = k)
                    {
                        k = k + 1;
                        this.attackMap[k][j] = this.attackMap[k][j] - dir;

                        if (this.board[k][j] != 0)
                        {
                            break;
                        }
                    }
                }

                // Knight: each of the eight jumps is marked when its row and column stay within
                // 0–7.
                if (this.board[i][j] == 3)
                {
                    int dir = 1 - 2 * this.colors[i][j];

                    if (i < 7 && j < 6)
                    {
                        this.attackMap[i + 1][j + 2] = this.attackMap[i + 1][j + 2] - dir;
                    }

                    if (i < 7 && j > 1)
                    {
                        this.attackMap[i + 1][j - 2] = this.attackMap[i + 1][j - 2] - dir;
                    }

                    if (i > 0 && j < 6)
                    {
                        this.attackMap[i - 1][j + 2] = this.attackMap[i - 1][j + 2] - dir;
                    }

                    if (i > 0 && j > 1)
                    {
                        this.attackMap[i - 1][j - 2] = this.attackMap[i - 1][j - 2] - dir;
                    }

                    if (i < 6 && j < 7)
                    {
                        this.attackMap[i + 2][j + 1] = this.attackMap[i + 2][j + 1] - dir;
                    }

                    if (i < 6 && j > 0)
                    {
                        this.attackMap[i + 2][j - 1] = this.attackMap[i + 2][j - 1] - dir;
                    }

                    if (i > 1 && j < 7)
                    {
                        this.attackMap[i - 2][j + 1] = this.attackMap[i - 2][j + 1] - dir;
                    }

                    if (i > 1 && j > 0)
                    {
                        this.attackMap[i - 2][j - 1] = this.attackMap[i - 2][j - 1] - dir;
                    }
                }

                // Diagonal rays for bishops and queens, marked like the straight rays. A queen
                // goes through both blocks.
                if (this.board[i][j] == 4 || this.board[i][j] == 5)
                {
                    int dir = 1 - 2 * this.colors[i][j];
                    int k = i;

                    for (int l = j; k - 1 > -1 && l - 1 > -1;)
                    {
                        k = k - 1;
                        l = l - 1;
                        this.attackMap[k][l] = this.attackMap[k][l] - dir;

                        if (this.board[k][l] != 0)
                        {
                            break;
                        }
                    }

                    for (int k2 = i, l2 = j; k2 + 1 < 8 && l2 + 1 < 8;)
                    {
                        k2 = k2 + 1;
                        l2 = l2 + 1;
                        this.attackMap[k2][l2] = this.attackMap[k2][l2] - dir;

                        if (this.board[k2][l2] != 0)
                        {
                            break;
                        }
                    }

                    for (int k3 = i, l3 = j; k3 - 1 > -1 && l3 + 1 < 8;)
                    {
                        k3 = k3 - 1;
                        l3 = l3 + 1;
                        this.attackMap[k3][l3] = this.attackMap[k3][l3] - dir;

                        if (this.board[k3][l3] != 0)
                        {
                            break;
                        }
                    }

                    for (int k4 = i, l4 = j; k4 + 1 < 8 && l4 - 1 > -1;)
                    {
                        k4 = k4 + 1;
                        l4 = l4 - 1;
                        this.attackMap[k4][l4] = this.attackMap[k4][l4] - dir;

                        if (this.board[k4][l4] != 0)
                        {
                            break;
                        }
                    }
                }

                // King: the neighbouring squares that exist on the board.
                if (this.board[i][j] == 6)
                {
                    int dir = 1 - 2 * this.colors[i][j];

                    if (i < 7 && j < 7)
                    {
                        this.attackMap[i + 1][j + 1] = this.attackMap[i + 1][j + 1] - dir;
                    }

                    if (i < 7)
                    {
                        this.attackMap[i + 1][j] = this.attackMap[i + 1][j] - dir;
                    }

                    if (i < 7 && j > 0)
                    {
                        this.attackMap[i + 1][j - 1] = this.attackMap[i + 1][j - 1] - dir;
                    }

                    if (j < 7)
                    {
                        this.attackMap[i][j + 1] = this.attackMap[i][j + 1] - dir;
                    }

                    if (j > 0)
                    {
                        this.attackMap[i][j - 1] = this.attackMap[i][j - 1] - dir;
                    }

                    if (i > 0 && j < 7)
                    {
                        this.attackMap[i - 1][j + 1] = this.attackMap[i - 1][j + 1] - dir;
                    }

                    if (i > 0)
                    {
                        this.attackMap[i - 1][j] = this.attackMap[i - 1][j] - dir;
                    }

                    if (i > 0 && j > 0)
                    {
                        this.attackMap[i - 1][j - 1] = this.attackMap[i - 1][j - 1] - dir;
                    }
                }
            }
        }

        // Before phase 4 each square counts +1 or -1 for the color with more attackers, whatever
        // the margin; a tie counts 0.
        if (this.gamePhase < 4)
        {
            for (int i = 0; i < 8; i = i + 1)
            {
                for (int j = 0; j < 8; j = j + 1)
                {
                    if (this.attackMap[i][j] > 0)
                    {
                        total = total + 1;
                    }

                    if (this.attackMap[i][j] < 0)
                    {
                        total = total - 1;
                    }
                }
            }
        }

        // Centre pressure: of the four central squares, color 1 gets its full margin on row 3 and
        // color 0 on row 4, the rows past the middle from each side. attackMap[3][3] = 2 adds 2
        // and attackMap[4][4] = -1 subtracts 1. A margin of the other sign on these rows adds
        // nothing.
        if (this.gamePhase < 4)
        {
            for (int i = 3; i < 5; i = i + 1)
            {
                if (this.attackMap[3][i] > 0)
                {
                    total = total + this.attackMap[3][i];
                }

                if (this.attackMap[4][i] < 0)
                {
                    total = total + this.attackMap[4][i];
                }
            }
        }

        // King safety from phase 2. The first row index is always the newest even row and the
        // second the newest odd row: plyIndex 9 gives rows 8 and 7, plyIndex 10 gives rows 8 and
        // 9. plyIndex must be at least 2 here for both rows to exist.
        if (this.gamePhase > 1)
        {
            x = this.moveHistory[this.plyIndex - 2 + this.plyIndex % 2][10];
            y = this.moveHistory[this.plyIndex - 2 + this.plyIndex % 2][11];

            // Around the row-7 king, its own square included, each square that color 1 does not
            // control lowers the score by 1 plus color 0's margin. A square at -2 costs 3; a
            // square at 0 costs 1.
            for (int i = -1; i < 2; i = i + 1)
            {
                for (int j = -1; j < 2; j = j + 1)
                {
                    if (x + i > -1 && x + i < 8 && y + j > -1 && y + j < 8 && this.attackMap[x + i][y + j] <= 0)
                    {
                        total = total + this.attackMap[x + i][y + j] - 1;
                    }
                }
            }

            x = this.moveHistory[this.plyIndex - 1 - this.plyIndex % 2][10];
            y = this.moveHistory[this.plyIndex - 1 - this.plyIndex % 2][11];

            for (int i = -1; i < 2; i = i + 1)
            {
                for (int j = -1; j < 2; j = j + 1)
                {
                    // Around the row-0 king the rule is mirrored: each neighbour that color 0 does
                    // not control raises the score by 1 plus color 1's margin. Jumping j from 0 to
                    // 1 skips the king's own square.
                    if (i == 0 && j == 0)
                    {
                        j = j + 1;
                    }

                    if (x + i > -1 && x + i < 8 && y + j > -1 && y + j < 8 && this.attackMap[x + i][y + j] >= 0)
                    {
                        total = total + this.attackMap[x + i][y + j] + 1;
                    }
                }
            }
        }

        // Adds 0 to 3 points of noise from the low two bits of a random int. plyIndex counts game
        // plies too, so this applies only in the first few plies of a game or just after
        // trimHistory has lowered plyIndex.
        if (this.plyIndex <= this.maxDepth + 1)
        {
            total = total + (this.random.nextInt() & 3);
        }

        return total;
    }

    /**
     * Full static score from sideToMove's view. It sums material (unless skipMaterial),
     * evaluateMobility, and the phase-dependent development, queen and castling terms, all for
     * color 1, then negates the total for side 0. A color-1 total of 40 returns 40 for side 1 and
     * -40 for side 0.
     */
    private int evaluatePosition(int sideToMove, boolean skipMaterial) {
        int total = 0;

        if (!skipMaterial) {
            total = total + evaluateMaterial();
        }

        total = total + evaluateMobility();

        // Phase 1 development: +2 for each empty knight or bishop start square on row 7, and -2
        // for each on row 0.
        if (this.gamePhase == 1)
        {
            if (this.board[7][1] == 0)
            {
                total = total + 2;
            }

            if (this.board[7][2] == 0)
            {
                total = total + 2;
            }

            if (this.board[7][5] == 0)
            {
                total = total + 2;
            }

            if (this.board[7][6] == 0)
            {
                total = total + 2;
            }

            if (this.board[0][1] == 0)
            {
                total = total - 2;
            }

            if (this.board[0][2] == 0)
            {
                total = total - 2;
            }

            if (this.board[0][5] == 0)
            {
                total = total - 2;
            }

            if (this.board[0][6] == 0)
            {
                total = total - 2;
            }
        }

        // Before phase 2 there is -10 when row 7 does not hold an unmoved queen on column 3,
        // whether the queen left or came back; row 0 gets +10 for the same.
        if (this.gamePhase < 2)
        {
            if (this.board[7][3] != 5)
            {
                total = total - 10;
            }

            if (this.board[7][3] == 5 && this.hasMoved[7][3] == 1)
            {
                total = total - 10;
            }

            if (this.board[0][3] != 5)
            {
                total = total + 10;
            }

            if (this.board[0][3] == 5 && this.hasMoved[0][3] == 1)
            {
                total = total + 10;
            }
        }

        // Before phase 3, a side that has not castled (column 12 of its newest row) loses 10 if
        // its king is off column 4 or has moved, and 5 for each corner rook missing or moved; a
        // side that has castled gains 10 instead. Row-0 terms carry the opposite sign. plyIndex >
        // 1 keeps both row indices at 0 or above.
        if (this.gamePhase < 3 && this.plyIndex > 1)
        {
            if (this.moveHistory[this.plyIndex - 2 + this.plyIndex % 2][12] == 0)
            {
                if (this.board[7][4] != 6)
                {
                    total = total - 10;
                }

                if (this.board[7][4] == 6 && this.hasMoved[7][4] == 1)
                {
                    total = total - 10;
                }

                if (this.board[7][0] != 2)
                {
                    total = total - 5;
                }

                if (this.board[7][0] == 2 && this.hasMoved[7][0] == 1)
                {
                    total = total - 5;
                }

                if (this.board[7][7] != 2)
                {
                    total = total - 5;
                }

                if (this.board[7][7] == 2 && this.hasMoved[7][7] == 1)
                {
                    total = total - 5;
                }
            }
            else
            {
                total = total + 10;
            }

            if (this.moveHistory[this.plyIndex - 1 - this.plyIndex % 2][12] == 0)
            {
                if (this.board[0][4] != 6)
                {
                    total = total + 10;
                }

                if (this.board[0][4] == 6 && this.hasMoved[0][4] == 1)
                {
                    total = total + 10;
                }

                if (this.board[0][0] != 2)
                {
                    total = total + 5;
                }

                if (this.board[0][0] == 2 && this.hasMoved[0][0] == 1)
                {
                    total = total + 5;
                }

                if (this.board[0][7] != 2)
                {
                    total = total + 5;
                }

                if (this.board[0][7] == 2 && this.hasMoved[0][7] == 1)
                {
                    total = total + 5;
                }
            }
            else
            {
                total = total - 10;
            }
        }

        if (sideToMove == 0)
        {
            return -total;
        }

        return total;
    }

    /**
     * Opens slot startIndex in one level's candidate list by moving entries one place right,
     * working from the end down so nothing is overwritten before it is read. A full list loses its
     * last entry. In a partial list, copies from empty sources are skipped, so only the first
     * empty slot receives a copy. Example: [A,B,C,-] with startIndex 1 becomes [A,B,B,C], and the
     * caller then writes slot 1.
     */
    private void shiftEntriesRight(int depthIndex, int startIndex)
    {
        int capacity = this.candidateCapacity - 1;

        for (int i = capacity; i > startIndex; i = i - 1)
        {
            if (this.scoreCandidates[depthIndex][i - 1] == -100000)
            {
                continue;
            }

            this.moveCandidates[depthIndex][i] = this.moveCandidates[depthIndex][i - 1];
            this.scoreCandidates[depthIndex][i] = this.scoreCandidates[depthIndex][i - 1];
        }
    }

    /**
     * Closes the gap at startIndex by moving later entries left until the empty sentinel has been
     * copied. It then marks the final slot empty, so a list that was full also ends with a
     * sentinel. Example: [A,B,C,-] with startIndex 1 becomes [A,C,-,-].
     */
    private void removeEntry(int depthIndex, int startIndex)
    {
        int capacity = this.candidateCapacity - 1;

        for (int i = startIndex; i < capacity; i = i + 1)
        {
            this.moveCandidates[depthIndex][i] = this.moveCandidates[depthIndex][i + 1];
            this.scoreCandidates[depthIndex][i] = this.scoreCandidates[depthIndex][i + 1];

            if (this.scoreCandidates[depthIndex][i + 1] == -100000)
            {
                break;
            }
        }

        this.scoreCandidates[depthIndex][this.candidateCapacity - 1] = -100000;
    }

    /**
     * Records the current line with one score in every level's candidate list. Level i receives
     * the move made i plies below the root, read from moveHistory, because at plies 1 the rows
     * from the root up to plyIndex still hold the line after undoMove. Example: with depth 3 and
     * the root at ply 10, plyIndex is 12, and levels 2, 1 and 0 read rows 12, 11 and 10. A move
     * already present with the same score is not added again.
     */
    private void storeMoves(int score)
    {
        int insertionPoint = 0;

        for (int i = this.depth - 1; i >= 0; i = i - 1)
        {
            int depthIndex = this.plyIndex - (this.depth - 1 - i);
            boolean moveFound = false;
            boolean foundSlot = false;
            int capacity = this.candidateCapacity - 1;

            // Each packed part is compared with that ply's from row, from column and step, held in
            // history columns 0, 1 and 13.
            for (int j = 0; j < this.candidateCapacity; j = j + 1)
            {
                if (this.scoreCandidates[i][j] == -100000)
                {
                    break;
                }

                if ((this.moveCandidates[i][j] & 255) != this.moveHistory[depthIndex][0])
                {
                    continue;
                }

                if ((this.moveCandidates[i][j] / 256 & 255) != this.moveHistory[depthIndex][1])
                {
                    continue;
                }

                if ((this.moveCandidates[i][j] / 65536 & 255) != this.moveHistory[depthIndex][13])
                {
                    continue;
                }

                if (this.scoreCandidates[i][j] == score)
                {
                    moveFound = true;
                    break;
                }
            }

            if (moveFound == false)
            {
                // A full list accepts the new score only if it is at least the lowest one; in a
                // list that is not full the last slot holds -100000, which any real score passes.
                // The insertion point is the first slot whose score is not higher, so the new
                // entry goes in front of equal scores.
                if (score >= this.scoreCandidates[i][this.candidateCapacity - 1])
                {
                    for (int j = 0; j < this.candidateCapacity; j = j + 1)
                    {
                        if (score >= this.scoreCandidates[i][j])
                        {
                            insertionPoint = j;
                            foundSlot = true;
                            break;
                        }
                    }
                }

                if (foundSlot && insertionPoint <= capacity)
                {
                    shiftEntriesRight(i, insertionPoint);

                    // Same packing as the stored lists: from row 6, column 4, step 1 gives 6 +
                    // 4*256 + 65536 = 66566.
                    this.moveCandidates[i][insertionPoint] = this.moveHistory[depthIndex][0] + this.moveHistory[depthIndex][1] * 256 + this.moveHistory[depthIndex][13] * 65536;
                    this.scoreCandidates[i][insertionPoint] = score;
                }
            }
        }
    }

    /**
     * Moves every entry scoring above threshold behind the others in each level, so the leading
     * entries, which iterativeSearch copies into the stored lists, are the ones at or below it.
     * Scanning from the back, each such entry is removed and rewritten at the last filled slot.
     * Example with threshold 5: [A 10, B 8, C 5, D 3] becomes [A,C,D,B], then [C,D,B,A].
     */
    private void removeScoresAbove(int threshold)
    {
        for (int i = 0; i < this.depth; i = i + 1)
        {
            int writeIndex = this.candidateCapacity - 1;

            for (int j = this.candidateCapacity - 1; j >= 0; j = j - 1)
            {
                // Trailing empty slots pull writeIndex down until it rests on the last filled
                // slot.
                if (this.scoreCandidates[i][j] == -100000)
                {
                    writeIndex = j - 1;
                    continue;
                }

                if (this.scoreCandidates[i][j] <= threshold)
                {
                    continue;
                }

                int move = this.moveCandidates[i][j];
                int score = this.scoreCandidates[i][j];

                removeEntry(i, j);

                this.moveCandidates[i][writeIndex] = move;
                this.scoreCandidates[i][writeIndex] = score;
            }
        }
    }

    /**
     * Removes repeated packed moves from each level's list. First pass: for each entry scoring at
     * or below threshold, later copies of the same move are removed and the earlier one is kept.
     * Entries above threshold are not used to remove anything in this pass, and the pass stops at
     * the first empty slot.
     */
    private void removeDuplicates(int threshold)
    {
        for (int i = 0; i < this.depth; i = i + 1)
        {
            for (int j = 0; j < this.candidateCapacity; j = j + 1)
            {
                if (this.scoreCandidates[i][j] > threshold)
                {
                    continue;
                }

                if (this.scoreCandidates[i][j] == -100000)
                {
                    break;
                }

                int k = j + 1;

                while (k < this.candidateCapacity)
                {
                    if (this.scoreCandidates[i][k] == -100000)
                    {
                        break;
                    }

                    if (this.moveCandidates[i][j] == this.moveCandidates[i][k])
                    {
                        // removeEntry slides the next entry into slot k, so k steps back to look
                        // at it.
                        removeEntry(i, k);
                        k = k - 1;
                    }

                    k = k + 1;
                }
            }
        }

        // Second pass: each filled entry, taken from the back, removes all earlier copies of its
        // move. This leaves every packed move once per level, at the last place it held.
        for (int i = 0; i < this.depth; i = i + 1)
        {
            for (int j = this.candidateCapacity - 1; j > 0; j = j - 1)
            {
                if (this.scoreCandidates[i][j] <= -100000)
                {
                    continue;
                }

                int k = j - 1;

                while (k >= 0)
                {
                    if (this.moveCandidates[i][j] == this.moveCandidates[i][k])
                    {
                        removeEntry(i, k);

                        if (j == 0)
                        {
                            break;
                        }

                        // The removal shifted entry j one place left, so j follows it.
                        j = j - 1;
                    }

                    k = k - 1;
                }
            }
        }
    }

    /**
     * Produces, one per call, the next legal capture on (toRow, toCol) by the color opposite the
     * piece standing there. The order is pawns (steps 0–1), knights (2–9), diagonal sliders and
     * the king (10–37), then straight sliders and the king (38–65). moveStep resumes where the
     * previous call stopped, and a candidate that makeMove rejects is passed over. Returns false
     * once step 66 is reached.
     */
    private boolean findNextMove()
    {
        boolean foundMove = false;
        // enemyColor is the capturing side; its pieceCounts let the pawn and knight stages be
        // skipped when it has none of those left.
        int enemyColor = 1 - this.colors[this.toRow][this.toCol];
        this.promotion = 0;

        if (this.pieceCounts[enemyColor][1] > 0)
        {
            while (this.moveStep < 2)
            {
                this.pieceStep = this.moveStep;

                switch (this.moveStep)
                {
                    case 0:
                        // A capturing pawn stands one row behind the target from its own side. For
                        // a color-0 piece on the target, the color-1 pawn comes from toRow + 1.
                        this.fromRow = this.toRow + 1 - this.colors[this.toRow][this.toCol] * 2;
                        this.fromCol = this.toCol - 1;

                        if (this.fromCol >= 0 && this.fromRow >= 0 && this.fromRow <= 7 && this.board[this.fromRow][this.fromCol] == 1 && this.colors[this.fromRow][this.fromCol] != this.colors[this.toRow][this.toCol])
                        {
                            // A pawn capturing onto row 0 or 7 promotes to a queen here; no other
                            // promotion is tried.
                            if (this.toRow == 0 || this.toRow == 7)
                            {
                                this.promotion = 5;
                            }

                            foundMove = true;
                        }
                        break;

                    case 1:
                        this.fromRow = this.toRow + 1 - this.colors[this.toRow][this.toCol] * 2;
                        this.fromCol = this.toCol + 1;

                        if (this.fromCol <= 7 && this.fromRow >= 0 && this.fromRow <= 7 && this.board[this.fromRow][this.fromCol] == 1 && this.colors[this.fromRow][this.fromCol] != this.colors[this.toRow][this.toCol])
                        {
                            if (this.toRow == 0 || this.toRow == 7)
                            {
                                this.promotion = 5;
                            }

                            foundMove = true;
                        }
                        break;
                }

                this.moveStep = this.moveStep + 1;

                if (foundMove && makeMove())
                {
                    return true;
                }

                foundMove = false;
            }
        }

        // A skipped stage leaves moveStep at the next stage's first step.
        if (this.moveStep < 2)
        {
            this.moveStep = 2;
        }

        if (this.pieceCounts[enemyColor][3] > 0)
        {
            while (this.moveStep < 10)
            {
                this.pieceStep = this.moveStep;

                switch (this.moveStep)
                {
                    case 2:
                        // Knight steps 2–9 test the eight squares from which a knight could
                        // capture.
                        this.fromRow = this.toRow + 1;
                        this.fromCol = this.toCol + 2;

                        if (this.fromRow <= 7 && this.fromCol <= 7 && this.board[this.fromRow][this.fromCol] == 3 && this.colors[this.fromRow][this.fromCol] != this.colors[this.toRow][this.toCol])
                        {
                            foundMove = true;
                        }
                        break;

                    case 3:
                        this.fromRow = this.toRow + 1;
                        this.fromCol = this.toCol - 2;

                        if (this.fromRow <= 7 && this.fromCol >= 0 && this.board[this.fromRow][this.fromCol] == 3 && this.colors[this.fromRow][this.fromCol] != this.colors[this.toRow][this.toCol])
                        {
                            foundMove = true;
                        }
                        break;

                    case 4:
                        this.fromRow = this.toRow - 1;
                        this.fromCol = this.toCol + 2;

                        if (this.fromRow >= 0 && this.fromCol <= 7 && this.board[this.fromRow][this.fromCol] == 3 && this.colors[this.fromRow][this.fromCol] != this.colors[this.toRow][this.toCol])
                        {
                            foundMove = true;
                        }
                        break;

                    case 5:
                        this.fromRow = this.toRow - 1;
                        this.fromCol = this.toCol - 2;

                        if (this.fromRow >= 0 && this.fromCol >= 0 && this.board[this.fromRow][this.fromCol] == 3 && this.colors[this.fromRow][this.fromCol] != this.colors[this.toRow][this.toCol])
                        {
                            foundMove = true;
                        }
                        break;

                    case 6:
                        this.fromRow = this.toRow + 2;
                        this.fromCol = this.toCol + 1;

                        if (this.fromRow <= 7 && this.fromCol <= 7 && this.board[this.fromRow][this.fromCol] == 3 && this.colors[this.fromRow][this.fromCol] != this.colors[this.toRow][this.toCol])
                        {
                            foundMove = true;
                        }
                        break;

                    case 7:
                        this.fromRow = this.toRow + 2;
                        this.fromCol = this.toCol - 1;

                        if (this.fromRow <= 7 && this.fromCol >= 0 && this.board[this.fromRow][this.fromCol] == 3 && this.colors[this.fromRow][this.fromCol] != this.colors[this.toRow][this.toCol])
                        {
                            foundMove = true;
                        }
                        break;

                    case 8:
                        this.fromRow = this.toRow - 2;
                        this.fromCol = this.toCol + 1;

                        if (this.fromRow >= 0 && this.fromCol <= 7 && this.board[this.fromRow][this.fromCol] == 3 && this.colors[this.fromRow][this.fromCol] != this.colors[this.toRow][this.toCol])
                        {
                            foundMove = true;
                        }
                        break;

                    case 9:
                        this.fromRow = this.toRow - 2;
                        this.fromCol = this.toCol - 1;

                        if (this.fromRow >= 0 && this.fromCol >= 0 && this.board[this.fromRow][this.fromCol] == 3 && this.colors[this.fromRow][this.fromCol] != this.colors[this.toRow][this.toCol])
                        {
                            foundMove = true;
                        }
                        break;
                }

                this.moveStep = this.moveStep + 1;

                if (foundMove && makeMove())
                {
                    return true;
                }

                foundMove = false;
            }
        }

        if (this.moveStep < 10)
        {
            this.moveStep = 10;
        }

        // Diagonal rays; a blocking piece jumps to the end of its ray
        while (this.moveStep < 38)
        {
            this.pieceStep = this.moveStep;

            switch ((this.moveStep - 10) / 7)
            {
                case 0:
                    // Steps 10–16 walk toward row 0 and column 0 at distances 1 to 7. pieceStep
                    // defaults to 16, the ray's last step, so leaving the switch without resetting
                    // it ends the ray. An empty square resets it so the walk continues outward. A
                    // king qualifies only at step 10, distance 1, and any other piece type blocks.
                    this.fromRow = this.toRow + 9 - this.moveStep;
                    this.fromCol = this.toCol + 9 - this.moveStep;
                    this.pieceStep = 16;

                    if (this.fromRow >= 0 && this.fromCol >= 0)
                    {
                        if (this.board[this.fromRow][this.fromCol] == 0)
                        {
                            this.pieceStep = this.moveStep;
                            break;
                        }

                        if (this.board[this.fromRow][this.fromCol] == 6 && this.moveStep > 10)
                        {
                            break;
                        }

                        if (this.board[this.fromRow][this.fromCol] != 4 && this.board[this.fromRow][this.fromCol] != 5 && this.board[this.fromRow][this.fromCol] != 6)
                        {
                            break;
                        }

                        if (this.colors[this.fromRow][this.fromCol] != this.colors[this.toRow][this.toCol])
                        {
                            this.pieceStep = this.moveStep;
                            foundMove = true;
                        }
                    }
                    break;

                case 1:
                    // Steps 17–23 go toward row 7 and column 7, at distance moveStep - 16.
                    this.fromRow = this.toRow + this.moveStep - 16;
                    this.fromCol = this.toCol + this.moveStep - 16;
                    this.pieceStep = 23;
                    if (this.fromRow <= 7 && this.fromCol <= 7)
                    {
                        if (this.board[this.fromRow][this.fromCol] == 0)
                        {
                            this.pieceStep = this.moveStep;
                            break;
                        }

                        if (this.board[this.fromRow][this.fromCol] == 6 && this.moveStep > 17)
                        {
                            break;
                        }

                        if (this.board[this.fromRow][this.fromCol] != 4 && this.board[this.fromRow][this.fromCol] != 5 && this.board[this.fromRow][this.fromCol] != 6)
                        {
                            break;
                        }

                        if (this.colors[this.fromRow][this.fromCol] != this.colors[this.toRow][this.toCol])
                        {
                            this.pieceStep = this.moveStep;
                            foundMove = true;
                        }
                    }
                    break;

                case 2:
                    // Steps 24–30 go toward row 0 and column 7.
                    this.fromRow = this.toRow + 23 - this.moveStep;
                    this.fromCol = this.toCol + this.moveStep - 23;
                    this.pieceStep = 30;
                    if (this.fromRow >= 0 && this.fromCol <= 7)
                    {
                        if (this.board[this.fromRow][this.fromCol] == 0)
                        {
                            this.pieceStep = this.moveStep;
                            break;
                        }

                        if (this.board[this.fromRow][this.fromCol] == 6 && this.moveStep > 24)
                        {
                            break;
                        }

                        if (this.board[this.fromRow][this.fromCol] != 4 && this.board[this.fromRow][this.fromCol] != 5 && this.board[this.fromRow][this.fromCol] != 6)
                        {
                            break;
                        }

                        if (this.colors[this.fromRow][this.fromCol] != this.colors[this.toRow][this.toCol])
                        {
                            this.pieceStep = this.moveStep;
                            foundMove = true;
                        }
                    }
                    break;

                case 3:
                    // Steps 31–37 go toward row 7 and column 0, with the same tests made in a
                    // different order.
                    this.fromRow = this.toRow + this.moveStep - 30;
                    this.fromCol = this.toCol + 30 - this.moveStep;
                    this.pieceStep = 37;
                    if (this.fromRow <= 7 && this.fromCol >= 0)
                    {
                        if (this.board[this.fromRow][this.fromCol] == 0)
                        {
                            this.pieceStep = this.moveStep;
                            break;
                        }

                        if (this.board[this.fromRow][this.fromCol] == 6 && this.moveStep > 31)
                        {
                            break;
                        }

                        if (this.colors[this.fromRow][this.fromCol] == this.colors[this.toRow][this.toCol])
                        {
                            break;
                        }

                        if (this.board[this.fromRow][this.fromCol] != 4 && this.board[this.fromRow][this.fromCol] != 5 && this.board[this.fromRow][this.fromCol] != 6)
                        {
                            break;
                        }

                        this.pieceStep = this.moveStep;
                        foundMove = true;
                    }
                    break;
            }

            // pieceStep is the current step when the ray continues or a capturer was found, and
            // the ray's last step when the ray ended. The increment therefore lands on the next
            // square of the ray or on the first step of the next ray. Example: at step 10 a piece
            // of the target's own color leaves pieceStep at 16, so moveStep becomes 17.
            this.moveStep = this.pieceStep;
            this.moveStep = this.moveStep + 1;

            if (foundMove && makeMove())
            {
                return true;
            }

            foundMove = false;
        }

        if (this.moveStep < 38)
        {
            this.moveStep = 38;
        }

        // Straight rays; a blocking piece jumps to the end of its ray
        while (this.moveStep < 66)
        {
            this.pieceStep = this.moveStep;

            switch ((this.moveStep - 38) / 7)
            {
                case 0:
                    // Straight rays: steps 38–44 go toward column 0 (fromCol = toCol + 37 -
                    // moveStep), 45–51 toward column 7, 52–58 toward row 0, and 59–65 toward row
                    // 7, with the same ray-ending rule.
                    this.fromRow = this.toRow;
                    this.fromCol = this.toCol + 37 - this.moveStep;
                    this.pieceStep = 44;
                    if (this.fromCol >= 0)
                    {
                        if (this.board[this.fromRow][this.fromCol] == 0)
                        {
                            this.pieceStep = this.moveStep;
                            break;
                        }

                        if (this.board[this.fromRow][this.fromCol] == 6 && this.moveStep > 38)
                        {
                            break;
                        }

                        if (this.board[this.fromRow][this.fromCol] != 2 && this.board[this.fromRow][this.fromCol] != 5 && this.board[this.fromRow][this.fromCol] != 6)
                        {
                            break;
                        }

                        if (this.colors[this.fromRow][this.fromCol] != this.colors[this.toRow][this.toCol])
                        {
                            this.pieceStep = this.moveStep;
                            foundMove = true;
                        }
                    }
                    break;

                case 1:
                    this.fromRow = this.toRow;
                    this.fromCol = this.toCol + this.moveStep - 44;
                    this.pieceStep = 51;
                    if (this.fromCol <= 7)
                    {
                        if (this.board[this.fromRow][this.fromCol] == 0)
                        {
                            this.pieceStep = this.moveStep;
                            break;
                        }

                        if (this.board[this.fromRow][this.fromCol] == 6 && this.moveStep > 45)
                        {
                            break;
                        }

                        if (this.board[this.fromRow][this.fromCol] != 2 && this.board[this.fromRow][this.fromCol] != 5 && this.board[this.fromRow][this.fromCol] != 6)
                        {
                            break;
                        }

                        if (this.colors[this.fromRow][this.fromCol] != this.colors[this.toRow][this.toCol])
                        {
                            this.pieceStep = this.moveStep;
                            foundMove = true;
                        }
                    }
                    break;

                case 2:
                    this.fromRow = this.toRow + 51 - this.moveStep;
                    this.fromCol = this.toCol;
                    this.pieceStep = 58;
                    if (this.fromRow >= 0)
                    {
                        if (this.board[this.fromRow][this.fromCol] == 0)
                        {
                            this.pieceStep = this.moveStep;
                            break;
                        }

                        if (this.board[this.fromRow][this.fromCol] == 6 && this.moveStep > 52)
                        {
                            break;
                        }

                        if (this.board[this.fromRow][this.fromCol] != 2 && this.board[this.fromRow][this.fromCol] != 5 && this.board[this.fromRow][this.fromCol] != 6)
                        {
                            break;
                        }

                        if (this.colors[this.fromRow][this.fromCol] != this.colors[this.toRow][this.toCol])
                        {
                            this.pieceStep = this.moveStep;
                            foundMove = true;
                        }
                    }
                    break;

                case 3:
                    this.fromRow = this.toRow + this.moveStep - 58;
                    this.fromCol = this.toCol;
                    this.pieceStep = 65;
                    if (this.fromRow <= 7)
                    {
                        if (this.board[this.fromRow][this.fromCol] == 0)
                        {
                            this.pieceStep = this.moveStep;
                            break;
                        }

                        if (this.board[this.fromRow][this.fromCol] == 6 && this.moveStep > 59)
                        {
                            break;
                        }

                        if (this.board[this.fromRow][this.fromCol] == 2 || this.board[this.fromRow][this.fromCol] == 5 || this.board[this.fromRow][this.fromCol] == 6)
                        {
                            if (this.colors[this.fromRow][this.fromCol] != this.colors[this.toRow][this.toCol])
                            {
                                this.pieceStep = this.moveStep;
                                foundMove = true;
                            }
                        }
                    }
                    break;
            }

            this.moveStep = this.pieceStep;
            this.moveStep = this.moveStep + 1;

            if (foundMove && makeMove())
            {
                return true;
            }

            foundMove = false;
        }

        return false;
    }

    /**
     * Resumable move source for one search level. Each true return leaves one legal move made on
     * the board. All progress lives in scanPos, moveStep, fromRow, fromCol and searchCount, so a
     * caller that recurses must save and restore them. With useCandidates it replays the level's
     * stored moves exactly, then generates the other moves of their pieces, then scans the board;
     * without it only the board scan runs.
     */
    private boolean searchStoredMoves(int sideToMove, int depth, boolean useCandidates)
    {
        // k is the level index, 0 at the root; the parameter depth is the plies left.
        int k = this.depth - depth;

        if (useCandidates)
        {
            // At the last full level of a search three or more deep, k drops by two. It then
            // points to the list two plies nearer the root, which belongs to the same side.
            if (depth == 1 && k > 1)
            {
                k = k - 2;
            }

            while (this.scanPos < this.movesPerDepth)
            {
                // An empty entry ends phase 1.
                if (this.storedScores[k][this.scanPos] == -100000)
                {
                    this.scanPos = this.movesPerDepth;
                }
                else
                {
                    this.fromRow = this.storedMoves[k][this.scanPos] & 255;
                    this.fromCol = this.storedMoves[k][this.scanPos] / 256 & 255;
                    this.moveStep = this.storedMoves[k][this.scanPos] / 65536 & 255;

                    this.scanPos = this.scanPos + 1;

                    // scanPos is already past this entry, so while it is below movesPerDepth the
                    // generator tries only the stored step and returns. The ownership test skips
                    // entries whose square no longer holds one of this side's pieces.
                    if (this.board[this.fromRow][this.fromCol] > 0 && this.colors[this.fromRow][this.fromCol] == sideToMove && generatePieceMoves())
                    {
                        return true;
                    }
                }

                // Phase 2 starts with moveStep 0 so that it takes a new piece.
                if (this.scanPos == this.movesPerDepth)
                {
                    this.moveStep = 0;
                }
            }

            // Phase 2: i walks the stored list again. A new piece is taken only when moveStep is
            // 0; otherwise the loop keeps generating for the piece it is on.
            while (this.scanPos < this.movesPerDepth * 2)
            {
                int i = this.scanPos % this.movesPerDepth;
                boolean alreadyTried = false;
                boolean found = false;
                int targetMove = 0;

                if (this.moveStep == 0)
                {
                    if (this.storedScores[k][i] != -100000)
                    {
                        // The low 16 bits are the from square. The square is skipped if an earlier
                        // entry had the same square, since its moves were generated then.
                        targetMove = this.storedMoves[k][i] & 65535;
                        this.scanPos = this.scanPos + 1;

                        for (int j = 0; j < i; j = j + 1)
                        {
                            if (targetMove == (this.storedMoves[k][j] & 65535))
                            {
                                alreadyTried = true;
                                break;
                            }
                        }
                    }
                    else
                    {
                        // An empty entry ends phase 2.
                        alreadyTried = true;
                        this.scanPos = this.movesPerDepth * 2;
                    }

                    this.fromRow = this.storedMoves[k][i] & 255;
                    this.fromCol = this.storedMoves[k][i] / 256 & 255;
                }

                if (alreadyTried == false)
                {
                    found = false;
                    if (this.board[this.fromRow][this.fromCol] > 0 && this.colors[this.fromRow][this.fromCol] == sideToMove)
                    {
                        found = generatePieceMoves();
                    }

                    if (found)
                    {
                        boolean noMatch = true;
                        // Rebuilds the full packed move and skips it if phase 1 already played it
                        // from the list. undoMove takes it back, and the next loop pass asks the
                        // same piece for its next move.
                        targetMove = this.pieceStep * 65536 + targetMove;

                        for (int j = 0; j < this.movesPerDepth; j = j + 1)
                        {
                            if (targetMove == this.storedMoves[k][j] && this.storedScores[k][j] != -100000)
                            {
                                noMatch = false;
                                undoMove();
                                break;
                            }
                        }

                        if (noMatch)
                        {
                            return true;
                        }
                    }
                    else
                    {
                        // The piece has no more moves, so moveStep 0 makes the next pass take the
                        // next stored square.
                        this.moveStep = 0;
                    }
                }

                // Sets up phase 3 with the same starting square that searchDepth uses.
                if (this.scanPos == this.movesPerDepth * 2)
                {
                    this.searchCount = 0;
                    this.moveStep = 0;
                    this.fromCol = 0;

                    if (sideToMove == 1)
                    {
                        this.fromRow = 3;
                    }
                    else
                    {
                        this.fromRow = 4;
                    }
                }
            }
        }

        // Phase 3 scans up to 64 squares, starting at row 3 for side 1 or row 4 for side 0, moving
        // toward the opponent's home rows and wrapping around. Side 1 visits rows 3, 2, 1, 0, 7,
        // 6, 5, 4.
        while (this.searchCount < 64)
        {
            boolean alreadyTried = false;

            if (useCandidates)
            {
                // Skips a from square that equals a stored entry's full packed value.
                int targetMove = this.fromCol * 256 + this.fromRow;

                for (int j = 0; j < this.movesPerDepth; j = j + 1)
                {
                    if (targetMove == this.storedMoves[k][j] && this.storedScores[k][j] != -100000)
                    {
                        alreadyTried = true;
                        break;
                    }
                }
            }

            if (alreadyTried == false && this.board[this.fromRow][this.fromCol] > 0 && this.colors[this.fromRow][this.fromCol] == sideToMove && generatePieceMoves())
            {
                return true;
            }

            // Resets moveStep so the next square's piece starts from its first step.
            this.moveStep = 0;
            this.searchCount = this.searchCount + 1;
            this.fromCol = this.fromCol + 1;

            // After column 7 the scan moves one row on, wrapping from row 0 to row 7 for side 1
            // and from row 7 to row 0 for side 0.
            if (this.fromCol == 8)
            {
                if (sideToMove == 1)
                {
                    this.fromRow = this.fromRow - 1;
                }
                else
                {
                    this.fromRow = this.fromRow + 1;
                }

                this.fromCol = 0;

                if (this.fromRow == 8)
                {
                    this.fromRow = 0;
                }

                if (this.fromRow == -1)
                {
                    this.fromRow = 7;
                }
            }
        }

        return false;
    }

    /**
     * Negamax over the capture sequence on (toRow, toCol); every move tried is a capture there by
     * sideToMove, found by findNextMove. All these moves land on the same square, so toRow and
     * toCol never change and need no saving, while the other cursor fields are saved because the
     * child reuses them. After the moves, material for sideToMove acts as a floor: the result is
     * the best of alpha, the best capture and standing pat, unless a capture reached beta.
     */
    private int alphaBeta(int alpha, int beta, int sideToMove)
    {
        // Each node starts its capture list from the first pawn step.
        this.moveStep = 0;

        while (findNextMove())
        {
            int savedRow = this.fromRow;
            int savedCol = this.fromCol;
            int savedStep = this.moveStep;
            int savedPiece = this.pieceStep;

            // The child searches the opponent's recapture on the same square; its score is negated
            // to this side's view.
            int score = -alphaBeta(-beta, -alpha, 1 - sideToMove);

            this.fromRow = savedRow;
            this.fromCol = savedCol;
            this.moveStep = savedStep;
            this.pieceStep = savedPiece;

            undoMove();

            if (score >= beta)
            {
                return beta;
            }

            if (score > alpha)
            {
                alpha = score;
            }
        }

        // Stand-pat here is material only, taken from sideToMove's view: an evaluateMaterial of
        // 250 becomes -250 for side 0.
        this.nodeCount = this.nodeCount + 1;

        int score = evaluateMaterial();
        if (sideToMove == 0)
        {
            score = -score;
        }

        if (score > alpha)
        {
            alpha = score;
        }

        return alpha;
    }

    /**
     * Negamax alpha-beta over plies more moves, with scores from sideToMove's view. Plies 0 is the
     * leaf, where captures go through alphaBeta and the result is floored by evaluatePosition.
     * After each child the cursor fields are restored and the move undone before scores are
     * compared. At plies 1 every improvement is recorded through storeMoves, and at the root every
     * improvement can update the best move.
     */
    private int searchDepth(int plies, int alpha, int beta, int sideToMove)
    {
        int savedRow = 0;
        int savedCol = 0;
        int savedStep = 0;

        this.scanPos = 0;
        boolean noMoves = true;
        boolean useCandidates = true;
        boolean capturePending = false;
        this.quiescence = false;

        // The leaf skips the stored-move phases and goes straight to the board scan.
        if (plies == 0)
        {
            useCandidates = false;
            this.scanPos = this.movesPerDepth * 2;
        }

        this.searchCount = 0;
        this.fromCol = 0;
        this.moveStep = 0;

        // Board scan start: row 3 for side 1, row 4 for side 0.
        if (sideToMove == 1)
        {
            this.fromRow = 3;
        }
        else
        {
            this.fromRow = 4;
        }

        while (!this.stopRequested && searchStoredMoves(sideToMove, plies, useCandidates))
        {
            // The first leaf move is generated with quiescence off, so any legal move clears
            // noMoves. From the second move on, generators offer only captures.
            if (plies == 0)
            {
                this.quiescence = true;
            }

            noMoves = false;

            // Children overwrite all of these shared fields, so they are saved here and put back
            // after the call.
            int savedScanPos = this.scanPos;
            int savedFromRow = this.fromRow;
            int savedFromCol = this.fromCol;
            int savedMoveStep = this.moveStep;
            int savedPiece = this.pieceStep;
            int savedSearchCount = this.searchCount;

            int score;

            if (plies > 0)
            {
                score = -searchDepth(plies - 1, -beta, -alpha, 1 - sideToMove);
            }
            else
            {
                // At the leaf only captures are scored. pendingCapture is true after a capture or
                // en passant, and alphaBeta resolves the exchange on that square. Any other move
                // scores alpha, which can neither raise alpha nor reach beta.
                if (this.pendingCapture)
                {
                    capturePending = true;
                    score = -alphaBeta(-beta, -alpha, 1 - sideToMove);
                    this.checkExtensions = this.checkExtensions + 1;
                }
                else
                {
                    score = alpha;
                }
            }

            // A child at plies 0 leaves quiescence on; levels above turn it off so their remaining
            // moves include quiet ones.
            if (useCandidates)
            {
                this.quiescence = false;
            }

            this.scanPos = savedScanPos;
            this.fromRow = savedFromRow;
            this.fromCol = savedFromCol;
            this.moveStep = savedMoveStep;
            this.pieceStep = savedPiece;
            this.searchCount = savedSearchCount;

            undoMove();

            if (score >= beta)
            {
                return beta;
            }

            if (score > alpha)
            {
                // Converts the score to the root side's view. With depth 2, plies 1 is the root's
                // opponent, so the score is negated; with depth 3 it is the root side again, so
                // the score is stored as is.
                if (plies == 1)
                {
                    if (this.depth % 2 == 0)
                    {
                        storeMoves(-score);
                    }
                    else
                    {
                        storeMoves(score);
                    }
                }

                alpha = score;

                // At the root, each improvement records the move's square and step, updates
                // bestScore and removes duplicate candidates using the new bestScore.
                if (plies == this.depth)
                {
                    savedRow = this.fromRow;
                    savedCol = this.fromCol;
                    savedStep = this.pieceStep;
                    this.bestScore = alpha;

                    removeDuplicates(this.bestScore);

                    // The best move changes only when alpha beats rootScore, which during a pass
                    // starts at the previous pass's result. If the improving move is already the
                    // best move, only its score is refreshed.
                    if ((this.bestFromRow == savedRow && this.bestFromCol == savedCol && this.bestStep == savedStep) || (alpha > this.rootScore))
                    {
                        if (alpha > this.rootScore)
                        {
                            this.bestFromRow = savedRow;
                            this.bestFromCol = savedCol;
                            this.bestStep = savedStep;
                        }

                        this.rootScore = alpha;
                    }
                }
            }
        }

        // No move was made at this level: -9000 if the side to move's king is attacked, otherwise
        // 9000. Row plyIndex - 2 is that side's newest row, so its columns 10 and 11 give the king
        // square.
        if (noMoves)
        {
            if (isSquareAttacked(this.moveHistory[this.plyIndex - 2][10], this.moveHistory[this.plyIndex - 2][11]))
            {
                return -9000;
            }
            else
            {
                return 9000;
            }
        }

        // The leaf scores the position with the full evaluation; when no capture was explored that
        // score is the result.
        if (plies == 0)
        {
            this.evalCount = this.evalCount + 1;

            int standPat = evaluatePosition(sideToMove, false);

            if (capturePending == false)
            {
                return standPat;
            }

            // With captures explored, alpha is raised to stand-pat when stand-pat is higher, and
            // also lowered to it when the captures gained less than 25 over it. Alpha 120 with
            // stand-pat 110 returns 110; alpha 150 returns 150.
            if ((alpha - standPat < 25 && alpha > standPat) || (standPat > alpha))
            {
                alpha = standPat;
            }

            return alpha;
        }

        // Only the root sets savedRow, savedCol and savedStep, so these lines hand its best move
        // to iterativeSearch. Deeper levels write zeros, which their caller replaces when it
        // restores its own fields.
        this.moveStep = savedStep;
        this.fromRow = savedRow;
        this.fromCol = savedCol;

        if (this.depth == plies)
        {
            removeDuplicates(this.bestScore);
        }

        return alpha;
    }

    /**
     * Sets the flag that every searchDepth loop tests before each move, so a running search
     * unwinds after the move in progress; iterativeSearch clears it again.
     */
    public void stopSearch()
    {
        this.stopRequested = true;
    }

    /**
     * Runs searchDepth at depth 1, 2 and so on up to maxDepth for sideToMove; each pass orders its
     * moves by the lists saved from the pass before. It then plays the last recorded best move on
     * the board. A stop request cuts the current pass short, but its partial result is still
     * recorded; the next loop check then clears the flag and leaves.
     */
    public void iterativeSearch(int sideToMove)
    {
        this.rootScore = -100000;
        // 9,9 is off the board, so no root move can match the best move before one is found.
        this.bestFromRow = 9;
        this.bestFromCol = 9;
        this.bestStep = 0;
        this.depth = 1;

        while (this.depth < this.maxDepth + 1)
        {
            if (this.stopRequested)
            {
                this.stopRequested = false;
                break;
            }

            this.quiescence = false;
            this.nodeCount = 0;
            this.checkExtensions = 0;
            this.evalCount = 0;

            // Only levels below depth are used in this pass, so only they are emptied.
            for (int i = 0; i < this.depth; i = i + 1)
            {
                for (int j = 0; j < this.candidateCapacity; j = j + 1)
                {
                    this.scoreCandidates[i][j] = -100000;
                }
            }

            int alpha = -1000000;
            int beta = 1000000;

            int root = searchDepth(this.depth, alpha, beta, sideToMove);

            // searchDepth leaves fromRow, fromCol and moveStep at the root's best move and its
            // step.
            this.bestFromRow = this.fromRow;
            this.bestFromCol = this.fromCol;
            this.bestStep = this.moveStep;
            this.rootScore = root;
            this.bestScore = root;

            // Entries scoring above the root result go to the back before the copy below.
            removeScoresAbove(this.bestScore);

            // Only the first movesPerDepth entries of each candidate list carry over to order the
            // next pass.
            for (int i = 0; i < this.depth; i = i + 1)
            {
                for (int j = 0; j < this.movesPerDepth; j = j + 1)
                {
                    this.storedMoves[i][j] = this.moveCandidates[i][j];
                    this.storedScores[i][j] = this.scoreCandidates[i][j];
                }
            }

            this.depth = this.depth + 1;
        }

        // Replays the best move: starting at the recorded step from that square, the generator
        // makes that move when it is legal.
        generatePieceMoves();
        this.promotion = 0;
        this.stopRequested = false;
    }

    /**
     * Keeps the game's plies inside historyLength rows. When plyIndex reaches historyLength - 2 or
     * historyLength - 1, the last two or three rows are copied to the bottom and plyIndex restarts
     * at 2 or 3. historyLength is a multiple of 10, so each copied row keeps its parity and even
     * rows still track the same king. Example with historyLength 80: at plyIndex 78, rows 76 and
     * 77 become rows 0 and 1, and plyIndex becomes 2.
     */
    public void trimHistory()
    {
        if (this.plyIndex == this.historyLength - 2)
        {
            for (int i = 0; i < 14; i = i + 1)
            {
                this.moveHistory[1][i] = this.moveHistory[this.historyLength - 3][i];
                this.moveHistory[0][i] = this.moveHistory[this.historyLength - 4][i];
            }

            this.plyIndex = 2;
            // Rows 0 and 1 now hold real plies, so makeMove must not reseed their king squares.
            this.historyShifted = true;
        }

        if (this.plyIndex == this.historyLength - 1)
        {
            for (int i = 0; i < 14; i = i + 1)
            {
                this.moveHistory[2][i] = this.moveHistory[this.historyLength - 2][i];
                this.moveHistory[1][i] = this.moveHistory[this.historyLength - 3][i];
                this.moveHistory[0][i] = this.moveHistory[this.historyLength - 4][i];
            }

            this.plyIndex = 3;
            this.historyShifted = true;
        }
    }

    /**
     * If the side to move is in check, checkmate is set true only when no legal reply exists.
     */
    public void handleCheck(int sideToMove)
    {
        this.kingInCheck = false;

        // Row plyIndex - 2 is the newest row of the side to move and holds its king square, so at
        // least two plies must exist.
        if (this.plyIndex > 1)
        {
            if (isSquareAttacked(this.moveHistory[this.plyIndex - 2][10], this.moveHistory[this.plyIndex - 2][11]))
            {
                this.kingInCheck = true;
                this.checkmate = !hasLegalMove(sideToMove);
            }
        }
    }

    /**
     * Called after handleCheck for the same side: true when that side is not in check and has no
     * legal move.
     */
    public boolean isStaleMate(int sideToMove)
    {
        return !this.kingInCheck && !hasLegalMove(sideToMove);
    }

    /**
     * Looks for one legal move of sideToMove over the whole board and takes it back if found.
     */
    private boolean hasLegalMove(int sideToMove)
    {
        // Starts the scan at row 0 instead of the search's centre rows; the 64-square scan covers
        // the whole board either way.
        this.searchCount = 0;
        this.moveStep = 0;
        this.fromCol = 0;
        this.fromRow = 0;

        if (searchStoredMoves(sideToMove, 1, false))
        {
            // Takes the found move back so the position is unchanged.
            undoMove();
            return true;
        }

        return false;
    }

    /**
     * Reports whether the color opposite the one recorded on (row, col) attacks that square; the
     * square does not need to be occupied. Knights and pawns are checked by direct lookup. Then
     * the first piece on each of the eight rays attacks if it is a king at distance 1, a queen, a
     * rook on a straight ray or a bishop on a diagonal.
     */
    private boolean isSquareAttacked(int row, int col)
    {
        int enemyColor = 1 - this.colors[row][col];

        if (this.pieceCounts[enemyColor][3] > 0)
        {
            if (row < 7 && col < 6 && this.board[row + 1][col + 2] == 3 && this.colors[row + 1][col + 2] == enemyColor)
            {
                return true;
            }

            if (row < 7 && col > 1 && this.board[row + 1][col - 2] == 3 && this.colors[row + 1][col - 2] == enemyColor)
            {
                return true;
            }

            if (row > 0 && col < 6 && this.board[row - 1][col + 2] == 3 && this.colors[row - 1][col + 2] == enemyColor)
            {
                return true;
            }

            if (row > 0 && col > 1 && this.board[row - 1][col - 2] == 3 && this.colors[row - 1][col - 2] == enemyColor)
            {
                return true;
            }

            if (row < 6 && col < 7 && this.board[row + 2][col + 1] == 3 && this.colors[row + 2][col + 1] == enemyColor)
            {
                return true;
            }

            if (row < 6 && col > 0 && this.board[row + 2][col - 1] == 3 && this.colors[row + 2][col - 1] == enemyColor)
            {
                return true;
            }

            if (row > 1 && col < 7 && this.board[row - 2][col + 1] == 3 && this.colors[row - 2][col + 1] == enemyColor)
            {
                return true;
            }

            if (row > 1 && col > 0 && this.board[row - 2][col - 1] == 3 && this.colors[row - 2][col - 1] == enemyColor)
            {
                return true;
            }
        }

        if (this.pieceCounts[enemyColor][1] > 0)
        {
            // dir is the row from which an enemy pawn attacks. For a color-0 square, color-1 pawns
            // move toward row 0 and so attack from row + 1.
            int dir = row + 1 - this.colors[row][col] * 2;

            if (dir < 8 && dir >= 0 && col > 0 && this.colors[dir][col - 1] == enemyColor && this.board[dir][col - 1] == 1)
            {
                return true;
            }

            if (dir < 8 && dir >= 0 && col < 7 && this.colors[dir][col + 1] == enemyColor && this.board[dir][col + 1] == 1)
            {
                return true;
            }
        }

        // Bumping j from 0 to 1 skips the null direction.
        for (int i = -1; i < 2; i = i + 1)
        {
            for (int j = -1; j < 2; j = j + 1)
            {
                if (i == 0 && j == 0)
                {
                    j = j + 1;
                }

                boolean obstructed = false;
                int steps = 1;
                int r = row + i;
                int c = col + j;

                while (r > -1 && r < 8 && c > -1 && c < 8)
                {
                    if (this.board[r][c] != 0)
                    {
                        obstructed = true;
                        break;
                    }

                    r = r + i;
                    c = c + j;
                    steps = steps + 1;
                }

                // obstructed guarantees that (r, c) is on the board and occupied, so its color is
                // meaningful; steps is its distance.
                if (obstructed && this.colors[r][c] == enemyColor)
                {
                    if (this.board[r][c] == 6 && steps == 1)
                    {
                        return true;
                    }

                    if (this.board[r][c] == 5)
                    {
                        return true;
                    }

                    if (this.board[r][c] == 2 && (i == 0 || j == 0))
                    {
                        return true;
                    }

                    if (this.board[r][c] == 4 && (i != 0 && j != 0))
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Pops the top row of moveHistory and restores both squares from it. It then reverses
     * makeMove's side effects: promotion counts, the captured piece's count, the pawn taken en
     * passant and the rook moved by castling. pendingCapture is recomputed from the row below, so
     * searchDepth sees the flag for the move still on the board.
     */
    public void undoMove()
    {
        this.plyIndex = this.plyIndex - 1;

        // A destination piece that differs from the mover means a promotion: the promoted piece's
        // count goes down and a pawn's count comes back. This must run before the destination
        // square is restored below.
        if (this.board[this.moveHistory[this.plyIndex][5]][this.moveHistory[this.plyIndex][6]] != this.moveHistory[this.plyIndex][2])
        {
            this.pieceCounts[this.moveHistory[this.plyIndex][3]][this.board[this.moveHistory[this.plyIndex][5]][this.moveHistory[this.plyIndex][6]]] = this.pieceCounts[this.moveHistory[this.plyIndex][3]][this.board[this.moveHistory[this.plyIndex][5]][this.moveHistory[this.plyIndex][6]]] - 1;
            this.pieceCounts[this.moveHistory[this.plyIndex][3]][1] = this.pieceCounts[this.moveHistory[this.plyIndex][3]][1] + 1;
        }

        this.board[this.moveHistory[this.plyIndex][0]][this.moveHistory[this.plyIndex][1]] = this.moveHistory[this.plyIndex][2];
        this.colors[this.moveHistory[this.plyIndex][0]][this.moveHistory[this.plyIndex][1]] = this.moveHistory[this.plyIndex][3];
        this.hasMoved[this.moveHistory[this.plyIndex][0]][this.moveHistory[this.plyIndex][1]] = this.moveHistory[this.plyIndex][4];
        this.board[this.moveHistory[this.plyIndex][5]][this.moveHistory[this.plyIndex][6]] = this.moveHistory[this.plyIndex][7];
        this.colors[this.moveHistory[this.plyIndex][5]][this.moveHistory[this.plyIndex][6]] = this.moveHistory[this.plyIndex][8];
        this.hasMoved[this.moveHistory[this.plyIndex][5]][this.moveHistory[this.plyIndex][6]] = this.moveHistory[this.plyIndex][9];
        this.pendingCapture = false;

        // pendingCapture takes the value that the move now on top produced: a capture, or a pawn
        // changing column onto an empty square.
        if (this.plyIndex > 0)
        {
            if (this.moveHistory[this.plyIndex - 1][7] > 0)
            {
                this.pendingCapture = true;
            }

            if (this.moveHistory[this.plyIndex - 1][2] == 1 && this.moveHistory[this.plyIndex - 1][7] == 0 && this.moveHistory[this.plyIndex - 1][1] != this.moveHistory[this.plyIndex - 1][6])
            {
                this.pendingCapture = true;
            }
        }

        // A captured piece's count comes back. For en passant the destination was empty, so the
        // pawn is restored in the block below instead.
        if (this.moveHistory[this.plyIndex][7] > 0)
        {
            this.pieceCounts[this.moveHistory[this.plyIndex][8]][this.moveHistory[this.plyIndex][7]] = this.pieceCounts[this.moveHistory[this.plyIndex][8]][this.moveHistory[this.plyIndex][7]] + 1;
        }

        // A pawn that changed column onto an empty square captured en passant. The opponent's pawn
        // goes back on the from row at the destination column, marked as moved.
        if (this.moveHistory[this.plyIndex][2] == 1 && this.moveHistory[this.plyIndex][7] == 0 && this.moveHistory[this.plyIndex][1] != this.moveHistory[this.plyIndex][6])
        {
            this.pieceCounts[1 - this.moveHistory[this.plyIndex][3]][1] = this.pieceCounts[1 - this.moveHistory[this.plyIndex][3]][1] + 1;
            this.board[this.moveHistory[this.plyIndex][0]][this.moveHistory[this.plyIndex][6]] = 1;
            this.colors[this.moveHistory[this.plyIndex][0]][this.moveHistory[this.plyIndex][6]] = 1 - this.moveHistory[this.plyIndex][3];
            this.hasMoved[this.moveHistory[this.plyIndex][0]][this.moveHistory[this.plyIndex][6]] = 1;
        }

        // A king move of two columns was castling: the rook returns to its corner with moved flag
        // 0, and the square it had moved to is emptied. The king itself was restored above.
        if (this.moveHistory[this.plyIndex][2] == 6)
        {
            if (this.moveHistory[this.plyIndex][6] == this.moveHistory[this.plyIndex][1] - 2)
            {
                this.board[this.moveHistory[this.plyIndex][0]][0] = 2;
                this.colors[this.moveHistory[this.plyIndex][0]][0] = this.moveHistory[this.plyIndex][3];
                this.hasMoved[this.moveHistory[this.plyIndex][0]][0] = 0;
                this.board[this.moveHistory[this.plyIndex][0]][3] = 0;
            }

            if (this.moveHistory[this.plyIndex][6] == this.moveHistory[this.plyIndex][1] + 2)
            {
                this.board[this.moveHistory[this.plyIndex][0]][7] = 2;
                this.colors[this.moveHistory[this.plyIndex][0]][7] = this.moveHistory[this.plyIndex][3];
                this.hasMoved[this.moveHistory[this.plyIndex][0]][7] = 0;
                this.board[this.moveHistory[this.plyIndex][0]][5] = 0;
            }
        }
    }

    /**
     * Plays the move from (fromRow, fromCol) to (toRow, toCol), with promotion, onto the board and
     * into moveHistory[plyIndex]. This covers captures, en passant and the castling rook, and
     * updates the mover's king square and castled flag in columns 10–12. It then tests the mover's
     * king: if the king is attacked, undoMove takes the move back and false is returned with the
     * board as before. Callers set the from and to fields, promotion and pieceStep first.
     */
    private boolean makeMove() {
        // Saves both squares' old contents before anything changes, which is what undoMove
        // restores from.
        this.moveHistory[this.plyIndex][0] = this.fromRow;
        this.moveHistory[this.plyIndex][1] = this.fromCol;
        this.moveHistory[this.plyIndex][2] = this.board[this.fromRow][this.fromCol];
        this.moveHistory[this.plyIndex][3] = this.colors[this.fromRow][this.fromCol];
        this.moveHistory[this.plyIndex][4] = this.hasMoved[this.fromRow][this.fromCol];
        this.moveHistory[this.plyIndex][5] = this.toRow;
        this.moveHistory[this.plyIndex][6] = this.toCol;
        this.moveHistory[this.plyIndex][7] = this.board[this.toRow][this.toCol];
        this.moveHistory[this.plyIndex][8] = this.colors[this.toRow][this.toCol];
        this.moveHistory[this.plyIndex][9] = this.hasMoved[this.toRow][this.toCol];
        this.moveHistory[this.plyIndex][13] = this.pieceStep;

        // A capture lowers the captured color's count for that piece type.
        if (this.board[this.toRow][this.toCol] > 0)
        {
            this.pendingCapture = true;
            this.pieceCounts[this.colors[this.toRow][this.toCol]][this.board[this.toRow][this.toCol]] = this.pieceCounts[this.colors[this.toRow][this.toCol]][this.board[this.toRow][this.toCol]] - 1;
        }
        else
        {
            this.pendingCapture = false;
        }

        // Rows 0 and 1 of a fresh game get the starting king squares (7,4) and (0,4) and castled
        // 0. Later rows copy these from two rows back, so each seed carries to every row of the
        // same parity.
        if (this.plyIndex == 0 && !this.historyShifted)
        {
            this.moveHistory[this.plyIndex][10] = 7;
            this.moveHistory[this.plyIndex][11] = 4;
            this.moveHistory[this.plyIndex][12] = 0;
        }

        if (this.plyIndex == 1 && !this.historyShifted)
        {
            this.moveHistory[this.plyIndex][10] = 0;
            this.moveHistory[this.plyIndex][11] = 4;
            this.moveHistory[this.plyIndex][12] = 0;
        }

        // A pawn moving diagonally onto an empty square captures en passant. The pawn beside it,
        // on the from row at the destination column, is removed and counted against its own color.
        if (this.board[this.fromRow][this.fromCol] == 1 && this.board[this.toRow][this.toCol] == 0 && this.toCol != this.fromCol)
        {
            this.pieceCounts[this.colors[this.fromRow][this.toCol]][1] = this.pieceCounts[this.colors[this.fromRow][this.toCol]][1] - 1;
            this.board[this.fromRow][this.toCol] = 0;
            this.pendingCapture = true;
        }

        // Rows from 2 on take the same side's king square and castled flag from two rows back; a
        // king move below overrides them.
        if (this.plyIndex > 1)
        {
            this.moveHistory[this.plyIndex][10] = this.moveHistory[this.plyIndex - 2][10];
            this.moveHistory[this.plyIndex][11] = this.moveHistory[this.plyIndex - 2][11];
            this.moveHistory[this.plyIndex][12] = this.moveHistory[this.plyIndex - 2][12];
        }

        // A king moving two columns castles: the corner rook on that side moves to column 3 or 5
        // and the castled flag is set. Any king move records the new king square.
        if (this.board[this.fromRow][this.fromCol] == 6)
        {
            if (this.toCol == this.fromCol - 2)
            {
                this.board[this.fromRow][0] = 0;
                this.board[this.fromRow][3] = 2;
                this.colors[this.fromRow][3] = this.colors[this.fromRow][this.fromCol];
                this.hasMoved[this.fromRow][3] = 1;
                this.moveHistory[this.plyIndex][12] = 1;
            }

            if (this.toCol == this.fromCol + 2)
            {
                this.board[this.fromRow][7] = 0;
                this.board[this.fromRow][5] = 2;
                this.colors[this.fromRow][5] = this.colors[this.fromRow][this.fromCol];
                this.hasMoved[this.fromRow][5] = 1;
                this.moveHistory[this.plyIndex][12] = 1;
            }

            this.moveHistory[this.plyIndex][10] = this.toRow;
            this.moveHistory[this.plyIndex][11] = this.toCol;
        }

        // A promotion swaps one pawn for the promoted piece in the mover's counts and places that
        // piece.
        if (this.promotion == 0)
        {
            this.board[this.toRow][this.toCol] = this.board[this.fromRow][this.fromCol];
        }
        else
        {
            this.pieceCounts[this.colors[this.fromRow][this.fromCol]][this.promotion] = this.pieceCounts[this.colors[this.fromRow][this.fromCol]][this.promotion] + 1;
            this.pieceCounts[this.colors[this.fromRow][this.fromCol]][1] = this.pieceCounts[this.colors[this.fromRow][this.fromCol]][1] - 1;
            this.board[this.toRow][this.toCol] = this.promotion;
        }

        this.colors[this.toRow][this.toCol] = this.colors[this.fromRow][this.fromCol];
        this.hasMoved[this.toRow][this.toCol] = 1;
        this.board[this.fromRow][this.fromCol] = 0;

        // The square tested is the mover's king, read after the update above, so a king move is
        // tested at its destination. plyIndex is raised first because undoMove pops the row at
        // plyIndex - 1.
        if (isSquareAttacked(this.moveHistory[this.plyIndex][10], this.moveHistory[this.plyIndex][11]))
        {
            this.plyIndex = this.plyIndex + 1;
            undoMove();

            return false;
        }
        else
        {
            this.plyIndex = this.plyIndex + 1;
            return true;
        }
    }

    /**
     * Resumes move generation for the piece on (fromRow, fromCol) from moveStep. It returns true
     * with the next legal move made, or false when that piece's steps are used up or the square is
     * empty.
     */
    public boolean generatePieceMoves()
    {
        // Clears promotion first so that a value left over from a pawn does not make another
        // piece's move a promotion in makeMove.
        this.promotion = 0;

        switch (this.board[this.fromRow][this.fromCol])
        {
            case 1:
                return generatePawnMoves();
            case 2:
                return generateRookMoves();
            case 5:
                return generateQueenMoves();
            case 4:
                return generateBishopMoves();
            case 3:
                return generateKnightMoves();
            case 6:
                return generateKingMoves();
        }

        return false;
    }

    /**
     * Steps: 0 double push; 1 single push; 2–5 single push promoting to queen, bishop, knight or
     * rook (promotion = 7 - step); 6–10 the same for the capture toward column - 1; 11–15 toward
     * column + 1; 16 en passant. Off the last row each group yields only its plain step. On the
     * last row the plain step is skipped and the four promotions are offered in turn. Quiescence
     * keeps only the captures.
     */
    private boolean generatePawnMoves()
    {
        int direction = 1 - this.colors[this.fromRow][this.fromCol] * 2;
        boolean isValid = false;

        while (this.moveStep < 17 && isValid == false)
        {
            int savedStep = this.moveStep;

            switch (this.moveStep)
            {
                case 0:
                    this.promotion = 0;
                    if (this.quiescence || this.hasMoved[this.fromRow][this.fromCol] != 0)
                    {
                        break;
                    }

                    // An unmoved pawn is on its start row, so two rows ahead is still on the
                    // board; both squares it passes must be empty.
                    this.toRow = this.fromRow + 2 * direction;
                    this.toCol = this.fromCol;

                    if (this.board[this.toRow][this.toCol] == 0 && this.board[this.fromRow + direction][this.toCol] == 0)
                    {
                        this.pieceStep = savedStep;
                        isValid = true;
                    }
                    break;

                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    if (this.moveStep > 1)
                    {
                        this.promotion = 7 - this.moveStep;
                    }

                    if (this.moveStep == 1)
                    {
                        this.promotion = 0;
                    }

                    this.toRow = this.fromRow + direction;
                    this.toCol = this.fromCol;
                    // moveStep jumps to the end of the push group, so a plain push ends the group.
                    // On the last row it is reset to savedStep so the next call tries the next
                    // promotion piece. Example: a color-1 pawn on row 1 skips step 1, plays step 2
                    // (queen), and the next call begins at step 3 (bishop).
                    this.moveStep = 5;

                    // Promotion steps count only when the push reaches row 0 or 7, and quiescence
                    // rules out every push.
                    if (!this.quiescence && this.board[this.toRow][this.toCol] == 0 && (savedStep <= 1 || this.toRow == 7 || this.toRow == 0))
                    {
                        if (this.toRow == 7 || this.toRow == 0)
                        {
                            this.moveStep = savedStep;

                            if (savedStep == 1)
                            {
                                break;
                            }
                        }

                        this.pieceStep = savedStep;
                        isValid = true;
                    }
                    break;

                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    if (this.moveStep > 6)
                    {
                        // Capture promotions toward column - 1: step 7 gives 5 - 0 = 5 (queen), 8
                        // gives 4, 9 gives 3 and 10 gives 2; step 6 is the plain capture.
                        this.promotion = 5 - this.moveStep % 7;
                    }

                    if (this.moveStep == 6)
                    {
                        this.promotion = 0;
                    }

                    this.toRow = this.fromRow + direction;
                    this.toCol = this.fromCol - 1;
                    this.moveStep = 10;

                    if (this.fromCol != 0 && this.toRow <= 7 && this.toRow >= 0 && this.board[this.toRow][this.toCol] != 0 && this.colors[this.toRow][this.toCol] != this.colors[this.fromRow][this.fromCol])
                    {
                        // As with pushes, steps 7–10 count only on row 0 or 7. There the plain
                        // capture at step 6 is skipped and moveStep is reset so the next call
                        // offers the next promotion piece.
                        if (savedStep <= 6 || this.toRow == 7 || this.toRow == 0)
                        {
                            if (this.toRow == 7 || this.toRow == 0)
                            {
                                this.moveStep = savedStep;
                                if (savedStep == 6)
                                {
                                    break;
                                }
                            }

                            this.pieceStep = savedStep;
                            isValid = true;
                        }
                    }
                    break;

                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    if (this.moveStep > 11)
                    {
                        // Capture promotions toward column + 1: step 12 gives 5, 13 gives 4, 14
                        // gives 3 and 15 gives 2; step 11 is the plain capture.
                        this.promotion = 5 - this.moveStep % 12;
                    }

                    if (this.moveStep == 11)
                    {
                        this.promotion = 0;
                    }

                    this.toRow = this.fromRow + direction;
                    this.toCol = this.fromCol + 1;
                    this.moveStep = 15;

                    if (this.fromCol != 7 && this.toRow <= 7 && this.toRow >= 0 && this.board[this.toRow][this.toCol] != 0 && this.colors[this.toRow][this.toCol] != this.colors[this.fromRow][this.fromCol])
                    {
                        if (savedStep <= 11 || this.toRow == 7 || this.toRow == 0)
                        {
                            if (this.toRow == 7 || this.toRow == 0)
                            {
                                this.moveStep = savedStep;
                                if (savedStep == 11)
                                {
                                    break;
                                }
                            }

                            this.pieceStep = savedStep;
                            isValid = true;
                        }
                    }
                    break;

                case 16:
                    this.promotion = 0;
                    // The previous move must be a pawn move whose row change is not a single row.
                    // An opposing pawn moves against our direction, so a one-row push or capture
                    // gives from - to = direction and is excluded, which leaves the two-row push.
                    // plyIndex 0 has no previous move to read.
                    if (!this.quiescence && this.plyIndex != 0)
                    {
                        int lastMove = this.plyIndex - 1;

                        if (this.moveHistory[lastMove][2] == 1 && this.moveHistory[lastMove][0] - this.moveHistory[lastMove][5] != direction)
                        {
                            this.toCol = this.moveHistory[lastMove][1];

                            // That pawn must be in an adjacent column. Its start row must lie one
                            // row beyond our target, which puts our pawn level with where it
                            // landed.
                            if (this.toCol == this.fromCol - 1 || this.toCol == this.fromCol + 1)
                            {
                                this.toRow = this.fromRow + direction;

                                if (this.moveHistory[lastMove][0] == this.toRow + direction)
                                {
                                    this.pieceStep = savedStep;
                                    isValid = true;
                                }
                            }
                        }
                    }
                    break;
            }

            this.moveStep = this.moveStep + 1;

            if (isValid && makeMove())
            {
                return true;
            }

            isValid = false;

            // While scanPos is below movesPerDepth the caller is replaying one stored step, so
            // only that step is tried.
            if (this.scanPos < this.movesPerDepth)
            {
                return false;
            }
        }

        return false;
    }

    /**
     * Steps 0–6 go toward column 0, 7–13 toward column 7, 14–20 toward row 0 and 21–27 toward row
     * 7, at distance step % 7 + 1. Leaving the board, a piece in between, or any piece on the
     * target sets moveStep to the ray's last step, so the increment moves on to the next ray. An
     * enemy on the target is still offered as a capture; a friendly piece is not.
     */
    private boolean generateRookMoves()
    {
        boolean isValid = false;

        while (this.moveStep < 28 && isValid == false)
        {
            int savedStep = this.moveStep;

            switch (this.moveStep / 7)
            {
                case 0:
                    this.toCol = this.fromCol - this.moveStep % 7 - 1;
                    if (this.toCol < 0)
                    {
                        this.moveStep = 6;
                        break;
                    }

                    this.toRow = this.fromRow;
                    boolean pathBlocked = false;

                    // The squares in between are checked every time because a stored step may be
                    // replayed directly, without the nearer steps having been walked.
                    for (int j = this.fromCol - 1; j > this.toCol; j = j - 1)
                    {
                        if (this.board[this.toRow][j] > 0)
                        {
                            pathBlocked = true;
                            this.moveStep = 6;
                            break;
                        }
                    }

                    if (pathBlocked)
                    {
                        break;
                    }

                    // Any piece on the target ends the ray after this step; a friendly one is
                    // rejected below and an enemy one is offered as a capture.
                    if (this.board[this.toRow][this.toCol] > 0)
                    {
                        this.moveStep = 6;
                    }

                    if (this.colors[this.toRow][this.toCol] == this.colors[this.fromRow][this.fromCol] && this.board[this.toRow][this.toCol] > 0)
                    {
                        break;
                    }

                    // In quiescence an empty square yields no move, but the ray continues, since a
                    // capture may lie further on.
                    if (this.quiescence && this.board[this.toRow][this.toCol] == 0)
                    {
                        break;
                    }

                    this.pieceStep = savedStep;
                    isValid = true;
                    break;

                case 1:
                    this.toCol = this.fromCol + this.moveStep % 7 + 1;
                    if (this.toCol > 7)
                    {
                        this.moveStep = 13;
                        break;
                    }

                    this.toRow = this.fromRow;
                    pathBlocked = false;

                    for (int j = this.fromCol + 1; j < this.toCol; j = j + 1)
                    {
                        if (this.board[this.toRow][j] > 0)
                        {
                            pathBlocked = true;
                            this.moveStep = 13;
                            break;
                        }
                    }

                    if (pathBlocked)
                    {
                        break;
                    }

                    if (this.board[this.toRow][this.toCol] > 0)
                    {
                        this.moveStep = 13;
                    }

                    if (this.colors[this.toRow][this.toCol] == this.colors[this.fromRow][this.fromCol] && this.board[this.toRow][this.toCol] > 0)
                    {
                        break;
                    }

                    if (this.quiescence && this.board[this.toRow][this.toCol] == 0)
                    {
                        break;
                    }

                    this.pieceStep = savedStep;
                    isValid = true;
                    break;

                case 2:
                    this.toRow = this.fromRow - this.moveStep % 7 - 1;
                    if (this.toRow < 0)
                    {
                        this.moveStep = 20;
                        break;
                    }

                    this.toCol = this.fromCol;
                    pathBlocked = false;

                    for (int j = this.fromRow - 1; j > this.toRow; j = j - 1)
                    {
                        if (this.board[j][this.toCol] > 0)
                        {
                            pathBlocked = true;
                            this.moveStep = 20;
                            break;
                        }
                    }

                    if (pathBlocked)
                    {
                        break;
                    }

                    if (this.board[this.toRow][this.toCol] > 0)
                    {
                        this.moveStep = 20;
                    }

                    if (this.colors[this.toRow][this.toCol] == this.colors[this.fromRow][this.fromCol] && this.board[this.toRow][this.toCol] > 0)
                    {
                        break;
                    }

                    if (this.quiescence && this.board[this.toRow][this.toCol] == 0)
                    {
                        break;
                    }

                    this.pieceStep = savedStep;
                    isValid = true;
                    break;

                case 3:
                    this.toRow = this.fromRow + this.moveStep % 7 + 1;
                    if (this.toRow > 7)
                    {
                        this.moveStep = 27;
                        break;
                    }

                    this.toCol = this.fromCol;
                    pathBlocked = false;

                    for (int j = this.fromRow + 1; j < this.toRow; j = j + 1)
                    {
                        if (this.board[j][this.toCol] > 0)
                        {
                            pathBlocked = true;
                            this.moveStep = 27;
                            break;
                        }
                    }

                    if (pathBlocked)
                    {
                        break;
                    }

                    if (this.board[this.toRow][this.toCol] > 0)
                    {
                        this.moveStep = 27;
                    }

                    if (this.colors[this.toRow][this.toCol] == this.colors[this.fromRow][this.fromCol] && this.board[this.toRow][this.toCol] > 0)
                    {
                        break;
                    }

                    if (this.quiescence && this.board[this.toRow][this.toCol] == 0)
                    {
                        break;
                    }

                    this.pieceStep = savedStep;
                    isValid = true;
                    break;
            }

            this.moveStep = this.moveStep + 1;

            if (isValid && makeMove())
            {
                return true;
            }

            isValid = false;

            if (this.scanPos < this.movesPerDepth)
            {
                return false;
            }
        }

        return false;
    }

    /**
     * Steps 0–7 are the eight knight jumps; each is skipped if it would leave the board or land on
     * a friendly piece, and in quiescence if it lands on an empty square.
     */
    private boolean generateKnightMoves()
    {
        boolean isValid = false;

        while (this.moveStep < 8 && isValid == false)
        {
            int savedStep = this.moveStep;

            switch (this.moveStep)
            {
                case 0:
                    if (this.fromRow < 1 || this.fromCol < 2)
                    {
                        break;
                    }

                    this.toRow = this.fromRow - 1;
                    this.toCol = this.fromCol - 2;

                    if (this.colors[this.toRow][this.toCol] == this.colors[this.fromRow][this.fromCol] && this.board[this.toRow][this.toCol] > 0)
                    {
                        break;
                    }

                    if (this.quiescence && this.board[this.toRow][this.toCol] == 0)
                    {
                        break;
                    }

                    this.pieceStep = savedStep;
                    isValid = true;
                    break;

                case 1:
                    if (this.fromRow < 2 || this.fromCol < 1)
                    {
                        break;
                    }

                    this.toRow = this.fromRow - 2;
                    this.toCol = this.fromCol - 1;

                    if (this.colors[this.toRow][this.toCol] == this.colors[this.fromRow][this.fromCol] && this.board[this.toRow][this.toCol] > 0)
                    {
                        break;
                    }

                    if (this.quiescence && this.board[this.toRow][this.toCol] == 0)
                    {
                        break;
                    }

                    this.pieceStep = savedStep;
                    isValid = true;
                    break;

                case 2:
                    if (this.fromRow < 2 || this.fromCol > 6)
                    {
                        break;
                    }

                    this.toRow = this.fromRow - 2;
                    this.toCol = this.fromCol + 1;

                    if (this.colors[this.toRow][this.toCol] == this.colors[this.fromRow][this.fromCol] && this.board[this.toRow][this.toCol] > 0)
                    {
                        break;
                    }

                    if (this.quiescence && this.board[this.toRow][this.toCol] == 0)
                    {
                        break;
                    }

                    this.pieceStep = savedStep;
                    isValid = true;
                    break;

                case 3:
                    if (this.fromRow < 1 || this.fromCol > 5)
                    {
                        break;
                    }

                    this.toRow = this.fromRow - 1;
                    this.toCol = this.fromCol + 2;

                    if (this.colors[this.toRow][this.toCol] == this.colors[this.fromRow][this.fromCol] && this.board[this.toRow][this.toCol] > 0)
                    {
                        break;
                    }

                    if (this.quiescence && this.board[this.toRow][this.toCol] == 0)
                    {
                        break;
                    }

                    this.pieceStep = savedStep;
                    isValid = true;
                    break;

                case 4:
                    if (this.fromRow > 6 || this.fromCol > 5)
                    {
                        break;
                    }

                    this.toRow = this.fromRow + 1;
                    this.toCol = this.fromCol + 2;

                    if (this.colors[this.toRow][this.toCol] == this.colors[this.fromRow][this.fromCol] && this.board[this.toRow][this.toCol] > 0)
                    {
                        break;
                    }

                    if (this.quiescence && this.board[this.toRow][this.toCol] == 0)
                    {
                        break;
                    }

                    this.pieceStep = savedStep;
                    isValid = true;
                    break;

                case 5:
                    if (this.fromRow > 5 || this.fromCol > 6)
                    {
                        break;
                    }

                    this.toRow = this.fromRow + 2;
                    this.toCol = this.fromCol + 1;

                    if (this.colors[this.toRow][this.toCol] == this.colors[this.fromRow][this.fromCol] && this.board[this.toRow][this.toCol] > 0)
                    {
                        break;
                    }

                    if (this.quiescence && this.board[this.toRow][this.toCol] == 0)
                    {
                        break;
                    }

                    this.pieceStep = savedStep;
                    isValid = true;
                    break;

                case 6:
                    if (this.fromRow > 5 || this.fromCol < 1)
                    {
                        break;
                    }

                    this.toRow = this.fromRow + 2;
                    this.toCol = this.fromCol - 1;

                    if (this.colors[this.toRow][this.toCol] == this.colors[this.fromRow][this.fromCol] && this.board[this.toRow][this.toCol] > 0)
                    {
                        break;
                    }

                    if (this.quiescence && this.board[this.toRow][this.toCol] == 0)
                    {
                        break;
                    }

                    this.pieceStep = savedStep;
                    isValid = true;
                    break;

                case 7:
                    if (this.fromRow > 6 || this.fromCol < 2)
                    {
                        break;
                    }

                    this.toRow = this.fromRow + 1;
                    this.toCol = this.fromCol - 2;

                    if (this.colors[this.toRow][this.toCol] == this.colors[this.fromRow][this.fromCol] && this.board[this.toRow][this.toCol] > 0)
                    {
                        break;
                    }

                    if (this.quiescence && this.board[this.toRow][this.toCol] == 0)
                    {
                        break;
                    }

                    this.pieceStep = savedStep;
                    isValid = true;
                    break;
            }

            this.moveStep = this.moveStep + 1;

            if (isValid && makeMove())
            {
                return true;
            }

            isValid = false;

            if (this.scanPos < this.movesPerDepth)
            {
                return false;
            }
        }

        return false;
    }

    /**
     * Steps 0–6 go toward row 0 and column 0, 7–13 toward row 7 and column 7, 14–20 toward row 7
     * and column 0, and 21–27 toward row 0 and column 7. The ray rules are those of
     * generateRookMoves.
     */
    private boolean generateBishopMoves()
    {
        boolean isValid = false;

        while (this.moveStep < 28 && isValid == false)
        {
            int savedStep = this.moveStep;

            switch (this.moveStep / 7)
            {
                case 0:
                    this.toRow = this.fromRow - this.moveStep - 1;
                    this.toCol = this.fromCol - this.moveStep - 1;

                    if (this.toRow < 0 || this.toCol < 0)
                    {
                        this.moveStep = 6;
                        break;
                    }

                    int r = this.fromRow;
                    boolean pathBlocked = false;

                    // r walks the diagonal in step with c, checking each square before the target.
                    for (int c = this.fromCol - 1; c > this.toCol; c = c - 1)
                    {
                        r = r - 1;

                        if (this.board[r][c] > 0)
                        {
                            pathBlocked = true;
                            this.moveStep = 6;
                            break;
                        }
                    }

                    if (pathBlocked)
                    {
                        break;
                    }

                    if (this.board[this.toRow][this.toCol] > 0)
                    {
                        this.moveStep = 6;
                    }

                    if (this.colors[this.toRow][this.toCol] == this.colors[this.fromRow][this.fromCol] && this.board[this.toRow][this.toCol] > 0)
                    {
                        break;
                    }

                    if (this.quiescence && this.board[this.toRow][this.toCol] == 0)
                    {
                        break;
                    }

                    this.pieceStep = savedStep;
                    isValid = true;
                    break;

                case 1:
                    this.toRow = this.fromRow + this.moveStep % 7 + 1;
                    this.toCol = this.fromCol + this.moveStep % 7 + 1;

                    if (this.toRow > 7 || this.toCol > 7)
                    {
                        this.moveStep = 13;
                        break;
                    }

                    r = this.fromRow;
                    pathBlocked = false;

                    for (int c = this.fromCol + 1; c < this.toCol; c = c + 1)
                    {
                        r = r + 1;

                        if (this.board[r][c] > 0)
                        {
                            pathBlocked = true;
                            this.moveStep = 13;
                            break;
                        }
                    }

                    if (pathBlocked)
                    {
                        break;
                    }

                    if (this.board[this.toRow][this.toCol] > 0)
                    {
                        this.moveStep = 13;
                    }

                    if (this.colors[this.toRow][this.toCol] == this.colors[this.fromRow][this.fromCol] && this.board[this.toRow][this.toCol] > 0)
                    {
                        break;
                    }

                    if (this.quiescence && this.board[this.toRow][this.toCol] == 0)
                    {
                        break;
                    }

                    this.pieceStep = savedStep;
                    isValid = true;
                    break;

                case 2:
                    this.toRow = this.fromRow + this.moveStep % 7 + 1;
                    this.toCol = this.fromCol - this.moveStep % 7 - 1;

                    if (this.toRow > 7 || this.toCol < 0)
                    {
                        this.moveStep = 20;
                        break;
                    }

                    r = this.fromRow;
                    pathBlocked = false;

                    for (int c = this.fromCol - 1; c > this.toCol; c = c - 1)
                    {
                        r = r + 1;

                        if (this.board[r][c] > 0)
                        {
                            pathBlocked = true;
                            this.moveStep = 20;
                            break;
                        }
                    }

                    if (pathBlocked)
                    {
                        break;
                    }

                    if (this.board[this.toRow][this.toCol] > 0)
                    {
                        this.moveStep = 20;
                    }

                    if (this.colors[this.toRow][this.toCol] == this.colors[this.fromRow][this.fromCol] && this.board[this.toRow][this.toCol] > 0)
                    {
                        break;
                    }

                    if (this.quiescence && this.board[this.toRow][this.toCol] == 0)
                    {
                        break;
                    }

                    this.pieceStep = savedStep;
                    isValid = true;
                    break;

                case 3:
                    this.toRow = this.fromRow - this.moveStep % 7 - 1;
                    this.toCol = this.fromCol + this.moveStep % 7 + 1;

                    if (this.toRow < 0 || this.toCol > 7)
                    {
                        this.moveStep = 27;
                        break;
                    }

                    r = this.fromRow;
                    pathBlocked = false;

                    for (int c = this.fromCol + 1; c < this.toCol; c = c + 1)
                    {
                        r = r - 1;

                        if (this.board[r][c] > 0)
                        {
                            pathBlocked = true;
                            this.moveStep = 27;
                            break;
                        }
                    }

                    if (pathBlocked)
                    {
                        break;
                    }

                    if (this.board[this.toRow][this.toCol] > 0)
                    {
                        this.moveStep = 27;
                    }

                    if (this.colors[this.toRow][this.toCol] == this.colors[this.fromRow][this.fromCol] && this.board[this.toRow][this.toCol] > 0)
                    {
                        break;
                    }

                    if (this.quiescence && this.board[this.toRow][this.toCol] == 0)
                    {
                        break;
                    }

                    this.pieceStep = savedStep;
                    isValid = true;
                    break;
            }

            this.moveStep = this.moveStep + 1;

            if (isValid && makeMove())
            {
                return true;
            }

            isValid = false;

            if (this.scanPos < this.movesPerDepth)
            {
                return false;
            }
        }

        return false;
    }

    /**
     * Steps 0–27 are the rook's four rays in the rook's order, and 28–55 the bishop's four rays in
     * the bishop's order, at distance step % 7 + 1, with the same ray rules.
     */
    private boolean generateQueenMoves() {
        boolean isValid = false;

        while (this.moveStep < 56 && isValid == false)
        {
            int savedStep = this.moveStep;

            switch (this.moveStep / 7)
            {
                case 0:
                    this.toCol = this.fromCol - this.moveStep - 1;
                    this.toRow = this.fromRow;

                    if (this.toCol < 0)
                    {
                        this.moveStep = 6;
                        break;
                    }

                    boolean pathBlocked = false;

                    for (int c = this.fromCol - 1; c > this.toCol; c = c - 1)
                    {
                        if (this.board[this.toRow][c] > 0)
                        {
                            pathBlocked = true;
                            this.moveStep = 6;
                            break;
                        }
                    }

                    if (pathBlocked)
                    {
                        break;
                    }

                    if (this.board[this.toRow][this.toCol] > 0)
                    {
                        this.moveStep = 6;
                    }

                    if (this.colors[this.toRow][this.toCol] == this.colors[this.fromRow][this.fromCol] && this.board[this.toRow][this.toCol] > 0)
                    {
                        break;
                    }

                    if (this.quiescence && this.board[this.toRow][this.toCol] == 0)
                    {
                        break;
                    }

                    this.pieceStep = savedStep;
                    isValid = true;
                    break;

                case 1:
                    this.toCol = this.fromCol + this.moveStep % 7 + 1;
                    this.toRow = this.fromRow;

                    if (this.toCol > 7)
                    {
                        this.moveStep = 13;
                        break;
                    }

                    pathBlocked = false;

                    for (int c = this.fromCol + 1; c < this.toCol; c = c + 1)
                    {
                        if (this.board[this.toRow][c] > 0)
                        {
                            pathBlocked = true;
                            this.moveStep = 13;
                            break;
                        }
                    }

                    if (pathBlocked)
                    {
                        break;
                    }

                    if (this.board[this.toRow][this.toCol] > 0)
                    {
                        this.moveStep = 13;
                    }

                    if (this.colors[this.toRow][this.toCol] == this.colors[this.fromRow][this.fromCol] && this.board[this.toRow][this.toCol] > 0)
                    {
                        break;
                    }

                    if (this.quiescence && this.board[this.toRow][this.toCol] == 0)
                    {
                        break;
                    }

                    this.pieceStep = savedStep;
                    isValid = true;
                    break;

                case 2:
                    this.toRow = this.fromRow - this.moveStep % 7 - 1;
                    this.toCol = this.fromCol;

                    if (this.toRow < 0)
                    {
                        this.moveStep = 20;
                        break;
                    }

                    pathBlocked = false;

                    for (int c = this.fromRow - 1; c > this.toRow; c = c - 1)
                    {
                        if (this.board[c][this.toCol] > 0)
                        {
                            pathBlocked = true;
                            this.moveStep = 20;
                            break;
                        }
                    }

                    if (pathBlocked)
                    {
                        break;
                    }

                    if (this.board[this.toRow][this.toCol] > 0)
                    {
                        this.moveStep = 20;
                    }

                    if (this.colors[this.toRow][this.toCol] == this.colors[this.fromRow][this.fromCol] && this.board[this.toRow][this.toCol] > 0)
                    {
                        break;
                    }

                    if (this.quiescence && this.board[this.toRow][this.toCol] == 0)
                    {
                        break;
                    }

                    this.pieceStep = savedStep;
                    isValid = true;
                    break;

                case 3:
                    this.toRow = this.fromRow + this.moveStep % 7 + 1;
                    this.toCol = this.fromCol;

                    if (this.toRow > 7)
                    {
                        this.moveStep = 27;
                        break;
                    }

                    pathBlocked = false;

                    for (int c = this.fromRow + 1; c < this.toRow; c = c + 1)
                    {
                        if (this.board[c][this.toCol] > 0)
                        {
                            pathBlocked = true;
                            this.moveStep = 27;
                            break;
                        }
                    }

                    if (pathBlocked)
                    {
                        break;
                    }

                    if (this.board[this.toRow][this.toCol] > 0)
                    {
                        this.moveStep = 27;
                    }

                    if (this.colors[this.toRow][this.toCol] == this.colors[this.fromRow][this.fromCol] && this.board[this.toRow][this.toCol] > 0)
                    {
                        break;
                    }

                    if (this.quiescence && this.board[this.toRow][this.toCol] == 0)
                    {
                        break;
                    }

                    this.pieceStep = savedStep;
                    isValid = true;
                    break;

                case 4:
                    this.toRow = this.fromRow - this.moveStep % 7 - 1;
                    this.toCol = this.fromCol - this.moveStep % 7 - 1;

                    if (this.toRow < 0 || this.toCol < 0)
                    {
                        this.moveStep = 34;
                        break;
                    }

                    int r = this.fromRow;
                    pathBlocked = false;

                    for (int c = this.fromCol - 1; c > this.toCol; c = c - 1)
                    {
                        r = r - 1;

                        if (this.board[r][c] > 0)
                        {
                            pathBlocked = true;
                            this.moveStep = 34;
                            break;
                        }
                    }

                    if (pathBlocked)
                    {
                        break;
                    }

                    if (this.board[this.toRow][this.toCol] > 0)
                    {
                        this.moveStep = 34;
                    }

                    if (this.colors[this.toRow][this.toCol] == this.colors[this.fromRow][this.fromCol] && this.board[this.toRow][this.toCol] > 0)
                    {
                        break;
                    }

                    if (this.quiescence && this.board[this.toRow][this.toCol] == 0)
                    {
                        break;
                    }

                    this.pieceStep = savedStep;
                    isValid = true;
                    break;

                case 5:
                    this.toRow = this.fromRow + this.moveStep % 7 + 1;
                    this.toCol = this.fromCol + this.moveStep % 7 + 1;

                    if (this.toRow > 7 || this.toCol > 7)
                    {
                        this.moveStep = 41;
                        break;
                    }

                    r = this.fromRow;
                    pathBlocked = false;

                    for (int c = this.fromCol + 1; c < this.toCol; c = c + 1)
                    {
                        r = r + 1;

                        if (this.board[r][c] > 0)
                        {
                            pathBlocked = true;
                            this.moveStep = 41;
                            break;
                        }
                    }

                    if (pathBlocked)
                    {
                        break;
                    }

                    if (this.board[this.toRow][this.toCol] > 0)
                    {
                        this.moveStep = 41;
                    }

                    if (this.colors[this.toRow][this.toCol] == this.colors[this.fromRow][this.fromCol] && this.board[this.toRow][this.toCol] > 0)
                    {
                        break;
                    }

                    if (this.quiescence && this.board[this.toRow][this.toCol] == 0)
                    {
                        break;
                    }

                    this.pieceStep = savedStep;
                    isValid = true;
                    break;

                case 6:
                    this.toRow = this.fromRow + this.moveStep % 7 + 1;
                    this.toCol = this.fromCol - this.moveStep % 7 - 1;

                    if (this.toRow > 7 || this.toCol < 0)
                    {
                        this.moveStep = 48;
                        break;
                    }

                    r = this.fromRow;
                    pathBlocked = false;

                    for (int c = this.fromCol - 1; c > this.toCol; c = c - 1)
                    {
                        r = r + 1;

                        if (this.board[r][c] > 0)
                        {
                            pathBlocked = true;
                            this.moveStep = 48;
                            break;
                        }
                    }

                    if (pathBlocked)
                    {
                        break;
                    }

                    if (this.board[this.toRow][this.toCol] > 0)
                    {
                        this.moveStep = 48;
                    }

                    if (this.colors[this.toRow][this.toCol] == this.colors[this.fromRow][this.fromCol] && this.board[this.toRow][this.toCol] > 0)
                    {
                        break;
                    }

                    if (this.quiescence && this.board[this.toRow][this.toCol] == 0)
                    {
                        break;
                    }

                    this.pieceStep = savedStep;
                    isValid = true;
                    break;

                case 7:
                    this.toRow = this.fromRow - this.moveStep % 7 - 1;
                    this.toCol = this.fromCol + this.moveStep % 7 + 1;

                    if (this.toRow < 0 || this.toCol > 7)
                    {
                        this.moveStep = 55;
                        break;
                    }

                    r = this.fromRow;
                    pathBlocked = false;

                    for (int c = this.fromCol + 1; c < this.toCol; c = c + 1)
                    {
                        r = r - 1;

                        if (this.board[r][c] > 0)
                        {
                            pathBlocked = true;
                            this.moveStep = 55;
                            break;
                        }
                    }

                    if (pathBlocked)
                    {
                        break;
                    }

                    if (this.board[this.toRow][this.toCol] > 0)
                    {
                        this.moveStep = 55;
                    }

                    if (this.colors[this.toRow][this.toCol] == this.colors[this.fromRow][this.fromCol] && this.board[this.toRow][this.toCol] > 0)
                    {
                        break;
                    }

                    if (this.quiescence && this.board[this.toRow][this.toCol] == 0)
                    {
                        break;
                    }

                    this.pieceStep = savedStep;
                    isValid = true;
                    break;
            }

            this.moveStep = this.moveStep + 1;

            if (isValid && makeMove())
            {
                return true;
            }

            isValid = false;

            if (this.scanPos < this.movesPerDepth)
            {
                return false;
            }
        }

        return false;
    }

    /**
     * Steps 0–7 are the neighbouring squares. Step 8 castles toward column 0 with the king landing
     * on column 2, and step 9 toward column 7 landing on column 6. Castling needs king and rook
     * unmoved, the squares between empty, and the king's square and the two it crosses or lands on
     * not attacked. Quiescence drops castling and every non-capture.
     */
    private boolean generateKingMoves()
    {
        boolean isValid = false;

        while (this.moveStep < 10 && isValid == false)
        {
            int savedStep = this.moveStep;

            switch (this.moveStep)
            {
                case 0:
                    if (this.fromCol == 0)
                    {
                        break;
                    }

                    this.toRow = this.fromRow;
                    this.toCol = this.fromCol - 1;

                    if (this.colors[this.toRow][this.toCol] == this.colors[this.fromRow][this.fromCol] && this.board[this.toRow][this.toCol] > 0)
                    {
                        break;
                    }

                    if (this.quiescence && this.board[this.toRow][this.toCol] == 0)
                    {
                        break;
                    }

                    this.pieceStep = savedStep;
                    isValid = true;
                    break;

                case 1:
                    if (this.fromCol == 7)
                    {
                        break;
                    }

                    this.toRow = this.fromRow;
                    this.toCol = this.fromCol + 1;

                    if (this.colors[this.toRow][this.toCol] == this.colors[this.fromRow][this.fromCol] && this.board[this.toRow][this.toCol] > 0)
                    {
                        break;
                    }

                    if (this.quiescence && this.board[this.toRow][this.toCol] == 0)
                    {
                        break;
                    }

                    this.pieceStep = savedStep;
                    isValid = true;
                    break;

                case 2:
                    if (this.fromRow == 0)
                    {
                        break;
                    }

                    this.toRow = this.fromRow - 1;
                    this.toCol = this.fromCol;

                    if (this.colors[this.toRow][this.toCol] == this.colors[this.fromRow][this.fromCol] && this.board[this.toRow][this.toCol] > 0)
                    {
                        break;
                    }

                    if (this.quiescence && this.board[this.toRow][this.toCol] == 0)
                    {
                        break;
                    }

                    this.pieceStep = savedStep;
                    isValid = true;
                    break;

                case 3:
                    if (this.fromRow == 7)
                    {
                        break;
                    }

                    this.toRow = this.fromRow + 1;
                    this.toCol = this.fromCol;

                    if (this.colors[this.toRow][this.toCol] == this.colors[this.fromRow][this.fromCol] && this.board[this.toRow][this.toCol] > 0)
                    {
                        break;
                    }

                    if (this.quiescence && this.board[this.toRow][this.toCol] == 0)
                    {
                        break;
                    }

                    this.pieceStep = savedStep;
                    isValid = true;
                    break;

                case 4:
                    if (this.fromCol == 0 || this.fromRow == 0)
                    {
                        break;
                    }

                    this.toRow = this.fromRow - 1;
                    this.toCol = this.fromCol - 1;

                    if (this.colors[this.toRow][this.toCol] == this.colors[this.fromRow][this.fromCol] && this.board[this.toRow][this.toCol] > 0)
                    {
                        break;
                    }

                    if (this.quiescence && this.board[this.toRow][this.toCol] == 0)
                    {
                        break;
                    }

                    this.pieceStep = savedStep;
                    isValid = true;
                    break;

                case 5:
                    if (this.fromCol == 7 || this.fromRow == 7)
                    {
                        break;
                    }

                    this.toRow = this.fromRow + 1;
                    this.toCol = this.fromCol + 1;

                    if (this.colors[this.toRow][this.toCol] == this.colors[this.fromRow][this.fromCol] && this.board[this.toRow][this.toCol] > 0)
                    {
                        break;
                    }

                    if (this.quiescence && this.board[this.toRow][this.toCol] == 0)
                    {
                        break;
                    }

                    this.pieceStep = savedStep;
                    isValid = true;
                    break;

                case 6:
                    if (this.fromCol == 0 || this.fromRow == 7)
                    {
                        break;
                    }

                    this.toRow = this.fromRow + 1;
                    this.toCol = this.fromCol - 1;

                    if (this.colors[this.toRow][this.toCol] == this.colors[this.fromRow][this.fromCol] && this.board[this.toRow][this.toCol] > 0)
                    {
                        break;
                    }

                    if (this.quiescence && this.board[this.toRow][this.toCol] == 0)
                    {
                        break;
                    }

                    this.pieceStep = savedStep;
                    isValid = true;
                    break;

                case 7:
                    if (this.fromCol == 7 || this.fromRow == 0)
                    {
                        break;
                    }

                    this.toRow = this.fromRow - 1;
                    this.toCol = this.fromCol + 1;

                    if (this.colors[this.toRow][this.toCol] == this.colors[this.fromRow][this.fromCol] && this.board[this.toRow][this.toCol] > 0)
                    {
                        break;
                    }

                    if (this.quiescence && this.board[this.toRow][this.toCol] == 0)
                    {
                        break;
                    }

                    this.pieceStep = savedStep;
                    isValid = true;
                    break;

                case 8:
                    if (this.quiescence)
                    {
                        break;
                    }

                    if (this.hasMoved[this.fromRow][this.fromCol] == 1 || this.board[this.fromRow][0] != 2)
                    {
                        break;
                    }

                    if (this.hasMoved[this.fromRow][0] == 1 || this.board[this.fromRow][1] != 0)
                    {
                        break;
                    }

                    if (this.board[this.fromRow][2] != 0 || this.board[this.fromRow][3] != 0)
                    {
                        break;
                    }

                    // The attack test takes the defender's color from the tested square, so the
                    // empty squares the king crosses take the king's color first.
                    this.colors[this.fromRow][3] = this.colors[this.fromRow][2] = this.colors[this.fromRow][this.fromCol];

                    // Column 4 is tested as the king's own square, where an unmoved king stands in
                    // the starting position.
                    if (isSquareAttacked(this.fromRow, 4) || isSquareAttacked(this.fromRow, 3) || isSquareAttacked(this.fromRow, 2))
                    {
                        break;
                    }

                    this.toRow = this.fromRow;
                    this.toCol = 2;
                    this.pieceStep = savedStep;
                    isValid = true;
                    break;

                case 9:
                    if (this.quiescence)
                    {
                        break;
                    }

                    if (this.hasMoved[this.fromRow][this.fromCol] == 1 || this.board[this.fromRow][7] != 2)
                    {
                        break;
                    }

                    if (this.hasMoved[this.fromRow][7] == 1 || this.board[this.fromRow][5] != 0)
                    {
                        break;
                    }

                    if (this.board[this.fromRow][6] != 0)
                    {
                        break;
                    }

                    // Kingside works the same way: the crossed squares take the king's color
                    // before they are tested.
                    this.colors[this.fromRow][5] = this.colors[this.fromRow][6] = this.colors[this.fromRow][this.fromCol];

                    if (isSquareAttacked(this.fromRow, 4) || isSquareAttacked(this.fromRow, 5) || isSquareAttacked(this.fromRow, 6))
                    {
                        break;
                    }

                    this.toRow = this.fromRow;
                    this.toCol = 6;
                    this.pieceStep = savedStep;
                    isValid = true;
                    break;
            }

            this.moveStep = this.moveStep + 1;

            if (isValid && makeMove())
            {
                return true;
            }

            isValid = false;

            if (this.scanPos < this.movesPerDepth)
            {
                return false;
            }
        }

        return false;
    }

    /**
     * Plays a move given by piece type and color, destination, and optional from row and column,
     * where 255 means any. It takes the first piece of that type and color, scanning row by row
     * from row 0, that has a legal move to the destination and matches the given from parts. It
     * then replays that move from its recorded step plus moveType. Returns false and leaves the
     * board unchanged when no piece qualifies.
     */
    public boolean applyMove(int pieceType, int pieceColor, int moveType, int fromRow, int fromCol, int toRow, int toCol)
    {
        // With scanPos at movesPerDepth the generators run through all their steps instead of one.
        this.scanPos = this.movesPerDepth;
        this.quiescence = false;
        boolean isLegal = false;

        for (int i = 0; i < 8; i = i + 1)
        {
            if (isLegal)
            {
                break;
            }

            for (int j = 0; j < 8; j = j + 1)
            {
                if (this.board[i][j] == pieceType && this.colors[i][j] == pieceColor)
                {
                    this.moveStep = 0;
                    this.fromRow = i;
                    this.fromCol = j;

                    isLegal = false;

                    while (generatePieceMoves())
                    {
                        // Each generated move is checked against the destination and undone at
                        // once; pieceStep keeps the step of the move that matched.
                        isLegal = this.moveHistory[this.plyIndex - 1][5] == toRow && this.moveHistory[this.plyIndex - 1][6] == toCol;
                        undoMove();

                        if (isLegal)
                        {
                            break;
                        }
                    }

                    // A piece that reaches the target but fails the from filter does not end the
                    // scan; the next piece of the type is tried.
                    if (isLegal && (fromRow == 255 || fromRow == i) && (fromCol == 255 || fromCol == j))
                    {
                        fromRow = i;
                        fromCol = j;
                        break;
                    }
                    else
                    {
                        isLegal = false;
                    }
                }
            }
        }

        if (isLegal)
        {
            // moveType is added to the matched step. For a pawn reaching the last row the match is
            // step 2 (queen), and a moveType of 1 selects step 3, a bishop.
            this.moveStep = this.pieceStep;

            if (moveType != 0)
            {
                this.moveStep = this.moveStep + moveType;
            }

            this.fromRow = fromRow;
            this.fromCol = fromCol;
            // This time the move is made and kept on the board.
            generatePieceMoves();
            this.promotion = 0;

            return true;
        }

        return false;
    }

    /**
     * Plays the move from (fromRow, fromCol) to (toRow, toCol) and writes its algebraic form into
     * notation. Other pieces of the same type and color that can also reach the target decide
     * whether the source file or rank is written. Trial moves are undone, but the chosen move
     * stays on the board when true is returned; false means no legal move of that piece reaches
     * the target, and the board is unchanged.
     */
    public boolean buildNotation(int fromRow, int fromCol, int toRow, int toCol)
    {
        this.scanPos = this.movesPerDepth;
        this.quiescence = false;
        int disambigCol = 255;
        int disambigRow = 255;
        int pieceType = this.board[fromRow][fromCol];
        boolean isLegal = false;

        for (int i = 0; i < 8; i = i + 1)
        {
            for (int j = 0; j < 8; j = j + 1)
            {
                if (i == fromRow && j == fromCol)
                {
                    continue;
                }

                if (this.board[i][j] != pieceType || this.colors[i][j] != this.colors[fromRow][fromCol])
                {
                    continue;
                }

                this.moveStep = 0;
                this.fromRow = i;
                this.fromCol = j;
                boolean canMoveToTarget = false;

                while (generatePieceMoves())
                {
                    canMoveToTarget = this.moveHistory[this.plyIndex - 1][5] == toRow && this.moveHistory[this.plyIndex - 1][6] == toCol;
                    undoMove();

                    if (canMoveToTarget)
                    {
                        break;
                    }
                }

                if (canMoveToTarget)
                {
                    // A rival on the same row needs the file, a rival on the same column needs the
                    // rank, and any other rival the file.
                    if (j != fromCol && i == fromRow)
                    {
                        disambigCol = fromCol;
                    }

                    if (i != fromRow && j == fromCol)
                    {
                        disambigRow = fromRow;
                    }

                    if (j != fromCol && i != fromRow)
                    {
                        disambigCol = fromCol;
                    }
                }
            }
        }

        this.moveStep = 0;
        this.fromRow = fromRow;
        this.fromCol = fromCol;
        isLegal = false;

        // The first move that reaches the target is kept; the others are undone.
        while (generatePieceMoves())
        {
            isLegal = this.moveHistory[this.plyIndex - 1][5] == toRow && this.moveHistory[this.plyIndex - 1][6] == toCol;

            if (isLegal)
            {
                break;
            }

            undoMove();
        }

        if (isLegal == false)
        {
            return false;
        }

        this.notation = "";

        // A king that moved two columns toward column 7 prints O-O, and toward column 0 O-O-O.
        if (this.moveHistory[this.plyIndex - 1][2] == 6)
        {
            if (this.moveHistory[this.plyIndex - 1][6] == this.moveHistory[this.plyIndex - 1][1] + 2)
            {
                this.notation = this.notation + "O-O";
                return true;
            }

            if (this.moveHistory[this.plyIndex - 1][6] == this.moveHistory[this.plyIndex - 1][1] - 2)
            {
                this.notation = this.notation + "O-O-O";
                return true;
            }
        }

        switch (pieceType)
        {
            case 1:
                break;
            case 6:
                this.notation = this.notation + "K";
                break;
            case 2:
                this.notation = this.notation + "R";
                break;
            case 5:
                this.notation = this.notation + "Q";
                break;
            case 4:
                this.notation = this.notation + "B";
                break;
            case 3:
                this.notation = this.notation + "N";
                break;
        }

        boolean isEnPassant = false;
        if (this.moveHistory[this.plyIndex - 1][2] == 1 && this.moveHistory[this.plyIndex - 1][7] == 0 && this.moveHistory[this.plyIndex - 1][1] != this.moveHistory[this.plyIndex - 1][6])
        {
            isEnPassant = true;
        }

        // A pawn capture, en passant included, always names its source file, as in exd5.
        if ((this.moveHistory[this.plyIndex - 1][2] == 1 && this.moveHistory[this.plyIndex - 1][7] != 0) || isEnPassant)
        {
            disambigCol = fromCol;
        }

        if (disambigCol != 255)
        {
            // 97 is 'a' and 49 is '1', and row 7 is rank 1, so toRow 4, toCol 4 prints e4.
            this.notation = this.notation + (char)(97 + disambigCol);
        }

        if (disambigRow != 255)
        {
            this.notation = this.notation + (char)(49 + (7 - disambigRow));
        }

        if (this.moveHistory[this.plyIndex - 1][7] != 0 || isEnPassant)
        {
            this.notation = this.notation + "x";
        }

        this.notation = this.notation + (char)(97 + toCol);
        this.notation = this.notation + (char)(49 + (7 - toRow));

        if (this.promotion != 0)
        {
            this.notation += "=";
        }

        return true;
    }

    /**
     * Each time selected turns on, the piece on (toRow, toCol) becomes the next type in the cycle
     * rook, knight, bishop, queen (2 to 5, then back to 2), with counts and promotion updated to
     * match. Turning selected off changes nothing.
     */
    public void toggleSelected()
    {
        this.selected = !this.selected;

        if (this.selected)
        {
            this.pieceCounts[this.colors[this.toRow][this.toCol]][this.board[this.toRow][this.toCol]] = this.pieceCounts[this.colors[this.toRow][this.toCol]][this.board[this.toRow][this.toCol]] - 1;
            this.board[this.toRow][this.toCol] = this.board[this.toRow][this.toCol] + 1;

            // A queen becomes 6 here and wraps to 2, a rook.
            if (this.board[this.toRow][this.toCol] > 5)
            {
                this.board[this.toRow][this.toCol] = 2;
            }

            this.promotion = this.board[this.toRow][this.toCol];
            this.pieceCounts[this.colors[this.toRow][this.toCol]][this.board[this.toRow][this.toCol]] = this.pieceCounts[this.colors[this.toRow][this.toCol]][this.board[this.toRow][this.toCol]] + 1;
        }
    }

    /**
     * Advances gamePhase for the side that just moved. Phase 1 ends when none of its knight and
     * bishop start squares holds an unmoved piece of that type. Phase 2 ends once it has castled,
     * moved its king, or moved both rooks. From phase 2 or 3, a lead worth more than a knight in
     * rooks, knights, bishops and queens gives phase 4. If the opponent has none of those pieces
     * the phase becomes 5. At most one change happens per call, and phases 0 and 5 stay as they
     * are.
     */
    public void updateGamePhase()
    {
        if (this.plyIndex == 0)
        {
            return;
        }

        // Columns 10 and 11 of the newest row hold the mover's king square, so color is the side
        // that just moved and row is its home row, 0 or 7.
        int color = this.colors[this.moveHistory[this.plyIndex - 1][10]][this.moveHistory[this.plyIndex - 1][11]];
        int row = color * 7;
        int passedPieces = 0;

        if (this.gamePhase == 1)
        {
            passedPieces = 0;

            // Each test amounts to: this start square does not hold an unmoved knight (a bishop
            // for columns 2 and 5). All four must pass for passedPieces to reach 4.
            if (this.board[row][1] == 0 || this.board[row][1] != 3 || (this.board[row][1] == 3 && this.hasMoved[row][1] == 1))
            {
                passedPieces = passedPieces + 1;
            }

            if (this.board[row][6] == 0 || this.board[row][6] != 3 || (this.board[row][6] == 3 && this.hasMoved[row][6] == 1))
            {
                passedPieces = passedPieces + 1;
            }

            if (this.board[row][2] == 0 || this.board[row][2] != 4 || (this.board[row][2] == 4 && this.hasMoved[row][2] == 1))
            {
                passedPieces = passedPieces + 1;
            }

            if (this.board[row][5] == 0 || this.board[row][5] != 4 || (this.board[row][5] == 4 && this.hasMoved[row][5] == 1))
            {
                passedPieces = passedPieces + 1;
            }

            if (passedPieces > 3)
            {
                this.gamePhase = 2;
            }
            return;
        }

        if (this.gamePhase == 2)
        {
            passedPieces = 0;

            // The castled flag in the newest row, or a king missing from column 4 or moved, ends
            // phase 2 at once.
            if (this.moveHistory[this.plyIndex - 1][12] == 1)
            {
                this.gamePhase = 3;
                return;
            }

            if (this.board[row][4] == 0 || this.board[row][4] != 6 || (this.board[row][4] == 6 && this.hasMoved[row][4] == 1))
            {
                this.gamePhase = 3;
                return;
            }

            if (this.board[row][0] == 0 || this.board[row][0] != 2 || (this.board[row][0] == 2 && this.hasMoved[row][0] == 1))
            {
                passedPieces = passedPieces + 1;
            }

            if (this.board[row][7] == 0 || this.board[row][7] != 2 || (this.board[row][7] == 2 && this.hasMoved[row][7] == 1))
            {
                passedPieces = passedPieces + 1;
            }

            if (passedPieces > 1)
            {
                this.gamePhase = 3;
                return;
            }
        }

        if (this.gamePhase == 2 || this.gamePhase == 3)
        {
            passedPieces = 0;

            // Weighted piece lead of the mover. A rook up and a knight down gives 500 - 350 = 150,
            // which stays below 350; a rook up alone gives 500 and moves to phase 4.
            for (int j = 2; j < 6; j = j + 1)
            {
                passedPieces = passedPieces + (this.pieceCounts[color][j] - this.pieceCounts[1 - color][j]) * this.pieceCounts[2][j];
            }

            if (passedPieces > this.pieceCounts[2][3])
            {
                this.gamePhase = 4;
                return;
            }
        }

        if (this.gamePhase == 2 || this.gamePhase == 3 || this.gamePhase == 4)
        {
            passedPieces = 0;

            // Counts the opponent's rooks, knights, bishops and queens; none left means phase 5.
            for (int j = 2; j < 6; j = j + 1)
            {
                passedPieces = passedPieces + this.pieceCounts[1 - color][j];
            }

            if (passedPieces == 0)
            {
                this.gamePhase = 5;
                return;
            }
        }
    }
}
