package unnamed;

import com.obretor.gameserver.Game;
import com.obretor.gameserver.GameMIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public abstract class Chess extends GameMIDlet {

	public static Image welcomeImage;
	public static Image[][] pieceImages;
	public static Image[] clockImages;
	public static int boardIsometric = 12;

	public static int aiEngineDepth = 10;
	
	static {
		try {
			// If clock_12 is missing, no clock images load at all and clockImages stays null.
			Image i = Image.createImage("/clock_12.png");
			try {
				Image j = Image.createImage("/clock_11.png");
				clockImages = new Image[12];
				clockImages[0] = i;
				clockImages[11] = j;
				
				for (int i1 = 1; i1 < 11; i1++) {
					clockImages[i1] = Image.createImage("/clock_" + i1 + ".png");
				}
			} catch (IOException e) {
				//fall back to a low detail clock
				clockImages = new Image[4];
				clockImages[0] = i;
				for (int i2 = 1; i2 < 4; i2++) {
					clockImages[i2] = Image.createImage("/clock_" + (i2 * 3) + ".png");
				}
			}
		} catch (IOException e) {
		}
		// Collects garbage between image loads to limit peak memory use.
		System.gc();
		try {
			welcomeImage = Image.createImage("/welcome.png");
		} catch (IOException e) {
		}
		System.gc();
		try {
			b = Image.createImage("/info.png");
		} catch (IOException e) {
		}
		System.gc();
		try {
			pieceImages = new Image[6][2];
			try {
				// Piece images come from record store "pieces" first, record 1 + piece + color *
				// 6, since record IDs start at 1.
				RecordStore rs = RecordStore.openRecordStore("pieces", false);
				for (int color = 0; color < 2; color++) {
					for (int piece = 0; piece < 6; piece++) {
						// Pieces without a stored record stay null rather than falling back.
						if (rs.getNumRecords() > piece + color * 6) {					
							byte[] imgBuffer = rs.getRecord(1 + piece + color * 6);
							pieceImages[piece][color] = Image.createImage(imgBuffer, 0, imgBuffer.length);
						}
					}
				}
				rs.closeRecordStore();
			} catch (Throwable t) {
				pieceImages[0][0] = Image.createImage("/pawn_black.png");
				pieceImages[1][0] = Image.createImage("/rook_black.png");
				pieceImages[2][0] = Image.createImage("/knight_black.png");
				pieceImages[3][0] = Image.createImage("/Bishop_black.png");
				pieceImages[4][0] = Image.createImage("/queen_black.png");
				pieceImages[5][0] = Image.createImage("/king_black.png");
				
				pieceImages[0][1] = Image.createImage("/pawn_white.png");
				pieceImages[1][1] = Image.createImage("/rook_white.png");
				pieceImages[2][1] = Image.createImage("/knight_white.png");
				pieceImages[3][1] = Image.createImage("/Bishop_white.png");
				pieceImages[4][1] = Image.createImage("/queen_white.png");
				pieceImages[5][1] = Image.createImage("/king_white.png");
			}
		} catch (IOException e) {
		}
	}

	public Chess() {
	}
	
	public void a_4() {
		super.a_4();
		// The fontSize app property picks medium or small; anything else, including absent, means
		// large.
		String fontSize = getAppProperty("fontSize");
		if (fontSize != null && fontSize.equals("medium")) {
			a_3 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			b_2 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			c = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		} else if (fontSize != null && fontSize.equals("small")) {
			a_3 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			b_2 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
			c = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		} else {//large
			a_3 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
			b_2 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
			// The small font is bold only in the large setting.
			c = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		}

		// Each value is read by name with the shown default.
		aiEngineDepth = a("aiEngineDepth", 10);
		boardIsometric = a("boardIsometric", 12);
		
		f = a("infoMargin", 12);
		
		g_2 = a("infoTopMargin", 90);
		h = a("infoTitleLeftMargin", 12);
		i = a("infoTitleRightMargin", 90);
		j = a("infoTitleTopMargin", 30);
		
		System.gc();
	}

	public abstract Game a();
}
