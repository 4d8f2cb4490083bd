package com.obretor.gameserver;

import com.obretor.util.ExecQueueTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Runs one command of the game on the queue it is scheduled on.
 */
public class CommandActionTask extends ExecQueueTask {
   private final Command command;
   private final Displayable displayable;
   private final Game game;

   public CommandActionTask(Command command, Displayable displayable, Game game) {
      this.command = command;
      this.displayable = displayable;
      this.game = game;
   }

   /**
    * Runs on the queue's thread, not in the UI callback, so handleCommand may block.
    */
   public void run() {
      this.game.handleCommand(this.command, this.displayable);
   }
}
