package unnamed;

import a.g;

import com.obretor.gameserver.Game;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class ChessMIDP2 extends Chess {
	
	public static Player player = null;
	
	public Game a() {
		return new ChessGameMIDP2(this);
	}
	
	public void a(long timeout) {
		try {
			if (player != null) {
				if (player.getState() != Player.PREFETCHED && player.getState() != Player.REALIZED && player.getState() != Player.STARTED) {
					player.realize();
				}
			
				((VolumeControl)player.getControl("VolumeControl")).setLevel(timeout == 0 ? 20 : 60);
				player.start();
				// A nonzero timeout blocks the caller for that long, then stops playback.
				if (timeout != 0) {
					try {
						Thread.sleep(timeout);
					} catch (InterruptedException ie) {
					}
					player.stop();
				}
			}
		} catch (Throwable t) {
			//ok, no audio, nothing to do
		}
	}
	public void startApp() {
		g.a_8.d();
	}
	
	public ChessMIDP2() {
		g.a_3 = this;
	}

	public void destroyApp(boolean unconditional) {
		// The superclass handles destruction first, then g.b is called with 4.
		super.destroyApp(unconditional);
		g.b(4);
	}
}
