/*
 * Chess MIDlet base that loads shared images when the class is loaded and extends the inherited
 * settings with chess options. The static block fills the clock frames, the welcome and info
 * images, and the piece images. Pieces come from a record store when possible and from bundled
 * resources otherwise. loadSettings reruns the parent's parsing, then replaces its fonts, adds a
 * small font and reads the AI depth and board setting. createGame is left to a subclass.
 */
package unnamed;

import com.obretor.gameserver.Game;
import com.obretor.gameserver.GameMIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * chess MIDP 2 client
 */
public abstract class Chess extends GameMIDlet {
	public static Image welcomeImage;
	public static Image[][] pieceImages; 
	public static Image[] clockImages;
	public static int  boardIsometric = 12;
	public static int aiEngineDepth = 10; // ai math. engine depth

    static {    	
	try{  	    
		// clock_12 is required: if it fails to load, clockImages stays null.
		final Image clock12 = Image.createImage("/clock_12.png");
		try{  	    
			// If clock_11 is present, a twelve-frame set is used, with frame 0 for 12 and frames 1
			// to 11 for the hours. Otherwise a four-frame set holds 12, 3, 6 and 9, since i*3
			// gives 3, 6 and 9.
			Image clock11 = Image.createImage("/clock_11.png");
			clockImages = new Image[12];
			clockImages[0] = clock12;
			clockImages[11] = clock11;
			for (int i=1;i<11;i++) clockImages[i] = Image.createImage("/clock_"+i+".png");
		}
		catch(IOException e ) {
			clockImages = new Image[4];
			clockImages[0] = clock12;
			for (int i=1;i<4;i++) clockImages[i] = Image.createImage("/clock_"+(i*3)+".png");
		}
	}
	catch(IOException e ) {
	}

	System.gc();
	try{  	    
		welcomeImage = Image.createImage("/welcome.png"); 
	}	catch(IOException e ) {
	}

	System.gc();
	try{  	    
		infoImage = Image.createImage("/info.png"); 
	}	catch(IOException e ) {
	}

	System.gc();
	try {

         // Indexed by piece kind, then colour. Kinds 0 to 5 are pawn, rook, knight, bishop, queen
         // and king; colour 0 is black and 1 is white, matching the fallback resource names.
         pieceImages    = new Image[6][2];
         
        RecordStore rms = null;
        try {
			// Opened without creating it, so a missing store throws and sends control to the
			// resource fallback.
			rms = RecordStore.openRecordStore("pieces", false);
         	for (int i=0;i<2;i++) {
         		for (int j=0;j<6;j++) {
         			if ( rms.getNumRecords() > j+i*6 ) {
						// Record ids start at 1: black pawn is record 1, and white king (j=5, i=1)
						// is record 12. Slots beyond the store's record count stay null.
						byte[] raw = rms.getRecord(j + 1 + i*6);
						pieceImages[j][i] = Image.createImage(raw, 0, raw.length);
					}
         		}
			}
			rms.closeRecordStore();
		} catch (Throwable any) {
			try {
				// rms is null if opening failed; the resulting exception is swallowed.
				rms.closeRecordStore();
			} catch (Throwable notOpen) {
			}
			// An IOException on any resource here ends loading and leaves the later slots null.
			pieceImages[0][0]   = Image.createImage("/pawn_black.png");
			pieceImages[1][0]   = Image.createImage("/rook_black.png");
			pieceImages[2][0]   = Image.createImage("/knight_black.png");
			pieceImages[3][0]   = Image.createImage("/Bishop_black.png");
			pieceImages[4][0]   = Image.createImage("/queen_black.png");
			pieceImages[5][0]   = Image.createImage("/king_black.png");
			pieceImages[0][1]   = Image.createImage("/pawn_white.png");
			pieceImages[1][1]   = Image.createImage("/rook_white.png");
			pieceImages[2][1]   = Image.createImage("/knight_white.png");
			pieceImages[3][1]   = Image.createImage("/Bishop_white.png");
			pieceImages[4][1]   = Image.createImage("/queen_white.png");
			pieceImages[5][1]   = Image.createImage("/king_white.png");

		}

	}	catch(IOException e ) {
		}
    }	

    public void loadSettings() {
    	// Runs the parent's parsing first so that getProperty sees the resource, then overwrites
    	// the fonts the parent chose.
    	super.loadSettings();
    	
		String p = getProperty("fontSize");
		if ( p != null && p.equals("medium") ) {
			plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
		else
		if ( p != null && p.equals("small") ) {
			plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
			smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
		else {
			plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
			boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
			// Only this default branch makes smallFont bold.
			smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		}
		// The current static values serve as defaults, so a missing or unparseable entry keeps the
		// earlier value, initially 10 and 12.
		aiEngineDepth =	getIntProperty("aiEngineDepth", aiEngineDepth);
		boardIsometric = getIntProperty("boardIsometric",boardIsometric);
		infoMargin = getIntProperty("infoMargin",infoMargin);
		infoTopMargin = getIntProperty("infoTopMargin",infoTopMargin);
		infoTitleLeftMargin = getIntProperty("infoTitleLeftMargin",infoTitleLeftMargin);
		infoTitleRightMargin = getIntProperty("infoTitleRightMargin",infoTitleRightMargin);
		infoTitleTopMargin = getIntProperty("infoTitleTopMargin",infoTitleTopMargin);
   		System.gc();

	}	

	/** 
	 * Creates the Game
	 */
	public abstract Game createGame(); 

	    
}
