/*
 * Runs one chess match on a phone canvas, against the search in Position, between two people
 * sharing the device, or against a remote opponent through send and the handle callback. The
 * constructor lays out a perspective board from the screen and piece image sizes, builds the menu
 * commands and registers the message names that handle answers. keyPressed picks and moves pieces
 * on the Position, and each finished move goes out through sendMove, waits for completeMove via
 * onWaiting, or hands the board to the other player. Incoming moves and replays are parsed from
 * algebraic text by applyNotation. After each change the board is copied into displayPieces and
 * displayColors, which paint draws, while three queued tasks drive repaints, the border clock and
 * the blinking and promotion animation.
 */
package unnamed;

import app.display.AppController;

import com.obretor.gameserver.Game;
import com.obretor.gameserver.GameMIDlet;
import com.obretor.util.ExecQueueTask;
import com.obretor.util.StringTokenizer;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public abstract class ChessGame extends Game implements CommandListener{
	/**
	 * Rules engine state, replaced with a new object on each reset; it is null before the first
	 * reset, which drawStatus and handleCommand check for.
	 */
	private Position position;
	/**
	 * Board width and height in pixels, fixed by the constructor; the width is the bottom edge,
	 * and each higher row is narrower by a share of Chess.boardIsometric.
	 */
	private int boardSizeX;
	private int boardSizeY;
	/**
	 * Offset from the top of a square to the top of its piece image; it is negative when the image
	 * is taller than a square, so pieces stand up out of their squares.
	 */
	private int pieceOffsetY = 0;
	private int screenHeight;
	private int screenWidth;
	private int nameX;
	private int nameRowY; // top of name text row
	private int scoreX;
	private int scoreY;
	private int margin;
	private int marginTop;
	private int gapAbove;
	private int gapBelow;
	private int markerX;
	private int markerY;
	/**
	 * Anchors for the name text and for the score or message text; the layout sets textAnchor to
	 * HCENTER above a wide board and LEFT beside a small one.
	 */
	private int alignDefault = Graphics.LEFT;
	private int textAnchor = Graphics.LEFT;
	/**
	 * Top-left corner of the board's bounding box on the canvas.
	 */
	public int boardY;
	public int boardX;
	private ExecQueueTask animationTask;
	private ExecQueueTask repaintTask;
	/**
	 * Counts animation task runs; its lowest bit puts some work on every other run only.
	 */
	private int animFrame = 0;
	/**
	 * Set when the computer has to reply; onWaiting then calls completeMove, and keys are ignored
	 * until it clears.
	 */
	private boolean pendingMove;
	/**
	 * Side to move: 1 for white and 0 for black, matching how handle sets it before applying a
	 * whiteMove or blackMove.
	 */
	private int turn;
	/**
	 * 1 when the board is drawn from the other side: display row r maps to position row 7*flipped
	 * + (1-2*flipped)*r, so with flipped 1 display row 2 shows position row 5.
	 */
	private int flipped;
	/**
	 * The commands are static, so each new ChessGame replaces the instances built by the previous
	 * one.
	 */
	private static Command swapSidesCmd;
	private static Command undoCmd;
	private static Command increaseLevelCmd;
	private static Command decreaseLevelCmd;
	private static Command twoPlayersCmd;
	private static Command onePlayerCmd;
	private static Command aboutCmd;
	private static Command aboutOnlineCmd;
	private static Command aboutOfflineCmd;
	private static Command timed5Cmd;
	private static Command timed10Cmd;
	private static Command timed30Cmd;
	private static Command timed60Cmd;
	private static Command resignCmd;
	private static Command newGameCmd;
	/**
	 * Cursor and selected square are in display coordinates; they must go through the flip mapping
	 * before indexing position.board.
	 */
	private int cursorCol;
	private int cursorRow;
	private int selectedCol;
	private int selectedRow;
	/**
	 * Copy of the cursor square, taken each time the cursor is drawn.
	 */
	private int highlightCol;
	private int highlightRow;
	public boolean selecting;
	public boolean moved; // set to true after the first move has been made.
	// True while a move sent to the remote player has not been acknowledged.
	public boolean moveSent;
	public int playerSide = 0;
	public boolean twoPlayers = false;
	/**
	 * Snapshot of position.board and position.colors, indexed [row][col] in position coordinates,
	 * that paint draws; it is refreshed after each completed move, undo, reset or promotion step,
	 * so a half-finished move is not shown.
	 */
	private int[][] displayPieces = new int[8][8];
	private int[][] displayColors = new int[8][8];
	private boolean sideChosen = false;
	private String message = null;
	/**
	 * Odd animation frames left before message is cleared; showMessage sets it to 20.
	 */
	private int messageTimer = 0;
	private boolean replaying = false; // if we are currently handling a replay message
	/**
	 * blinkClock shifts this right by four bits and resets it at zero, so it holds 0xFF, 0xF and
	 * 0xFFF in turn, and the running clock dot colour fadeLevel>>4 becomes 0xF, 0 and 0xFF.
	 */
	private int fadeLevel = 0x0FFF;
	/**
	 * Seconds each side has used up to its last committed move; the Elapsed fields hold the
	 * seconds of the move in progress.
	 */
	private int ownTime = 0;
	private int otherTime = 0;
	private int ownElapsed = 0;
	private int otherElapsed = 0;
	/**
	 * Seconds allowed to each player; zero until startTimedGame.
	 */
	private int timeLimit = 0;
	/**
	 * Millisecond times when our own or the opponent's clock started; zero means that clock is
	 * stopped.
	 */
	private long localClockStart = 0;
	private long remoteClockStart = 0;
	private boolean timedGame = false;
	private boolean firstOnlineNotice = true;
	private String turnLabel = "";
	public int fontBaseline;
	public String statusLabel = "GPRS";
	private ExecQueueTask clockTask;
	/**
	 * Position of the moving clock segment on its 40-step track around the board, 0 to 39.
	 */
	private int clockTick = 0;
	private int clockColor = 0x606080;
	/**
	 * Runs left for a red clock before clockTask stops requeuing itself.
	 */
	private int clockFlash = 0;
	/**
	 * Id of the last incoming move and text of the last acknowledgement handled, so repeated
	 * deliveries are ignored.
	 */
	public String lastMoveId = "";
	public String lastAck = "";
	// 0 while the game is running, otherwise the reason passed to endGame
	private int gameOverReason = 0;
	/**
	 * Builds the commands and layout, registers the handled message names and creates the tasks;
	 * clockTask starts cancelled, and animationTask is only queued by onReset or onPlay.
	 */
	public ChessGame(GameMIDlet _midlet) {
		super(_midlet);
		swapSidesCmd = new Command(_midlet.getProperty("swap_sides_cmd"), Command.SCREEN, 2);
		onePlayerCmd = new Command(_midlet.getProperty("one_player_cmd"), Command.SCREEN, 3);
		twoPlayersCmd = new Command(_midlet.getProperty("two_players_cmd"), Command.SCREEN, 4);
		undoCmd = new Command(_midlet.getProperty("undo_last_move_cmd"), Command.SCREEN, 5);
		increaseLevelCmd = new Command(_midlet.getProperty("increase_level_cmd"), Command.SCREEN, 6);
		decreaseLevelCmd = new Command(_midlet.getProperty("decrease_level_cmd"), Command.SCREEN, 7);
		aboutCmd = new Command(_midlet.getProperty("about_cmd"), Command.SCREEN, 8);
		aboutOnlineCmd = new Command(_midlet.getProperty("about_online_cmd"), Command.SCREEN, 9);
		aboutOfflineCmd = new Command(_midlet.getProperty("about_offline_cmd"), Command.SCREEN, 10);
		timed5Cmd = new Command(_midlet.getProperty("timed_5_cmd"), Command.SCREEN, 2);
		timed10Cmd = new Command(_midlet.getProperty("timed_10_cmd"), Command.SCREEN, 3);
		timed30Cmd = new Command(_midlet.getProperty("timed_30_cmd"), Command.SCREEN, 4);
		timed60Cmd = new Command(_midlet.getProperty("timed_60_cmd"), Command.SCREEN, 5);
		resignCmd = new Command(_midlet.getProperty("resign_cmd"), Command.SCREEN, 11);
		newGameCmd = new Command(_midlet.getProperty("tomas_new_game_cmd"), Command.SCREEN, 0);
		// The layout uses the canvas size at construction time only.
		screenHeight = getHeight();
		screenWidth = getWidth();
		addCommand(newGameCmd);
		addCommand(exitCommand);
		addCommand(aboutCmd);
		addCommand(aboutOnlineCmd);
		addCommand(aboutOfflineCmd);
		fontBaseline = GameMIDlet.boldFont.getBaselinePosition();
		// Gaps are a fifth of the font baseline; with a baseline of 15 the text row is 3 + 15 + 3
		// = 21 pixels high.
		gapBelow = (fontBaseline)/5;
		gapAbove = (fontBaseline)/5;
		int scoreHeight = gapAbove + fontBaseline + gapBelow;
		marginTop = 4;
		margin = 4;
		// height of the area above the board: one text row or a clock image, whichever is taller
		int topHeight = scoreHeight;
		Image[] clockImages = Chess.clockImages;
		if(clockImages != null && clockImages.length != 0){
			int imgH = clockImages[0].getHeight();
			if(imgH > topHeight){
				topHeight = imgH;
			}
		}
		// Start with all the height below the top area, then shrink it so the piece overhang above
		// the top row plus two thirds of the top area still fit.
		boardSizeY = screenHeight - topHeight;
		int maxSizeByPiece = screenHeight - (Chess.pieceImages[0][0].getHeight() - boardSizeY/8) - topHeight*2/3;
		if(boardSizeY > maxSizeByPiece){
			boardSizeY = maxSizeByPiece;
		}
		boardSizeX = screenWidth - 8;
		// keep the perspective board in proportion
		int maxSizeX = boardSizeY + 3*Chess.boardIsometric;
		// Each row is at most boardIsometric narrower than the bottom, so the height is capped at
		// the width minus boardIsometric, or else the width at the height plus three
		// boardIsometric; only one of the two caps is applied.
		int maxSizeY = boardSizeX - Chess.boardIsometric;
		if(boardSizeY > maxSizeY){
			boardSizeY = maxSizeY;
		}
		else if(boardSizeX > maxSizeX){
			boardSizeX = maxSizeX;
		}
		// Places the bottom edge of each piece image one pixel above the lower edge of its square.
		pieceOffsetY = boardSizeY/8 - Chess.pieceImages[0][0].getHeight() - 1;
		boardX = (screenWidth - boardSizeX)/2;
		// how far a piece sticks out above its square
		int overhang = Chess.pieceImages[0][0].getHeight() - boardSizeY/8;
		if(overhang < 0){
			overhang = 0;
		}
		// The board starts two thirds of the way down the spare height, is pushed down so the top
		// area and overhang fit, then up so it does not leave the screen; the last rule wins.
		boardY = 2*(screenHeight - boardSizeY)/3;
		if(boardY < topHeight + overhang){
			boardY = topHeight + overhang;
		}
		if(boardY + boardSizeY > screenHeight){
			boardY = screenHeight - boardSizeY;
		}
		nameX = boardX + margin;
		// This works out to gapAbove, the top of the text row.
		nameRowY = scoreHeight - (gapBelow + fontBaseline);
		markerY = scoreY = nameRowY;
		scoreX = boardX + boardSizeX/2 + margin;
		textAnchor = Graphics.HCENTER;
		markerX = screenWidth - (fontBaseline*2) - 1;
		// Below 12 pixels per square the perspective layout is given up.
		if((boardSizeY / 8) < 12){
			// too small: use a square board at the left, with the text beside it
			boardSizeY = screenHeight;
			boardSizeX = screenWidth - 8;
			// The fallback board is square, sized by the smaller of the screen height and the
			// width minus 8.
			if(boardSizeX > boardSizeY){
				boardSizeX = boardSizeY;
			}
			else if(boardSizeY > boardSizeX){
				boardSizeY = boardSizeX;
			}
			boardY = screenHeight - boardSizeY;
			boardX = 4;
			// In this layout pieces are centred vertically in their squares.
			pieceOffsetY = (boardSizeY/8 - Chess.pieceImages[0][0].getHeight())/2;
			scoreY = 1;
			markerY = scoreY + fontBaseline/2;
			nameRowY = markerY + fontBaseline*2;
			// Name and score text both start just right of the board.
			scoreX = nameX = boardX + boardSizeX + margin;
			textAnchor = Graphics.LEFT;
			markerX = screenWidth - fontBaseline *2 - 1;
			statusLabel = "G"; // short for GPRS
		}
		// Each name is a message command that handle receives with its value and move id.
		registerHandler("ackWhiteMove",this);
		registerHandler("ackBlackMove",this);
		registerHandler("whiteMove",this);
		registerHandler("blackMove",this);
		registerHandler("whiteTime",this);
		registerHandler("blackTime",this);
		registerHandler("whiteTimedOut",this);
		registerHandler("blackTimedOut",this);
		registerHandler("replay",this);
		registerHandler("updatePieces",this);
		registerHandler("timedGame",this);

		// Flushes queued repaints, but only while this canvas is on screen.
		repaintTask = new ExecQueueTask(){
			private final ChessGame game;
			{
				game = ChessGame.this;
			}
			public void run(){
				if(game.isShown()) {
					game.serviceRepaints();
				}
			}
		};
		// Advances the clock segment one step per run around the 40-step track, wrapping to 0, and
		// requeues itself with runAgain(250).
		clockTask = new ExecQueueTask(){
			private final ChessGame game;
			{
				game = ChessGame.this;
			}
			public void run(){
				try{
					game.clockTick++;
					if(game.clockTick >= 40){
						game.clockTick = 0;
					}
					game.repaintClockTicks();
				}
				finally {
					// a red clock flashes a few times, then stops
					if(game.clockColor == 0xff0000){
						// The finally block runs even if repainting throws, so the clock keeps
						// moving; only a red clock stops here, after clockFlash further runs.
						if(game.clockFlash == 0){
							return;
						}
						game.clockFlash--;
					}
					runAgain(250);
				}
			}
		};
		clockTask.setCancelled(true);
		// Loops with runAgain(500) for the whole game: odd frames cycle the promotion piece and
		// count the message down, and every run blinks the clock area.
		animationTask = new ExecQueueTask(){
			private final ChessGame game;
			{
				game = ChessGame.this;
			}
			public void run(){
				try{
					game.animFrame++;
					if((game.animFrame & 0x01) == 1){ // every other frame
						// Promotion cycling pauses while the computer is thinking or while the
						// cursor sits on the selected square.
						if(!game.pendingMove && !game.isCursorOnSelection()){
							if(game.position.promotion > 0){
								if(!game.selecting){
									game.position.toggleSelected(); // cycle the promotion piece
								}
								// Maps the cursor's display square to position coordinates so only
								// that square of the snapshot takes the piece now offered.
								int row = 7*game.flipped + (1-2*game.flipped) * game.cursorRow;
								int col = 7*game.flipped + (1-2*game.flipped) * game.cursorCol;
								game.displayPieces[row][col] =
									game.position.board[row][col];
								game.displayColors[row][col] =
									game.position.colors[row][col];
								game.repaint();
								game.queue.schedule(50, game.repaintTask);
							}
						}
						if(game.messageTimer > 0){
							game.messageTimer--;
							if(game.messageTimer == 0){
								game.message = null;
							}
						}
					}
					game.blinkClock();
				}
				finally{
					runAgain(500);
				}

			}
		};
	}
	/**
	 * The id joins a fixed prefix with the MIDlet-Version application property.
	 */
	public String getClientId(){
		return "einstein_" + midlet.getAppProperty("MIDlet-Version");
	}
	/**
	 * Text longer than 30 characters keeps its first 30; the timer of 20 counts down on every
	 * other animation run, roughly twenty seconds at the task's 500 ms interval.
	 */
	public void showMessage(String str){
		if(str.length() > 30){
			message = str.substring(0, 30);
		}
		else{
			message = str;
		}
		messageTimer = 20;
	}
	/**
	 * Decodes one piece image sent as hex text, two hex digits a byte.
	 */
	public byte[] decodeData(String hex) throws IOException{
		// Odd length or any character that is not a hex digit throws IOException carrying the
		// whole text; for example "0a10" becomes the two bytes 10 and 16.
		if(hex.length() % 2 != 0){
			throw new IOException(hex);
		}
		byte[] data = new byte[hex.length()/2];
		for(int i = 0; i < data.length; ++i){
			int high = Character.digit(hex.charAt(2*i), 16);
			int low = Character.digit(hex.charAt(2*i+1), 16);
			if(high < 0 || low < 0){
				throw new IOException(hex);
			}
			data[i] = (byte)((high << 4) | low);
		}
		return data;
	}
	/**
	 * Dispatches one incoming message by command name; names not listed here go to Game.handle,
	 * and moveId is only compared for whiteMove and blackMove.
	 */
	public void handle(String command, String value, String moveId){
		if(command.equals("updatePieces")){
			// The value is comma-separated hex images, stored in order, one per record of the
			// pieces store.
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore("pieces", true);
				int index = 0;
				String pieceData = null;
				byte[] serialData = null;
				for(StringTokenizer st = new StringTokenizer(value, ',');st.hasMoreTokens(); pieceData=null){
					try{
						pieceData = st.nextToken();
						showMessage(pieceData);
						serialData = decodeData(pieceData);
						// Record ids start at 1: token number index goes to record index+1,
						// appended when the store holds exactly index records and overwritten
						// otherwise.
						if(rs.getNumRecords() == index){
							rs.addRecord(serialData, 0, serialData.length);
						}
						else{
							rs.setRecord(index+1, serialData, 0, serialData.length);
						}
						index++;
					}
					catch(NoSuchElementException nsee){
					}
					catch(IOException ioe){
						// A bad token is reported and skipped without advancing index, so the next
						// token takes its record.
						showError("unexpected_error_msg", pieceData, ioe);
					}
				}
				rs.closeRecordStore();
			}
			catch(Throwable t){
				// Failing to open the store lands here too; rs is then null and the close attempt
				// fails into its own empty catch before the store is deleted.
				showError("unexpected_error_msg", "reading pieces", t);
				// drop a store that could not be written completely; an open store cannot be deleted
				try{
					rs.closeRecordStore();
				} catch(Throwable not_open){
				}
				try{
					RecordStore.deleteRecordStore("pieces");
				} catch(Throwable no_rs){
				}
			}
		}
		else if(command.equals("replay")){
			// A replay is handled once per game; it lists every move so far, white first, and
			// rebuilds the position by applying them in order.
			if(!replaying){
				online = true;
				replaying = true;
				int side = 1;
				show(this, true, true);
				// side flips after each token, so after the loop it names the side to move next;
				// three moves go 1, 0, 1 and end at 0, black.
				for(StringTokenizer st = new StringTokenizer(value, ',');st.hasMoreTokens();side = 1-side){
					turn = side;
					applyNotation(st.nextToken());
				}
				turn = side;
				setWaiting(false);
				playMoveSound();
			}
		}
		else if(command.equals("ackWhiteMove")){
			// Only the white player takes the acknowledgement of a white move, and a repeat of the
			// last value is ignored; it clears moveSent, which lets drawStatus show the clocks
			// again, and starts the opponent's clock.
			if((playerSide == 1) && !value.equals(lastAck)){
				lastAck = value;
				moveSent = false;
				remoteClockStart = System.currentTimeMillis();
				repaint();
				queue.schedule(50, repaintTask);
			}
		}
		else if(command.equals("ackBlackMove")){
			if((playerSide == 0) && !value.equals(lastAck)){
				lastAck = value;
				moveSent = false;
				remoteClockStart = System.currentTimeMillis();
				repaint();
				queue.schedule(50, repaintTask);
			}
		}
		else if(command.equals("whiteTime")){
			try{
				// Sets white's used seconds: ours when we play white, otherwise the opponent's,
				// whose running clock is then stopped; a non-numeric value is ignored.
				int seconds = Integer.parseInt(value);
				if(playerSide == 1){
					ownTime = seconds;
					ownElapsed = 0;
				}
				else{
					otherTime = seconds;
					otherElapsed = 0;
					remoteClockStart = 0;
				}
			} catch(NumberFormatException nfe){
			}
		}
		else if(command.equals("blackTime")){
			try{
				int seconds = Integer.parseInt(value);
				if(playerSide == 0){
					ownTime = seconds;
					ownElapsed = 0;
				}
				else{
					otherTime = seconds;
					otherElapsed = 0;
					remoteClockStart = 0;
				}
			} catch(NumberFormatException nfe){
			}
		}
		else if(command.equals("whiteMove")){
			// Repeats with the same move id are dropped; turn is set to white before parsing and
			// back to black if the move cannot be applied, and the acknowledgement is sent either
			// way.
			if(!moveId.equals(lastMoveId)){
				lastMoveId = moveId;
				turn = 1;
				if(!applyNotation(value)){
					turn = 0;
				}
				else{
					show(this, true, true);
				}
				setWaiting(false);
				playMoveSound();
				send(opponent, "ackWhiteMove:" + value);
				// When we play black, white's move starts our own clock and stops the opponent's.
				if(online && timedGame && playerSide == 0){
					localClockStart = System.currentTimeMillis();
					remoteClockStart = 0;
				}
				// turn now names the side to reply, so this stalemate check covers that side.
				if(position.isStaleMate(turn)){
					endGame(7);
				}
			}
		}
		else if(command.equals("blackMove")){
			// Mirrors whiteMove with the colours swapped.
			if(!moveId.equals(lastMoveId)){
				lastMoveId = moveId;
				turn = 0;
				if(!applyNotation(value)){
					turn = 1;
				}
				else{
					show(this, true, true);
				}
				setWaiting(false);
				playMoveSound();
				send(opponent, "ackBlackMove:" + value);
				if(online && timedGame && playerSide == 1){
					localClockStart = System.currentTimeMillis();
					remoteClockStart = 0;
				}
				if(position.isStaleMate(turn)){
					endGame(7);
				}
			}
		}
		else if(command.equals("timedGame")){
			// The value is minutes per player; it is taken once per game and never while watching.
			if(!timedGame && !watching){
				try {
					startTimedGame(Integer.parseInt(value) * 60);
					String text = midlet.getProperty("timed_msg");
					showInfo(value + " " + text);
				} catch(NumberFormatException nfe){
				}
			}
		}
		else if(command.equals("whiteTimedOut")){
			// A timeout of our own side ends the game as our loss (5), otherwise as the opponent's
			// timeout (6).
			if(playerSide == 1){
				endGame(5);
			}
			else{
				endGame(6);
			}
		}
		else if(command.equals("blackTimedOut")){
			if(playerSide == 0){
				endGame(5);
			}
			else{
				endGame(6);
			}
		}
		else{
			super.handle(command, value, moveId);
		}
	}
	/**
	 * Starts fresh game state: a new Position at the configured search depth, white to move, board
	 * not flipped, clocks and ending reason cleared, and the animation task queued again.
	 */
	public void onReset(){
		turnLabel = "";
		sideChosen = false;
		playerSide = 0;
		position = null;
		System.gc();
		position = new Position(Chess.aiEngineDepth);
		position.checkmate = false;
		position.kingInCheck = false;
		// One chain sets the search depth, the Position's turn and this turn to 1, white.
		position.maxDepth = position.turn = turn = 1;
		flipped = 0;
		for(int row= 0; row < 8;++row){
			for(int col = 0; col < 8; ++col){
				displayPieces[row][col] = position.board[row][col];
				displayColors[row][col] = position.colors[row][col];
			}
		}
		position.notation = "";
		// The cursor starts in display coordinates on row 6, column 4, with the selection on the
		// same square.
		cursorRow = 6;
		selectedRow = 6;
		cursorCol = 4;
		selectedCol = 4;
		selecting = false;
		moved = false;
		moveSent = false;
		ownElapsed = ownTime = otherElapsed = otherTime = timeLimit = 0;
		localClockStart = remoteClockStart = 0;
		timedGame = false;
		gameOverReason = 0;
		pendingMove = false;
		// The first four depth rows of stored move scores are reset to -100000 in every slot.
		for(int i = 0; i < 4; ++i){
			for(int j = 0; j < position.movesPerDepth; ++j){
				position.storedScores[i][j] = -100000;
			}
		}
		animationTask.setCancelled(false);
		queue.schedule(0, animationTask);
	}
	public int getMode(){
		return 0;
	}
	/**
	 * Stops the clock animation, repaints where its segment was and sets its colour back to grey;
	 * does nothing while clockTask is unset.
	 */
	public void onClose(){
		if(clockTask == null){
			return;
		}
		clockTask.setCancelled(true);
		repaintClockTicks();
		clockColor = 0x606080;
	}
	/**
	 * Restarts the clock task only if it is stopped, so a call while it runs queues no second
	 * copy.
	 */
	public void resumeClock(){
		if(clockTask == null){
			return;
		}
		if(clockTask.isCancelled()){
			clockTask.setCancelled(false);
			queue.schedule(0, clockTask);
		}
	}
	/**
	 * Picks the clock colour: red for low time with three flashing runs, green while running, grey
	 * otherwise; unlike resumeClock it queues the task even if it is already running.
	 */
	public void showProgress(boolean running, boolean lowTime){
		if(clockTask == null){
			return;
		}
		if(lowTime){
			clockColor = 0xff0000;
			clockFlash = 3;
		}
		else if(running){
			clockColor = 0x00ff00;
		}
		else{
			clockColor = 0x606080;
		}
		clockTask.setCancelled(false);
		queue.schedule(0, clockTask);
	}
	public void removeTimedCommands(){
		removeCommand(timed60Cmd);
		removeCommand(timed30Cmd);
		removeCommand(timed10Cmd);
		removeCommand(timed5Cmd);
	}
	public void addTimedCommands(){
		addCommand(timed5Cmd);
		addCommand(timed10Cmd);
		addCommand(timed30Cmd);
		addCommand(timed60Cmd);
	}
	public void removeGameCommands(){
		removeCommand(decreaseLevelCmd);
		removeCommand(increaseLevelCmd);
		removeCommand(undoCmd);
		removeCommand(twoPlayersCmd);
		removeCommand(onePlayerCmd);
		removeCommand(swapSidesCmd);
	}
	/**
	 * Two player mode offers only the one player switch; one player mode offers the two player
	 * switch, side swap and level commands. Undo is offered in both.
	 */
	public void addGameCommands(){
		if(twoPlayers){
			removeCommand(twoPlayersCmd);
			addCommand(onePlayerCmd);
		}
		else{
			removeCommand(onePlayerCmd);
			addCommand(twoPlayersCmd);
			addCommand(swapSidesCmd);
			addCommand(increaseLevelCmd);
			addCommand(decreaseLevelCmd);
		}
		addCommand(undoCmd);
	}
	/**
	 * Offline it restores the local play commands and the online entries; online it hides local
	 * game commands, offers timed games only to the white player and shows the first-online help
	 * once.
	 */
	public void onDisconnected(){
		if(turnLabel == null || turnLabel.length() == 0){
			turnLabel = gameName;
		}
		show(this, true, true);
		if(!online){
			addGameCommands();
			removeTimedCommands();
			addCommand(onlineCommand);
			if(onlineTipsCommand != null){
				addCommand(onlineTipsCommand);
			}
		}
		else{
			removeGameCommands();
			if(playerSide == 1){ // white
				addTimedCommands();
			}
			if(firstOnlineNotice && !watching){
				firstOnlineNotice = false;
				showHelp("first_online_fname");
			}
		}
	}
	public int getMaxPlayers(){
		return 2;
	}
	/**
	 * When the opponent leaves, the game ends as an opponent resignation (4), or as our mate win
	 * (2) if the position is already mate; with mate on our own turn nothing happens.
	 */
	public void onPlayersRemoved(int side){
		if(!position.checkmate || turn != playerSide){
			setWaiting(false);
			if(!position.checkmate){
				endGame(4);
			}
			else {
				endGame(2);
			}
		}
	}
	/**
	 * Answers a status request with "status:" followed by comma-separated name=value pairs of the
	 * layout sizes and the platform property.
	 */
	public void onStatus(String request){
		StringBuffer sb = new StringBuffer();
		sb.append("status:");
		sb.append("screenWidth=").append(Integer.toString(screenWidth));
		sb.append(",screenHeight=").append(Integer.toString(screenHeight));
		sb.append(",boardSizeX=").append(Integer.toString(boardSizeX));
		sb.append(",boardSizeY=").append(Integer.toString(boardSizeY));
		sb.append(",pieceWidth=").append(Integer.toString(Chess.pieceImages[0][0].getWidth()));
		sb.append(",platform=").append(System.getProperty("microedition.platform"));
		send(request, sb.toString());
	}
	/**
	 * Stores the opponent's name for the status row, ignoring null, our own username, or calls
	 * before a username exists; the parameter shadows the field.
	 */
	public void onPlayerJoined(String turnLabel){
		if(username == null){
			return;
		}
		if(turnLabel == null){
			return;
		}
		if(turnLabel.equals(username)){
			return;
		}
		this.turnLabel = turnLabel;
	}
	/**
	 * The first call fixes our colour: side 1 plays white on an unflipped board, any other value
	 * plays black with the board flipped; later calls are ignored until onReset.
	 */
	public void onPlayersAdded(int clientSide){
		if(!sideChosen){
			if(clientSide == 1){
				playerSide = 1;
				flipped = 0;
			}
			else{
				flipped = 1;
				playerSide = 0;
			}
			sideChosen = true;
		}
	}
	/**
	 * Only local one player mode with a pending computer move does work here, while the game has
	 * not ended.
	 */
	public void onWaiting()
	throws InterruptedException {
		// two player mode and online mode move on keypress
		if(!online && !twoPlayers){
			if(pendingMove){
				if(gameOverReason == 0){
					completeMove();
					if(scoredGame){
						Random rand = new Random(System.currentTimeMillis());
						int attemptedDepth = rand.nextInt();
						// In scored games the next depth is random: the low two bits 0, 1, 2, 3
						// give depths 1, 2, 3, 1, so depth 1 comes up half the time.
						attemptedDepth = ((attemptedDepth & 0x03) % 3) + 1;
						position.maxDepth = attemptedDepth;
					}
					playMoveSound();
				}
			}
		}
	}
	/**
	 * Starts a computer game and restarts the animation loop.
	 */
	public void onPlay(){
		startComputerGame();
		animationTask.setCancelled(false);
		queue.schedule(0, animationTask);
	}
	public void onShutdown(){
		animationTask.setCancelled(true);
	}
	public void onPause(){
		animationTask.setCancelled(true);
	}
	/**
	 * Plays the computer's reply: it first ends the game if the side to move is already mated or
	 * stalemated, then searches, passes the turn, puts the cursor on the reply's destination and
	 * refreshes the snapshot. The clock shows during the search and onClose stops it afterwards.
	 */
	public void completeMove(){
		if(pendingMove){
			resumeClock();
			removeGameCommands();
			repaint(); // to show the clock
			// Mate before the search means the computer is mated, so we win (2).
			if(position.checkmate || position.isStaleMate(turn)){
				endGame(position.checkmate ? 2 : 7);
				onClose();
				return;
			}
			position.iterativeSearch(turn);
			position.trimHistory();
			turn = 1 - turn;
			position.handleCheck(turn);
			if(!moved){
				moved = true;
				if(online){
					removeTimedCommands();
				}
				if(!watching){
					removeCommand(exitCommand);
					addCommand(resignCmd);
				}
			}
			// position.toRow and toCol hold the destination of the move just made, mapped here
			// into display coordinates.
			cursorRow = (7*flipped + (1-2*flipped) * position.toRow);
			cursorCol = (7*flipped + (1-2*flipped) * position.toCol);
			// update the game phase after the most recent move.
			position.updateGamePhase();

			for(int row= 0; row < 8;++row){
				for(int col = 0; col < 8; ++col){
					displayPieces[row][col] = position.board[row][col];
					displayColors[row][col] = position.colors[row][col];
				}
			}

			pendingMove = false;
			repaint();
			// Mate after the reply means we lost (1).
			if(position.checkmate){
				endGame(1);
			}
			else if(position.isStaleMate(turn)){
				endGame(7);
			}
			else if(scoredGame){
				// in a scored one player game,
				// the user does not get the undo commands.
			}
			else{
				addGameCommands();
			}
			onClose();
			queue.schedule(100, repaintTask);
		}
	}
	/**
	 * Resets both clocks and sets the per-player limit in seconds; the timed offers are removed so
	 * only one limit gets chosen.
	 */
	public void startTimedGame(int secondsPerPlayer){
		timedGame = true;
		ownElapsed = ownTime = otherElapsed = otherTime = 0;
		timeLimit = secondsPerPlayer;
		localClockStart = remoteClockStart = 0;
		removeTimedCommands();
	}
	/**
	 * Resign is passed on as the exit command. Timed offers, side swap, undo and level changes are
	 * ignored while a promotion piece is being chosen.
	 */
	public void handleCommand(Command command, Displayable d){
		if(command == resignCmd){
			command = exitCommand;
		}
		if(command == newGameCmd){
			startOnePlayer();
			repaint();
			return;
		}
		if(position == null || position.promotion <= 0) {
			// A timed offer is taken only before the first move and when not watching; it sends
			// the minutes to the opponent and starts the clocks locally.
			if(command == timed5Cmd && !timedGame && !moved && !watching){
				send(opponent, "timedGame:5");
				startTimedGame(5* 60);
				return;
			}
			if(command == timed10Cmd && !timedGame && !moved && !watching){
				send(opponent, "timedGame:10");
				startTimedGame(10* 60);
				return;
			}
			if(command == timed30Cmd && !timedGame && !moved && !watching){
				send(opponent, "timedGame:30");
				startTimedGame(30* 60);
				return;
			}
			if(command == timed60Cmd && !timedGame && !moved && !watching){
				send(opponent, "timedGame:60");
				startTimedGame(1* 60 * 60);
				return;
			}
			// Swapping flips the board and our colour; offline it also makes the computer move
			// next for the side we gave up.
			if(command == swapSidesCmd){
				flipped = 1-flipped;
				playerSide = 1 - playerSide;
				if(online){
				}
				else {
					pendingMove = true;
				}
				repaint();
				queue.schedule(100, repaintTask);
				return;
			}
			if(command == undoCmd){
				if(position.plyIndex < 2){
					// less than two moves can be undone
					return;
				}
				// Once older history has been shifted out, at least five plies are needed before
				// undo works.
				if(position.historyShifted){
					if(position.plyIndex < 5){
						return;
					}
				}
				// Two plies are taken back, the computer's reply and our move, so turn stays the
				// same.
				position.undoMove();
				position.undoMove();
				for(int row=0;row < 8;++row){
					for(int col = 0; col < 8; ++col){
						displayPieces[row][col] = position.board[row][col];
						displayColors[row][col] = position.colors[row][col];
					}
				}
				position.handleCheck(turn);
				repaint();
				queue.schedule(100, repaintTask);
				return;
			}
			// The search depth stays between 1 and 4.
			if(command == increaseLevelCmd){
				++position.maxDepth;
				if(position.maxDepth > 4){
					position.maxDepth = 4;
				}
				repaint();
				queue.schedule(100, repaintTask);
				return;
			}
			if(command == decreaseLevelCmd){
				position.maxDepth--;
				if(position.maxDepth < 1){
					position.maxDepth = 1;
				}
				repaint();
				queue.schedule(100, repaintTask);
				return;
			}
		}
		if(command == aboutCmd){
			showHelp("about_fname");
			return;
		}
		if(command == aboutOnlineCmd){
			showHelp("online_fname");
			return;
		}
		if(command == aboutOfflineCmd){
			showHelp("offline_fname");
			return;
		}
		if(command == onePlayerCmd){
			startOnePlayer();
			return;
		}
		if(command == twoPlayersCmd){
			startTwoPlayers();
			return;
		}
		super.handleCommand(command, d);
	}
	public void stopComputing(){
		if(position != null){
			position.stopSearch();
		}
	}
	/**
	 * Only a name equal to the one getLocalName returns, trailing space included, may join.
	 */
	public boolean canJoin(String newName){
		if(newName == null){
			return false;
		}
		return newName.equals("Albert ");
	}
	public String getLocalName(){
		return "Albert ";
	}
	public boolean canChallenge(){
		return true;
	}
	/**
	 * The board is flipped and the computer moves first at depth 2, set on the position present
	 * after begin; pendingMove makes onWaiting play it.
	 */
	public void startComputerGame(){
		startOnePlayer();
		flipped = 1;
		pendingMove = true;
		position.maxDepth = 2;
	}
	private void startOnePlayer(){
		twoPlayers = false;
		position.maxDepth = 1; // set depth to 1
		stopComputing();
		begin();
	}
	private void startTwoPlayers(){
		twoPlayers = true;
		stopComputing();
		begin();
	}
	/**
	 * Repaints only the two segment-sized rectangles that change: the previous step, to erase it,
	 * and the current one. Steps 0 to 19 run down the left edge and 20 to 39 up the right; step 25
	 * sits at y + h*14/20. Errors are swallowed so the clock task keeps running.
	 */
	public void repaintClockTicks(){
		try{
			if(AppController.getCurrent(display) == this){
				int x = boardX;
				int y = boardY;
				int w = boardSizeX;
				int h = boardSizeY;
				int t = clockTick -1;
				if (t < 0) t = 39;
				// erase the previous segment:
				if(t < 20){
					repaint(x - (w/20), y + (h * t / 20), w /20, h /20);
				}
				else if(t < 40){
					repaint(x + (w), y + (h * (19-(t-20)) / 20), w /20, h /20);
				}
				t = clockTick;
				// draw the current segment:
				if(t < 20){
					repaint(x - (w/20), y + (h * t / 20), w /20, h /20);
				}
				else if(t < 40){
					repaint(x + (w), y + (h * (19-(t-20)) / 20), w /20, h /20);
				}
				queue.schedule(300, repaintTask);
			}
		}
		catch(Throwable t){
		}
	}
	/**
	 * Clears the canvas, then draws the surround with the clock, the status row and the board, in
	 * that order.
	 */
	public void paint(Graphics g){
		g.setColor(GameMIDlet.colorLight);
		g.fillRect(0, 0, getWidth(), getHeight());
		drawFrame(g, boardX, boardY, boardSizeX, boardSizeY);
		drawStatus(g);
		drawBoard(g);
	}
	/**
	 * Fills the four strips around the board with the background colour, then draws the clock
	 * segment while its task runs.
	 */
	public void drawFrame(Graphics g, int x, int y, int w, int h){
		g.setColor(GameMIDlet.colorLight);
		if(x > 0){
			g.fillRect(0, y, x, h);
			g.fillRect(x+w, y, screenWidth -x -w, h);
		}
		if(y > 0){
			g.fillRect(0, 0, screenWidth, y);
			g.fillRect(0, y+h, screenWidth, screenHeight - h - y);
		}
		if(clockTask != null && !clockTask.isCancelled()){
			// the clock segment runs down the left side and up the right side of the board
			g.setColor(clockColor);
			if(clockTick < 20){
				g.fillRect(x - (w/20), y + (h * clockTick / 20), w /20, h /20);
			}
			else if(clockTick < 40){
				g.fillRect(x + (w), y + (h * (19-(clockTick-20)) / 20), w /20, h /20);
			}
		}
	}
	/**
	 * The status row shows, first match wins, Mate, Check, a pending message, then online clocks
	 * or signal bars, or offline the search level.
	 */
	public void drawStatus(Graphics g) {
		g.setFont(GameMIDlet.smallFont);
		String nameStr = "offline";
		String scoreStr = position == null ? "" : "Level: " + position.maxDepth;
		if(online || scoredGame){
			nameStr = getTurnText();
		}
		if(nameStr != null && nameStr.length() != 0){
			g.setColor(0x0000ff);
			g.drawString(nameStr, nameX, nameRowY, Graphics.TOP | alignDefault);
		}
		if(position != null){
			if(position.checkmate){
				g.setColor(0x0000ff);
				g.drawString("Mate", scoreX, scoreY, Graphics.TOP | textAnchor);
				return;
			}
			if(position.kingInCheck){
				g.setColor(0x0000ff);
				g.drawString("Check", scoreX, scoreY, Graphics.TOP | textAnchor);
				return;
			}
		}
		if(message != null && message.length() != 0){
			g.setColor(0x00004020);
			g.drawString(message, scoreX, scoreY, Graphics.TOP | textAnchor);
			return;
		}
		if(online || scoredGame){
			// The clocks are hidden while our move waits for its acknowledgement.
			if(timedGame && !moveSent){
				drawClocks(g, scoreX, 0);
			}
			else{ // draw the signal strength
				if(delayLevel == 5){
					g.setColor(0x602020);
				}
				else{
					g.setColor(0x202060);
				}
				int x = scoreX;
				if(statusLabel != null){
					g.drawString(statusLabel, x, scoreY, Graphics.TOP | Graphics.LEFT);
					x += GameMIDlet.smallFont.stringWidth(statusLabel) + 2;
				}
				int h = fontBaseline/5;
				int y = scoreY + fontBaseline;
				// Draws 6 - delayLevel bars, each fontBaseline/5 taller than the last; delayLevel
				// 2 gives four bars.
				for(int bar = 6; bar > delayLevel; bar--){
					g.fillRect(x, y-h, fontBaseline/3, h);
					x += 4*fontBaseline/9;
					h += fontBaseline/5;
				}
			}
		}
		else{
			g.drawString(scoreStr, scoreX, scoreY, Graphics.TOP | textAnchor);
		}
	}
	/**
	 * Draws a line outline of a knight upwards from x, y; a negative size turns the figure half a
	 * turn.
	 */
	public void drawKnight(Graphics g, int x, int y, int size){
		int y1 = y - size * 2;
		g.drawLine(x, y, x, y1);
		int x1 = x - size;
		g.drawLine(x, y1, x1, y1);
		int x2 = x1 + 3 * size / 2;
		int y2 = y1 - size;
		g.drawLine(x1, y1, x2, y2);
		int x3 = x2 + (size * 3 - 3 * size / 2);
		int y3 = y2 + size;
		g.drawLine(x2, y2, x3, y3);
		int x4 = x3 - size;
		g.drawLine(x3, y3, x4, y3);
		int y4 = y3 + size * 2;
		g.drawLine(x4, y3, x4, y4);
		int x5 = x4 - size;
		g.drawLine(x4, y4, x5, y4);
	}
	/**
	 * Updates the running elapsed counts from the clock starts, then draws the opponent's clock
	 * and ours side by side, each image picked by the share of the limit used.
	 */
	public void drawClocks(Graphics g, int x, int y){
		if(localClockStart != 0){
			ownElapsed = (int)((System.currentTimeMillis() - localClockStart)/1000);
		}
		if(remoteClockStart != 0){
			otherElapsed = (int)((System.currentTimeMillis() - remoteClockStart)/1000);
		}
		Image[] clockImages = Chess.clockImages;
		if((clockImages != null) && (clockImages.length >= 4)){
			// draw the opponents clock
			int i = (otherTime + otherElapsed) * clockImages.length / timeLimit;
			// With 8 images and a 300-second limit, 150 seconds used gives image 150*8/300 = 4; at
			// or past the limit the index falls back to image 0.
			if(i >= clockImages.length){
				i = 0;
			}
			g.drawImage(clockImages[i], x, y, Graphics.TOP | Graphics.LEFT);
			int clockWidth = clockImages[i].getWidth();
			// dot on the other clock while it runs
			if(remoteClockStart != 0){
				g.setColor(fadeLevel>>4);
				int dotSize = clockWidth/9;
				if(dotSize == 0){
					dotSize = 1;
				}
				g.fillRect(x + (clockWidth/2)-dotSize, y + (clockWidth/2)-dotSize, dotSize *2, dotSize*2);
			}
			int newX = x + clockWidth;
			// draw the players clock
			i = (ownTime + ownElapsed) * clockImages.length / timeLimit;
			if(i >= clockImages.length){
				i = 0;
			}
			g.drawImage(clockImages[i], newX, y, Graphics.TOP | Graphics.LEFT);
			// dot on the players clock while it runs
			if(localClockStart != 0){
				g.setColor(fadeLevel>>4);
				int dotSize = clockWidth/9;
				if(dotSize == 0){
					dotSize = 1;
				}
				g.fillRect(newX + (clockWidth/2)-dotSize, y + (clockWidth/2)-dotSize, dotSize *2, dotSize*2);
			}
			// Drawing also enforces the limit, ending the game once our used time reaches it.
			checkTimeLeft();
		}
	}
	/**
	 * Draws the knight marker at markerX, markerY with strokes a third of the font baseline long.
	 */
	public void paintBackground(Graphics g){
		g.setColor(0x00800000);
		int size = fontBaseline/3;
		drawKnight(g, markerX + size, markerY + 3*size, size);
	}
	/**
	 * The negative size turns this second knight half a turn, placed further right at the marker's
	 * top.
	 */
	public void paintForeground(Graphics g){
		g.setColor(0x00800000);
		int size = fontBaseline/3;
		drawKnight(g, markerX + fontBaseline + 2*size, markerY , -size);
	}
	/**
	 * Fills a trapezoid whose top edge starts at originX with startWidth and whose bottom edge
	 * starts at endX with endWidth, as fillAreaSize+1 bands interpolated from top to bottom.
	 */
	private void fillSlice(Graphics g, int originX, int endX, int boardY, int startWidth, int endWidth, int rowHeight){
		// fill one trapezoid square of the board with horizontal strips
		int dx = originX - endX;
		if(dx < 0){
			dx = -dx;
		}
		int dw = startWidth - endWidth;
		if(dw < 0){
			dw = -dw;
		}
		// one more than the wider of the two differences
		// is the number of strips required to fill the square completely:
		int fillAreaSize = dx > dw ? dx : dw;
		int i = -1;
		while(++i < fillAreaSize + 1){
			int y = boardY + (rowHeight)*i/(fillAreaSize + 1);
			int x = originX+(endX-originX) * i/(fillAreaSize + 1);
			int w = startWidth + (endWidth-startWidth) * i/(fillAreaSize + 1);
			// Band height is rowHeight over the band count rounded up, so bands overlap instead of
			// leaving gaps; rowHeight 20 with 3 bands gives bands 7 high.
			int h = (rowHeight+(fillAreaSize + 1 -1))/(fillAreaSize + 1);
			g.fillRect(x, y, w, h);
		}
	}
	/**
	 * Draws squares, then cursor and selection marks, then pieces, so pieces stay on top. Row r's
	 * top edge is (8-r)*boardIsometric/8 narrower than the bottom and centred by half that inset;
	 * with boardSizeX 160 and boardIsometric 16, row 0 is 144 wide starting 8 pixels in, and row
	 * 7's bottom is the full 160.
	 */
	public void drawBoard(Graphics g) {
		// the board is drawn in perspective: rows get wider towards the bottom
		for(int row = 0; row < 8; ++row){
			int rowWidth = boardSizeX - (8-row)*Chess.boardIsometric/8;
			int inset = (8-row)*Chess.boardIsometric/8;
			int nextRowWidth = boardSizeX - (7-row)*Chess.boardIsometric/8;
			int nextInset = (7-row)*Chess.boardIsometric/8;
			for(int col = 0; col < 8; ++col){
				if((col + row) % 2 == 0){
					g.setColor(0x00cacd98);
				}
				else{
					g.setColor(0x00339933);
				}
				int startX = rowWidth * col / 8;
				int startWidth = rowWidth * (col+1) / 8 - startX;
				int endX = nextRowWidth * col / 8;
				int endWidth = nextRowWidth * (col+1) / 8 - endX;
				int yStart = boardSizeY * row / 8;
				int rowHeight = boardSizeY * (row+1) / 8 - yStart;
				fillSlice(g, boardX + inset/2 + startX, boardX + nextInset/2 + endX, boardY + yStart, startWidth, endWidth, rowHeight);
			}
		}
		// The cursor shows in local unscored play or on our own turn, never while watching; &&
		// binds tighter than || here.
		if((!online && !scoredGame || (turn == playerSide)) && !watching){
			// mark the square under the cursor
			int rowWidth = boardSizeX - (8-cursorRow)*Chess.boardIsometric/8;
			int inset = (8-cursorRow)*Chess.boardIsometric/8;
			int nextRowWidth = boardSizeX - (7-cursorRow)*Chess.boardIsometric/8;
			int nextInset = (7-cursorRow)*Chess.boardIsometric/8;
			g.setColor(0x00ff2233);
			int startX = rowWidth * cursorCol / 8;
			int startWidth = rowWidth * (cursorCol+1) / 8 - startX;
			int endX = nextRowWidth * cursorCol / 8;
			int endWidth = nextRowWidth * (cursorCol+1) / 8 - endX;
			int yStart = boardSizeY * cursorRow / 8;
			int rowHeight = boardSizeY * (cursorRow+1) / 8 - yStart;
			fillSlice(g, boardX + inset/2 + startX, boardX + nextInset/2 + endX, boardY + yStart, startWidth, endWidth, rowHeight);
			highlightCol = cursorCol;
			highlightRow = cursorRow;
			if(selecting){
				// mark the selected square
				rowWidth = boardSizeX - (8-selectedRow)*Chess.boardIsometric/8;
				inset = (8-selectedRow)*Chess.boardIsometric/8;
				nextRowWidth = boardSizeX - (7-selectedRow)*Chess.boardIsometric/8;
				nextInset = (7-selectedRow)*Chess.boardIsometric/8;
				g.setColor(0x00e0c040);
				startX = rowWidth * selectedCol / 8;
				startWidth = rowWidth * (selectedCol+1) / 8 - startX;
				endX = nextRowWidth * selectedCol / 8;
				endWidth = nextRowWidth * (selectedCol+1) / 8 - endX;
				yStart = boardSizeY * selectedRow / 8;
				rowHeight = boardSizeY * (selectedRow+1) / 8 - yStart;
				fillSlice(g, boardX + inset/2 + startX, boardX + nextInset/2 + endX, boardY + yStart, startWidth, endWidth, rowHeight);
			}
		}
		for(int row = 0; row < 8; ++row){
			// Pieces are placed by each row's bottom width, and the row and column go through the
			// flip mapping to find the piece.
			int rowWidth = boardSizeX - (7-row)*Chess.boardIsometric/8;
			int inset = (7-row)*Chess.boardIsometric/8;
			for(int col = 0; col < 8; ++col){
				int appropRow = 7*flipped + (1-2*flipped)*row;
				int appropCol = 7*flipped + (1-2*flipped)*col;
				if(displayPieces[appropRow][appropCol] > 0){
					// skip drawing the piece if it has no image
					if(Chess.pieceImages[displayPieces[appropRow][appropCol] -1] != null){
						Image pieceImage = Chess.pieceImages[displayPieces[appropRow][appropCol] -1][displayColors[appropRow][appropCol]];
						int pieceOffsetX = (rowWidth/8 - pieceImage.getWidth()) / 2;
						g.drawImage(pieceImage, boardX+(rowWidth * col)/8+pieceOffsetX + (inset/2), boardY+(boardSizeY *row)/8+pieceOffsetY, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
	}

	/**
	 * Called on every animation run; steps the dot fade and repaints the strip from scoreX to the
	 * right edge, one clock image high.
	 */
	public void blinkClock(){
		Image[] clockImages = Chess.clockImages;
		if((clockImages != null) && (clockImages.length >= 4)){
			int firstImageX = scoreX;
			int firstImageY = 0;
			int firstImageWidth = screenWidth - scoreX;
			int imageHeight = clockImages[0].getHeight();
			// fade out the running-clock dot
			fadeLevel >>= 4;
			if(fadeLevel == 0){
				fadeLevel = 0x0fff;
			}
			repaint(firstImageX, firstImageY, firstImageWidth, imageHeight);
			queue.schedule(1000, repaintTask);
		}
	}
	/**
	 * Adds the seconds our clock ran to ownTime and stops it; if the limit is not yet reached, the
	 * new total goes to the opponent as blackTime or whiteTime for our colour, otherwise
	 * checkTimeLeft has already ended the game.
	 */
	public void commitLocalTime(){
		if(localClockStart != 0){
			ownElapsed = (int)((System.currentTimeMillis() - localClockStart)/1000);
			ownTime += ownElapsed;
			ownElapsed = 0;
			localClockStart = 0;
			if(checkTimeLeft()){
				if(playerSide == 0){
					send(opponent, "blackTime:" + ownTime);
				} else {
					send(opponent, "whiteTime:" + ownTime);
				}
			}
		}
	}
	/**
	 * Returns false and ends the game with our timeout (5) once used time reaches the limit; a
	 * mated position is never timed out.
	 */
	public boolean checkTimeLeft(){
		if(position != null && position.checkmate){
			return true;
		}
		if(ownTime + ownElapsed >= timeLimit){
			endGame(5);
			return false;
		}
		return true;
	}
	/**
	 * Shows Watching for spectators, our username on our turn, and the opponent's name otherwise.
	 */
	public String getTurnText(){
		if(watching){
			return "Watching";
		}
		else if(turn == playerSide){
			return username;
		}
		return turnLabel;
	}
	/**
	 * Parses one algebraic move for the side in turn and plays it; returns false if the text
	 * cannot be parsed or applyMove rejects it. A coordinate left unknown stays 255 for applyMove
	 * to resolve. On success it passes the turn, puts the cursor on the destination and refreshes
	 * the snapshot.
	 */
	private boolean applyNotation(String move){
		int toRow = 255;
		int toColumn = 255;
		int fromRow = 255;
		int fromColumn = 255;
		int len = move.length();
		if(len < 2){
			return false; // invalid notation
		}
		int pieceType;
		// The first letter names the piece; any other character, such as a file letter, means a
		// pawn.
		switch(move.charAt(0)){
		case 'B':
			pieceType = 4;
			break;
		case 'K':
			pieceType = 6;
			break;
		case 'N':
			pieceType = 3;
			break;
		case 'O':
			// castling
			pieceType = 0;
			fromColumn = 4;
			// Castling must be exactly O-O or O-O-O; any suffix such as a check sign makes it
			// fail. The block below sets the king's rows from turn.
			if(len == 3){
				if(move.substring(0, 3).equals("O-O")){
					toColumn = 6;
					if(turn == 1){
						fromRow = 7;
						toRow = 7;
					}
					break;
				}
			}
			else if(len == 5 && move.substring(0, 5).equals("O-O-O")){
				toColumn = 2;
				if(turn == 1){
					fromRow = 7;
					toRow = 7;
				}
				break;
			}
			return false; // not applicable notation
		case 'Q':
			pieceType = 5;
			break;
		case 'R':
			pieceType = 2;
			break;
		default:
			pieceType = 1; // pawn
			break;
		}
		int i = len-1;
		int promotionPiece = 0;
		if(pieceType != 0){
			// Looks for '=' between the first and last characters and maps the letter after it to
			// a promotion index: Q 0, B 1, N 2, R 3; any other letter fails.
			while(--i > 0){
				if(move.charAt(i) != '='){
					continue;
				}
				switch(move.charAt(i+1)){
				case 'B':
					promotionPiece = 1;
					break;
				case 'N':
					promotionPiece = 2;
					break;
				case 'Q':
					promotionPiece = 0;
					break;
				case 'R':
					promotionPiece = 3;
					break;
				default:
					return false;
				}
				break;
			}
			// the last rank digit is the destination row
			i = len;
			// Scans back from the end for the last digit from 1 to 8, which with the letter before
			// it gives the destination; Nf3 gives rank index 2, file 5, and a trailing + is
			// skipped.
			while(--i > 0 && ((move.charAt(i) <= '0') || (move.charAt(i) >= '9'))){
			}
			if(i == 0){
				return false;
			}
			toRow = move.charAt(i) - '1';
			toColumn = move.charAt(i-1) - 'a';
			if((toColumn < 0) || (toColumn > 7)){
				return false;
			}
			// Digits and file letters before the destination pin down the origin; in exd5 the e
			// gives fromColumn 4. The scan runs backwards, so the leftmost match wins.
			i -= 2;
			for(; i >= 0; i--){
				if((move.charAt(i) >= '1') && (move.charAt(i) <= '8')){
					fromRow = move.charAt(i) - '1';
				}
				if((move.charAt(i) >= 'a') && (move.charAt(i) <= 'h')){
					fromColumn = move.charAt(i) - 'a';
				}
			}
		}
		// Castling uses rank index 7 for black (turn 0) and 0 for white, which the flip below
		// turns into board rows 0 and 7; the piece becomes the king.
		if(pieceType == 0){
			if(turn == 0){
				fromRow = 7;
				toRow = 7;
			}
			else {
				fromRow = 0;
				toRow = 0;
			}
			pieceType = 6;
		}

		// convert ranks to board rows
		if(fromRow != 255){
			// Board row 0 holds rank index 7, so index r becomes row 7 - r; Nf3 lands on row 5.
			fromRow = 7 - fromRow;
		}
		if(toRow != 255){
			toRow = 7 - toRow;
		}
		if(!position.applyMove(pieceType, turn, promotionPiece, fromRow, fromColumn, toRow, toColumn)){
			return false;
		}
		position.trimHistory();
		turn = 1 - turn;
		// The first move swaps exit for resign and, online, withdraws the timed offers.
		if(!moved){
			moved = true;
			if(online){
				removeTimedCommands();
			}
			if(!watching){
				removeCommand(exitCommand);
				addCommand(resignCmd);
			}
		}
		position.handleCheck(turn);
		cursorRow = (7*flipped + (1-2*flipped) * position.toRow);
		cursorCol = (7*flipped + (1-2*flipped) * position.toCol);
		for(int row=0;row < 8;++row){
			for(int col = 0; col < 8; ++col){
				displayPieces[row][col] = position.board[row][col];
				displayColors[row][col] = position.colors[row][col];
			}
		}
		repaint();
		queue.schedule(300, repaintTask);
		return true;
	}
	/**
	 * Sends our finished move; turn has already passed, so turn 1 means black just moved. The
	 * local clock is committed first, moveSent hides the clocks until acknowledged, and mate or
	 * stalemate after our move ends the game.
	 */
	private void sendMove(String moveNotation)
	{
		if(online && timedGame){
			commitLocalTime();
		}
		moveSent = true;
		setWaiting(true);
		if(turn == 1){ // white is to move, so black just moved
			send(opponent, "blackMove:" + moveNotation);
		}
		else {
			send(opponent, "whiteMove:" + moveNotation);
		}
		if(position.checkmate){
			endGame(2);
		}
		else if(position.isStaleMate(turn)){
			endGame(7);
		}
	}
	/**
	 * Records the ending reason: 1 we are mated, 2 we mate, 3 resign, 4 opponent resigned, 5 our
	 * time ran out, 6 theirs ran out, 7 stalemate. Only the first call counts. Online it posts a
	 * score to the opponent; in a scored local game it sends the result over HTTP once and clears
	 * scoredGame. It shows the message text and swaps resign back for exit.
	 */
	public void endGame(int gameOverState){
		if(gameOverReason == 0){
			gameOverReason = gameOverState;
		}
		else {
			return;
		}
		String str = null;
		if(watching){
			str = "end_msg";
		}
		else{
			switch(gameOverState){
			case 1:
				if(online){
					send(opponent, "postLosingScore:-10");
				}
				else if(scoredGame){
					sendHttp("username:" + username + "\r\npassword:" + password + "\r\nonePlayerScore:lose");
					scoredGame = false;
				}
				str =  "you_are_check_mated";
				break;
			case 2:
				if(online){
					send(opponent, "postWinningScore:10");
				}
				else if(scoredGame){
					sendHttp("username:" + username + "\r\npassword:" + password + "\r\nonePlayerScore:win");
					scoredGame = false;
				}
				str = "you_won";
				break;
			case 3:
				if(online){
					send(opponent, "postLosingScore:-10");
				}
				else if(scoredGame){
					sendHttp("username:" + username + "\r\npassword:" + password + "\r\nonePlayerScore:lose");
					scoredGame = false;
				}
				str = "resign_msg";
				break;
			case 4:
				if(online){
					send(opponent, "postWinningScore:10");
				}
				else if(scoredGame){
					sendHttp("username:" + username + "\r\npassword:" + password + "\r\nonePlayerScore:win");
					scoredGame = false;
				}
				str = "opponent_resigned_msg";
				break;
			case 5:
				if(online || scoredGame){
					if(playerSide == 0){
						// Our timeout is announced with our used seconds, which handle on the
						// other side turns into reason 6.
						send(opponent, "blackTimedOut:" + ownTime);
					} else {
						send(opponent, "whiteTimedOut:" + ownTime);
					}
				}
				if(online){
					send(opponent, "postLosingScore:-10");
				}
				else if(scoredGame){
					sendHttp("username:" + username + "\r\npassword:" + password + "\r\nonePlayerScore:lose");
					scoredGame = false;
				}
				str = "timed_out_msg";
				break;
			case 6:
				if(online){
					send(opponent, "postWinningScore:10");
				}
				else if(scoredGame){
					sendHttp("username:" + username + "\r\npassword:" + password + "\r\nonePlayerScore:win");
					scoredGame = false;
				}
				str = "opponent_timed_out_msg";
				break;
			case 7:
				if(online){
					send(opponent, "postLosingScore:0");
				}
				else if(scoredGame){
					sendHttp("username:" + username + "\r\npassword:" + password + "\r\nonePlayerScore:draw");
					scoredGame = false;
				}
				str = "stale_mate_msg";
				break;
			default:
				break;
			}
		}
		if(str != null){
			endInfo.setBody(midlet.getProperty(str));
			endInfo.show();
			if(moved && !watching){
				removeCommand(resignCmd);
				addCommand(exitCommand);
			}
		}
	}

	/**
	 * Online timed play checks the limit here, so a key press after time runs out ends the game
	 * with reason 5 and returns false.
	 */
	public boolean canMove(){
		if(gameOverReason != 0){
			return false;
		}
		if(online){
			if(timedGame){
				if(ownTime + ownElapsed >= timeLimit){
					endGame(5);
				}
			}
		}
		return (gameOverReason == 0);
	}
	/**
	 * Keys act only while the game runs, no computer move is pending and we are not watching, and
	 * online only on our turn with state at least 2; otherwise the screen is just repainted.
	 */
	public void keyPressed(int keyPressed) {
		if(canMove() && !pendingMove && (!online || (turn == playerSide)) && !watching && (!online || (state >= 2)))
		{
			switch(getGameAction(keyPressed)){
			case Canvas.FIRE:
			{
				if(!moved)
				{
					moved = true;
					if(online){
						removeTimedCommands();
					}
					if(!watching){
						removeCommand(exitCommand);
						addCommand(resignCmd);
					}
				}
				// During promotion FIRE confirms the piece now offered: its letter is added to the
				// notation, the turn passes, and the move is sent, handed over or left to the
				// computer, as for a normal move.
				if(position.promotion > 0){
					// confirm the promotion piece
					switch(position.promotion){
					// Promotion values 2 to 5 give R, N, B and Q.
					case 2:
						position.notation += "R";
						break;
					case 3:
						position.notation += "N";
						break;
					case 4:
						position.notation += "B";
						break;
					case 5:
						position.notation += "Q";
						break;
					default:
						break;
					}
					selecting = true;
					position.trimHistory();
					turn = 1 - turn;
					position.handleCheck(turn);
					cursorRow = selectedRow;
					cursorCol = selectedCol;
					for(int row=0;row < 8;++row){
						for(int col = 0; col < 8; ++col){
							displayPieces[row][col] = position.board[row][col];
							displayColors[row][col] = position.colors[row][col];
						}
					}
					selecting = false;
					position.promotion = 0;
					if(online){
						sendMove(position.notation);
					}
					else if(twoPlayers){
						// In two player mode the board, our colour and both squares are mirrored
						// so the next player sees their own side at the bottom.
						flipped = 1 - flipped;
						playerSide = 1 - playerSide;
						cursorRow = 7-cursorRow;
						selectedRow = 7-selectedRow;
						cursorCol = 7-cursorCol;
						selectedCol = 7-selectedCol;
						if(position.isStaleMate(turn)){
							endGame(7);
						}
					}
					else{
						pendingMove = true;
					}
				}
				else{
					// Maps cursor and selection into position coordinates; with flipped 1, display
					// square (1, 6) becomes position (6, 1).
					int appropToRow = (7*flipped + (1-2*flipped) * cursorRow);
					int appropToCol = (7*flipped + (1-2*flipped) * cursorCol);
					int appropFromRow = (7*flipped + (1-2*flipped) * selectedRow);
					int appropFromCol = (7*flipped + (1-2*flipped) * selectedCol);
					if(!selecting){
						// The first FIRE selects only a square holding a piece of the side to
						// move.
						if((position.board[appropToRow][appropToCol] > 0) && ((turn == position.colors[appropToRow][appropToCol]))){
							selectedRow = cursorRow;
							selectedCol = cursorCol;
							selecting = true;
						}
					}
					else {
						selecting = false;
						// The second FIRE tries the move from the selected square to the cursor;
						// when buildNotation rejects it, the cursor returns to the piece.
						if(position.buildNotation(appropFromRow, appropFromCol, appropToRow, appropToCol)){
							if(position.promotion > 0){
								// the promotion piece is chosen next
								position.selected = false;
							}
							else{
								position.trimHistory();
								turn = 1 - turn;
								position.handleCheck(turn);
								for(int row=0;row < 8;++row){
									for(int col = 0; col < 8; ++col){
										displayPieces[row][col] = position.board[row][col];
										displayColors[row][col] = position.colors[row][col];
									}
								}
								if(online){
									sendMove(position.notation);
								}
								else if(twoPlayers){
									flipped = 1 - flipped;
									playerSide = 1 - playerSide;
									cursorRow = 7-cursorRow;
									selectedRow = 7-selectedRow;
									cursorCol = 7-cursorCol;
									selectedCol = 7-selectedCol;
									if(position.isStaleMate(turn)){
										endGame(7);
									}
								}
								else{
									pendingMove = true;
								}
							}
						}
						else{
							cursorRow = selectedRow; // move back to the selected piece
							cursorCol = selectedCol;
						}
					}
				}
				break;
			}
			case Canvas.UP:
				// Arrow keys wrap the cursor around the board edges and do nothing while a
				// promotion piece is being chosen.
				if(position.promotion > 0){
					break;
				}
				cursorRow--;
				if(cursorRow < 0){
					cursorRow = 7;
				}
				break;
			case Canvas.DOWN:
				if(position.promotion > 0){
					break;
				}
				cursorRow++;
				if(cursorRow > 7){
					cursorRow = 0;
				}
				break;
			case Canvas.RIGHT:
				if(position.promotion > 0){
					break;
				}
				cursorCol++;
				if(cursorCol > 7){
					cursorCol = 0;
				}
				break;
			case Canvas.LEFT:
				if(position.promotion > 0){
					break;
				}
				cursorCol--;
				if(cursorCol < 0){
					cursorCol = 7;
				}
				break;
			default:
				break;
			}
			repaint();
			queue.schedule(50, repaintTask);
			return;
		}
		repaint();
	}
	public void keyReleased(int keyReleased) {
	}
	public void keyRepeated(int keyRepeated) {
	}
	public void pointerDragged(int x, int y) {
	}
	public void pointerPressed(int x, int y) {
	}
	public void pointerReleased(int x, int y) {
	}
	/**
	 * True only while a piece is selected and the cursor still rests on it.
	 */
	public boolean isCursorOnSelection(){
		if(!selecting){
			return false;
		}
		if(selectedCol != cursorCol){
			return false;
		}
		if(selectedRow != cursorRow){
			return false;
		}
		return true;
	}
	/**
	 * Supplied by a subclass; called after a received move, a replay or a computer move is played.
	 */
	public abstract void playMoveSound();
}
