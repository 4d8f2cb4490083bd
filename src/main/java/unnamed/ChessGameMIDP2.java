/*
 * Chess game variant that adds a music on/off command and stores the choice in the login record
 * store, next to the saved username and password. The constructor restores the flag. handleCommand
 * swaps which of the two commands is shown, then passes every command on.
 */
package unnamed;

import com.obretor.gameserver.GameMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

public class ChessGameMIDP2 extends ChessGame {
	public Command musicOnCommand;
	public Command musicOffCommand;

	public ChessGameMIDP2(GameMIDlet c) {
		super(c);
		musicOnCommand = new Command(c.getProperty("music_on_cmd"), Command.SCREEN, 8);		
		musicOffCommand = new Command(c.getProperty("music_off_cmd"), Command.SCREEN, 9);
		try {
			RecordStore rms = RecordStore.openRecordStore("login", false);
			// Record 3 holds the flag byte. With fewer records, musicOn keeps its inherited value.
			if ( rms.getNumRecords() > 2 ) musicOn = rms.getRecord(3)[0] != 0;
			rms.closeRecordStore();
		}	catch(Exception e ) {
		}
		addCommand(musicOn ? musicOffCommand : musicOnCommand);
	}
	
	public void playMoveSound() {
		if ( musicOn ) ((ChessMIDP2)midlet).playTone(1400L);
	}
	
	private void saveMusicFlag(boolean p) {
		// Enabling plays the player with time 0, which starts it at low volume without stopping
		// it.
		if (p) ((ChessMIDP2)midlet).playTone(0L);
		musicOn = p;
		RecordStore rms = null;
		try {
			rms = RecordStore.openRecordStore("login", true);
			// A new store first gets the username and password as records 1 and 2, so the flag
			// lands at id 3.
			if ( rms.getNumRecords() == 0 ) {
				byte[] raw = username.getBytes();
				rms.addRecord(raw, 0, raw.length );
				raw = password.getBytes();
				rms.addRecord(raw, 0, raw.length );
			}
			byte[] flagRaw = new byte[1];
			flagRaw[0] = (byte)(p ? 1 : 0); 
			if ( rms.getNumRecords() == 2 ) {
				rms.addRecord(flagRaw, 0, 1 );
			}
			else rms.setRecord(3, flagRaw, 0, 1);
			
			rms.closeRecordStore();
			
		}	catch(Exception e ) {
			try {
				rms.closeRecordStore();
			}	catch(Exception notOpen ) {
			}
			// musicOn was already changed above, so after a failed write the in-memory flag
			// differs from storage.
			showKey("error_writing_auth");
			return;
		}

	}
	
	public void handleCommand(Command c, Displayable s) {
        if (c == musicOffCommand) {
        	saveMusicFlag(false);
            removeCommand(musicOffCommand);
            addCommand(musicOnCommand);
        }
	    else if (c == musicOnCommand) {
        	saveMusicFlag(true);
            removeCommand(musicOnCommand);
            addCommand(musicOffCommand);
	    	}
	    super.handleCommand(c, s);
	}
	
}
