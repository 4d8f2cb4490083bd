/*
 * Base MIDlet that loads a colon-separated settings resource, picks shared fonts and info-screen
 * margins from it, and drives the game's life cycle. startGame loads settings once, then on a
 * fresh thread either builds the game through the subclass's createGame and resets it, or resumes
 * the queues and restarts an existing game. pauseApp and destroyApp pause or exit that same game
 * field. Fonts, colours and margins are kept in public static fields for other classes to read.
 */
package com.obretor.gameserver;

import app.display.AppController;

import com.obretor.util.StringTokenizer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDP2 klientske strane
 */

public abstract class GameMIDlet extends MIDlet {
	/**
	 * Null until the first startGame thread creates it; loadSettings sets it back to null.
	 */
	public Game game;
	public static Font plainFont;
	public static Font boldFont;
	public static Font smallFont;
	public static Image infoImage;
	public static int colorDark=0x2783CC, colorNone=0x000000, colorLight=0xE1ECF7 ;
	public static int  infoMargin=12, infoTopMargin=90, infoTitleLeftMargin=12, infoTitleRightMargin=90, infoTitleTopMargin=30;
	
    /**
     * Null when the resource is missing, in which case getProperty reads the application
     * properties instead.
     */
    public Hashtable properties; // properties.txt
	public static char[] newlineChars = { '\r', '\n' };
	/**
	 * Makes startGame call loadSettings only on its first call.
	 */
	private boolean started;
	
	/**
	 * Loads some settings
	 */
	public void loadSettings() {
		game = null;
		properties = null;
		try {
			InputStream is = this.getClass().getResourceAsStream("/properties.txt");
			if (is != null) {
		        StringBuffer buffer=new StringBuffer();
		        int c;
		        while ((c = is.read())!=-1) buffer.append((char)c); 
		        is.close();
				
				String text = buffer.toString();
				buffer = null;
				properties = new Hashtable();
				
				StringTokenizer st = new StringTokenizer(text, newlineChars);
				while (st.hasMoreTokens()) {
					try {
						String s = st.nextToken();
						// Splits at the first colon only: a line such as title: a:b stores key
						// title with value a:b. Lines without a colon are skipped, and the key is
						// not trimmed.
						int pos = s.indexOf(':');
						if (pos != -1) {
							String key = s.substring(0, pos);
							String val = s.substring(pos+1);
							properties.put(key, val.trim());
						}
					}
					catch (NoSuchElementException e) {
					}
				}
			}
		} catch (IOException e) {
		}

		String p = getProperty("fontSize");
		if ( p != null && p.equals("medium") ) {
			// Size 0 is Font.SIZE_MEDIUM. Any value other than medium or small, or no value at
			// all, falls to the large branch.
			plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, 0);
			boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, 0);
		}
		else
		if ( p != null && p.equals("small") ) {
			plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		}
		else {
			plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
			boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		}

		infoMargin = getIntProperty("infoMargin",infoMargin);
		infoTopMargin = getIntProperty("infoTopMargin",infoTopMargin);
		infoTitleLeftMargin = getIntProperty("infoTitleLeftMargin",infoTitleLeftMargin);
		infoTitleRightMargin = getIntProperty("infoTitleRightMargin",infoTitleRightMargin);
		infoTitleTopMargin = getIntProperty("infoTitleTopMargin",infoTitleTopMargin);
		
	}
	
	public abstract Game createGame();

	/**
	 * Gets the property value.
	 * 
	 * @param key
	 *            The key
	 * @return The value
	 */
	public String getProperty(String key) {
		// Once the resource has been read, keys absent from it return null rather than falling
		// back to the application properties.
		if ( properties != null ) {
			return (String) properties.get(key);
		}
		else {
			return getAppProperty(key);
		}
	}
	
	/**
	 * Gets the integer property value.
	 * 
	 * @param key
	 *            The key
	 * @param def
	 *            The default value
	 * @return The value
	 */
	public int getIntProperty(String key, int def) {
		String property = getProperty(key);
		if (property != null) {
			try {
				// A lowercase 0x prefix is read as hex, so 0x1F gives 31. Unparseable text returns
				// def.
				if ( property.startsWith("0x") ) return Integer.parseInt(property.substring(2), 16);
				return Integer.parseInt(property);
			}
			catch (NumberFormatException e) {
				return def;
			}
		} else {
			return def;
		}
	}
	
	public void startGame() {
		if ( !started ) {
			// first time
			started=true;
			loadSettings();
		}
		// Each call starts a new thread, so the create or resume work runs off the caller's
		// thread.
		new Thread() {
			private final GameMIDlet midlet = GameMIDlet.this;
			
			/**
			 * Creates or resumes the game
			 */
			public void run() {
				System.gc();
				if (midlet.game == null) {
					// game just started
					midlet.game = midlet.createGame();
					
					// kills memory peak
					System.gc();
					
					// The first start only creates and resets the game. resumeQueues and start are
					// used on later calls, after a pause.
					midlet.game.reset();
					
					// collect garbage
					System.gc();
					
				} else {
					// continues game 
					midlet.game.resumeQueues();
					midlet.game.start();
				}

			}
		}.start();
	}
	
	/**
	 * Queues are paused before the game is suspended, the reverse of the resume order in
	 * startGame.
	 */
	public void pauseApp() {
		// the game may not be created yet
		if (game != null) {
			game.pauseQueues();
			game.suspend();
		}
		notifyPaused();
	}

	/**
	 * Destroy the application
	 */
	public void destroyApp(boolean conditional)
			throws MIDletStateChangeException {
		try {
			// Throwable is caught so that a game that was never created, or that fails while
			// exiting, still lets AppController.shutdown run.
			game.exit();
		} catch (Throwable e) {
		}
		
		AppController.shutdown();
	}

}
