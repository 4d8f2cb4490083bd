/*
 * Concrete chess MIDlet that registers itself with AppController, hands startApp to it, and plays
 * a bundled sound for the game's move and music effects.
 */
package unnamed;

import app.display.AppController;

import com.obretor.gameserver.Game;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 *clent MIDP2
 */
public class ChessMIDP2 extends Chess  {
	public static Player musicPlayer = null;

	/** 
	 * Create game.
	 */  	
	public Game createGame() {
		try {
			// If the sound cannot be loaded, musicPlayer stays null and playTone does nothing.
			musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/music.wav"), "audio/x-wav");
		}	catch (Throwable any) {
		}
		return new ChessGameMIDP2(this);
	}

	public void playTone(long time) {
		try {
			if ( musicPlayer != null ) {
				int st = musicPlayer.getState();
				if ( st != Player.PREFETCHED && st != Player.REALIZED && st != Player.STARTED )
					musicPlayer.realize();
				VolumeControl vc = (VolumeControl) (musicPlayer.getControl("VolumeControl"));
				// Time 0 starts playback at volume 20 and leaves it running. Any other time plays
				// at volume 60, sleeps that many milliseconds on the calling thread, then stops.
				vc.setLevel(time == 0L ? 20 : 60);
				musicPlayer.start();
				if ( time != 0L ) {
					try {
						Thread.sleep(time);
					} catch (InterruptedException e) {
					}
					musicPlayer.stop();
				}
			}
		}	catch (Throwable any) {
		}
	}  	
	
	public void startApp() {
		AppController.instance.start();
	}	  	

	/**
	 * Set during construction, before the platform calls startApp.
	 */
	public ChessMIDP2() {
		AppController.midlet = this;
	}  	

	public void destroyApp(boolean conditional) throws MIDletStateChangeException {
		super.destroyApp(conditional);
		AppController.shutdown();
	}


}
