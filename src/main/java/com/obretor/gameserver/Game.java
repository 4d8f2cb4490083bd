/*
 * Drives a networked J2ME game client as an abstract Canvas, while subclasses supply the game
 * itself through the abstract callbacks. It owns three ExecQueues, two SendTask senders (plain and
 * secure) that share one handler table, and the prompt screens and commands. start queues
 * connectTask on ioQueue, which greets or logs in and then schedules pollTask on apQueue. Server
 * replies reach handle by message type and become forms, lists and score screens; user commands go
 * through the user queue to handleCommand, which sends the chosen action back. An integer state
 * guarded by stateLock sequences the session: 4 or below is active, 4 runs onWaiting from the
 * poll, 5 or more is suspended and 6 is terminated.
 */
package com.obretor.gameserver;

import app.display.AppController;

import com.obretor.io.ReplyMessageHandler;
import com.obretor.util.ExecQueue;
import com.obretor.util.ExecQueueTask;
import com.obretor.util.StringTokenizer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public abstract class Game extends Canvas implements CommandListener, ReplyMessageHandler, SendTaskInfoListener {
   public ExecQueue ioQueue;
   public ExecQueue apQueue;
   public ExecQueue queue;
   public static GameInfo gameListInfo = null;
   public boolean watching = false;
   public Display display;
   public static Command exitCommand;
   public static Command loginCommand;
   public static Command sendCommand;
   public static Command selectCommand;
   public static Command dismissCommand;
   public static Command onlineCommand;
   public static Command onlineTipsCommand = null;
   public static int unusedIndex = -1;
   /**
    * Positions of the fixed entries in the current menus, where -1 means the entry is absent.
    * promptGameList recomputes the game-list ones each time it fills gameListInfo. The constructor
    * sets the login and permission ones to match the order of their item arrays.
    */
   public static int newGameIndex = -1;
   public static int moreGamesIndex = -1;
   public static int watchIndex = -1;
   public static int refreshIndex = -1;
   public static int joinIndex = -1;
   public static int acceptIndex = -1;
   public static int refuseIndex = -1;
   public static int loginIndex = -1;
   public static int registerIndex = -1;
   public final GameMIDlet midlet;
   /**
    * Holds the session id from the first sessionId reply and is null until then. It addresses the
    * permission answers and the logout exchange on exit.
    */
   public String opponent = null;
   /**
    * Decides whether connectTask talks to the server. begin clears it, so the first start runs
    * offline; restart sets it again.
    */
   public boolean online = true;
   /**
    * Set when a local game starts from the game list, so that exit reports a lose score instead of
    * logging out. reset clears it.
    */
   public boolean scoredGame = false;
   /**
    * Maps each message type to its ReplyMessageHandler. The same table goes to both senders in
    * initQueues, and registerHandler writes into it.
    */
   private Hashtable handlers = new Hashtable();
   public static Form loginForm;
   public static Form customForm = null;
   public static GameInfo choiceInfo = null;
   public static GameInfo loginChoiceInfo;
   public static GameInfo scoresInfo;
   public static GameInfo permissionInfo;
   public static GameInfo endInfo;
   /**
    * True while the join-permission menu awaits an answer. During that time a scoreList reply
    * updates scoresInfo without showing it.
    */
   public boolean permissionPending = false;
   public static TextField usernameField;
   public static TextField passwordField;
   public String username = "";
   public String password = "";
   public String gameName = null;
   public String host;
   public String port;
   public String path;
   /**
    * Lets connectTask greet only once per start. reset clears it, and so does start when it comes
    * out of a suspended state.
    */
   private boolean connectDone = false;
   /**
    * These four fields remember the last promptForm and promptList or promptToggle replies so that
    * the send command can build the request. fieldNames keeps the raw field names in form order,
    * and formScheme chooses https or http.
    */
   private Vector fieldNames = null;
   private String formAction = null;
   private String formScheme = null;
   private String listAction = null;
   public boolean musicOn = true;
   private boolean firstRun = true;
   /**
    * Monitor for both state and playerCount; setState notifies every waiter on it after each
    * change.
    */
   public Integer stateLock = new Integer(0);
   public boolean exiting = false;
   /**
    * Starts at 999, the same value reset leaves. Any value of 5 or more counts as suspended, so
    * the first start moves it to 1.
    */
   public int state = 999;
   public int playerCount = 0;
   private ExecQueueTask connectTask;
   private ExecQueueTask pollTask;
   private SendTask httpSender;
   private SendTask httpsSender;
   /**
    * Mirrors the plain sender's delay level; pollTask copies it on every run while online.
    */
   public int delayLevel = 3;
   /**
    * The screen last requested through show and the one before it. restoreDisplay uses both to get
    * back from an overlay.
    */
   private Displayable current;
   private Displayable previous = null;
   /**
    * Passed to both senders when initQueues builds them during construction.
    */
   public long timeoutMillis = 7000L;
   public Integer spareCounter = new Integer(0);
   public byte[] scratch = new byte[128];
   /**
    * Set by quiet. It stops connectTask from showing the hello-failed text.
    */
   public boolean suppressErrors = false;

   /**
    * Builds the queues, tasks, handlers, commands and shared screens. host, port and path come
    * from application properties.
    */
   public Game(GameMIDlet midlet) {
      this.midlet = midlet;
      this.current = this;
      this.host = midlet.getProperty("host");
      this.port = midlet.getProperty("port");
      this.path = midlet.getProperty("path");
      // Must run after host, port and path are read, because both senders are created with those
      // values. The tasks below only touch httpSender when they run.
      this.initQueues();
      // Commands and info screens are static, so each new Game replaces them and the last instance
      // built owns them.
      exitCommand = new Command(midlet.getProperty("exit_cmd"), Command.SCREEN, 11);
      this.display = Display.getDisplay(midlet);
      // Runs the game step while active and keeps the sender's delay level up to date.
      this.pollTask = new ExecQueueTask() {
         public void run() {
            try {
               // States above 4 end the polling, because the task returns without rescheduling
               // itself. This covers 5, 6 and the 999 left by reset.
               if (Game.this.state > 4) {
                  return;
               }

               if (Game.this.state == 4) {
                  Game.this.onWaiting();
               }

               if (Game.this.online) {
                  Game.this.setDelayLevel(Game.this.httpSender.getDelayLevel());
               }

               // The task reschedules itself every 300 ms. An exception skips this step, so after
               // an error the loop stays stopped until connectTask schedules it again.
               this.runAgain(300L);
            } catch (Throwable t) {
               Game.this.showError("unexpected_error_msg", "runTask", t);
               t.printStackTrace();
            }
         }
      };
      // Greets the server (or logs in with the stored account), then starts polling.
      this.connectTask = new ExecQueueTask() {
         public void run() {
            if (Game.this.online && !Game.this.connectDone) {
               Game.this.showKeyTimed("connecting_msg", true, false, 1);
               // The greeting starts as HELLO:host. When a stored login exists, the buffer is
               // emptied and refilled with clientId, username, password and login:now lines joined
               // by CRLF.
               StringBuffer buf = new StringBuffer();
               buf.append("HELLO:").append(Game.this.host);

               try {
                  // Opening with create set to false throws when no login was ever saved. The
                  // catch then shows the hints text, and while that text exists this task waits up
                  // to 30 seconds on it.
                  RecordStore store = RecordStore.openRecordStore("login", false);
                  Game.this.username = new String(store.getRecord(1));
                  Game.this.password = new String(store.getRecord(2));
                  // Record 3 is optional. A first byte other than zero turns music on; an empty or
                  // zero record turns it off.
                  if (store.getNumRecords() > 2) {
                     byte[] record = store.getRecord(3);
                     if (record.length > 0 && record[0] != 0) {
                        Game.this.musicOn = true;
                     } else {
                        Game.this.musicOn = false;
                     }
                  }

                  buf.delete(0, buf.length());
                  buf.append("\r\nclientId:").append(Game.this.getClientId()).append("\r\nusername:").append(Game.this.username).append("\r\npassword:").append(Game.this.password).append("\r\nlogin:now");
                  store.closeRecordStore();
               } catch (Throwable t) {
                  Game.this.showTimedText("hints_fname", 30000);
               }

               // On a failed send the state passes through 2 and settles at 4 with online cleared
               // and onDisconnected called. The hello-failed text is skipped after quiet or when
               // the sender was cancelled.
               if (!Game.this.httpSender.trySend(buf.toString())) {
                  Game.this.setState(2);
                  if (!Game.this.suppressErrors && !Game.this.httpSender.isCancelled()) {
                     Game.this.showTimedText("hello_failed_fname", 30000);
                  }

                  Game.this.opponent = null;
                  Game.this.online = false;
                  Game.this.setState(4);
                  Game.this.onDisconnected();
                  Game.this.connectDone = true;
               } else {
                  // A successful send only raises the state to 2, so a state already at 3 or 4 is
                  // kept.
                  if (Game.this.state < 2) {
                     Game.this.setState(2);
                  }

                  Game.this.online = true;
                  Game.this.connectDone = true;
               }
            }

            // Offline starts, such as the first one from begin or a local game, skip the greeting
            // and go straight to state 4.
            if (!Game.this.online && !Game.this.connectDone) {
               Game.this.setState(4);
               Game.this.onDisconnected();
               Game.this.connectDone = true;
            }

            // Each run of connectTask schedules pollTask, whichever branch ran above.
            Game.this.apQueue.schedule(0L, Game.this.pollTask);
         }
      };
      // Routes all sixteen built-in reply types to handle. A later registerHandler call for the
      // same type, for example from a subclass constructor, replaces the entry.
      this.registerHandler("score", this);
      this.registerHandler("update", this);
      this.registerHandler("promptForm", this);
      this.registerHandler("promptList", this);
      this.registerHandler("promptToggle", this);
      this.registerHandler("promptLogin", this);
      this.registerHandler("status", this);
      this.registerHandler("loginFailed", this);
      this.registerHandler("loginRefused", this);
      this.registerHandler("loginPermission", this);
      this.registerHandler("sessionId", this);
      this.registerHandler("promptGameList", this);
      this.registerHandler("playerCount", this);
      this.registerHandler("playerJoined", this);
      this.registerHandler("watching", this);
      this.registerHandler("scoreList", this);
      selectCommand = new Command(midlet.getProperty("select_cmd"), Command.OK, 1);
      loginCommand = new Command(midlet.getProperty("login_cmd"), Command.OK, 1);
      sendCommand = new Command(midlet.getProperty("send_cmd"), Command.OK, 1);
      dismissCommand = new Command(midlet.getProperty("dismiss_cmd"), Command.BACK, 1);
      onlineCommand = new Command(midlet.getProperty("online_cmd"), Command.OK, 1);
      this.setCommandListener(this);

      // The tips command is built only when hints_fname names a resource that opens. Otherwise
      // onlineTipsCommand stays null and clearCommands skips it.
      try {
         String hints = midlet.getProperty("hints_fname");
         if (hints != null) {
            InputStream in = this.getClass().getResourceAsStream("/" + hints);
            if (in != null) {
               onlineTipsCommand = new Command(midlet.getProperty("online_tips_cmd"), Command.OK, 1);
               in.close();
            }
         }
      } catch (IOException e) {
      }

      endInfo = this.createInfo();
      endInfo.setHeading(midlet.getProperty("end_msg"));
      endInfo.addCommand(dismissCommand);
      endInfo.setCommandListener(this);
      gameListInfo = this.createInfo();
      gameListInfo.setHeading(midlet.getProperty("game_list_lab"));
      gameListInfo.addCommand(exitCommand);
      gameListInfo.addCommand(selectCommand);
      gameListInfo.setCommandListener(this);
      // The username field holds at most 8 characters. The password field holds at most 15 and is
      // limited to phone-number input.
      Item[] items = new Item[2];
      items[0] = usernameField = new TextField(midlet.getProperty("username_lab"), this.username, 8, TextField.ANY);
      items[1] = passwordField = new TextField(midlet.getProperty("password_lab"), this.password, 15, TextField.PHONENUMBER);
      loginForm = new Form(midlet.getProperty("login_lab"), items);
      loginForm.addCommand(loginCommand);
      loginForm.setCommandListener(this);
      // loginIndex and registerIndex follow the order of this array, as acceptIndex and
      // refuseIndex follow permissionChoices below.
      String[] loginChoices = new String[]{midlet.getProperty("login_cmd"), midlet.getProperty("register_cmd")};
      loginIndex = 0;
      registerIndex = 1;
      loginChoiceInfo = this.createInfo();
      loginChoiceInfo.setTitleAndItems(midlet.getProperty("login_register_lab"), loginChoices);
      loginChoiceInfo.addCommand(exitCommand);
      loginChoiceInfo.addCommand(selectCommand);
      loginChoiceInfo.setCommandListener(this);
      scoresInfo = this.createInfo();
      scoresInfo.setHeading(midlet.getProperty("scores_list_lab"));
      scoresInfo.addCommand(dismissCommand);
      scoresInfo.setCommandListener(this);
      String[] permissionChoices = new String[]{midlet.getProperty("join_accept_cmd"), midlet.getProperty("join_refuse_cmd")};
      acceptIndex = 0;
      refuseIndex = 1;
      permissionInfo = this.createInfo();
      permissionInfo.setTitleAndItems(midlet.getProperty("login_permission_lab"), permissionChoices);
      permissionInfo.addCommand(selectCommand);
      permissionInfo.setCommandListener(this);
   }

   public void quiet() {
      this.suppressErrors = true;
   }

   /**
    * Clears the per-session fields and calls onReset. Only the first call also runs begin, which
    * calls reset again (now with firstRun false) and then start.
    */
   public void reset() {
      this.watching = false;
      this.permissionPending = false;
      this.connectDone = false;
      this.opponent = null;
      this.state = 999;
      this.playerCount = 0;
      this.gameName = null;
      this.scoredGame = false;
      this.onReset();
      if (this.firstRun) {
         this.firstRun = false;
         this.begin();
      }

   }

   /**
    * Each call builds a fresh GameInfo; showInfo uses one per message.
    */
   public GameInfo createInfo() {
      return new GameInfo(this.display, this, this.midlet);
   }

   /**
    * The four send helpers differ only in sender, session id and the last flag passed to post.
    * sendNoWait is the only helper that passes false.
    */
   public void sendHttps(String what) {
      this.httpsSender.post(null, what, true);
   }

   public void sendHttp(String what) {
      this.httpSender.post(null, what, true);
   }

   public void send(String sessionId, String data) {
      this.httpSender.post(sessionId, data, true);
   }

   public void sendNoWait(String sessionId, String data) {
      this.httpSender.post(sessionId, data, false);
   }

   public void setWaiting(boolean shouldPoll) {
      this.httpSender.setPollingEnabled(shouldPoll);
   }

   public void setDelayLevel(int level) {
      this.delayLevel = level;
   }

   public abstract void showMessage(String message);

   public void showHelp(String propName) {
      String text = this.loadText(propName);
      if (text != null) {
         this.showInfo(text);
      }

   }

   public void showTimedText(String propName, int milliseconds) {
      String text = this.loadText(propName);
      if (text != null) {
         this.showInfo(text, false, true, milliseconds);
      }

   }

   /**
    * Resolves a property to a resource file name and reads the file one byte at a time, turning
    * each byte into one char, so multi-byte encodings are not decoded. Returns null when the
    * property or resource is missing or a read throws.
    */
   public String loadText(String propName) {
      String fname = this.midlet.getProperty(propName);
      if (fname == null) {
         return null;
      } else {
         try {
            InputStream in = this.getClass().getResourceAsStream("/" + fname);
            if (in == null) {
               return null;
            } else {
               StringBuffer buf = new StringBuffer();

               for(int val = -1; (val = in.read()) != -1; buf.append((char)val)) {
               }

               in.close();
               return buf.toString();
            }
         } catch (IOException e) {
            return null;
         }
      }
   }

   public boolean show(Displayable nextDisplayable) {
      return this.show(nextDisplayable, true);
   }

   public boolean show(Displayable nextDisplayable, boolean checkCurrent) {
      return this.show(nextDisplayable, checkCurrent, false);
   }

   /**
    * Records the request as current even when it is not displayed, so restoreDisplay can switch to
    * it later. With force, any pending GameInfo is cleared and the screen is set at once.
    * Otherwise the screen appears only when checkCurrent is set and the display is empty or not a
    * requested-and-shown GameInfo. With checkCurrent false it never appears here and the result is
    * false.
    */
   public boolean show(Displayable nextDisplayable, boolean checkCurrent, boolean force) {
      if (this.display == null) {
         this.display = Display.getDisplay(this.midlet);
      }

      this.previous = this.current;
      this.current = nextDisplayable;
      if (force) {
         Displayable currentDisplayable = AppController.getCurrent(this.display);
         if (currentDisplayable != null && currentDisplayable instanceof GameInfo) {
            ((GameInfo)currentDisplayable).clearPending();
         }

         AppController.setCurrent(this.display, nextDisplayable);
         return true;
      } else {
         if (checkCurrent) {
            Displayable currentDisplayable = AppController.getCurrent(this.display);
            if (currentDisplayable == null) {
               AppController.setCurrent(this.display, nextDisplayable);
               return true;
            }

            if (!(currentDisplayable instanceof GameInfo) || !((GameInfo)currentDisplayable).requested || !((GameInfo)currentDisplayable).shown) {
               AppController.setCurrent(this.display, nextDisplayable);
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Returns to the recorded screen when something else covers it. When the recorded screen is
    * already showing, it steps back to previous, and failing that falls back to the canvas. For
    * example, after loginFailed calls show(loginForm, false) the display still holds the message,
    * so the first branch brings up loginForm.
    */
   public void restoreDisplay() {
      if (AppController.getCurrent(this.display) != this.current) {
         AppController.setCurrent(this.display, this.current);
      } else if (AppController.getCurrent(this.display) != this.previous && this.previous != null) {
         AppController.setCurrent(this.display, this.previous);
         this.current = this.previous;
         this.previous = null;
      } else if (AppController.getCurrent(this.display) != this) {
         AppController.setCurrent(this.display, this);
         this.current = this;
         this.previous = null;
      }

   }

   public void showUpdate(String data) {
      this.showInfo(this.midlet.getProperty("update_msg") + data);
   }

   public abstract String getClientId();

   public abstract int getMaxPlayers();

   public abstract void onReset();

   public abstract void onDisconnected();

   public abstract void onStatus(String status);

   public abstract void onPlayersAdded(int count);

   public abstract void onPlayerJoined(String name);

   public abstract void onPlayersRemoved(int count);

   public abstract void onWaiting() throws InterruptedException;

   public abstract void onShutdown();

   public abstract void onClose();

   public abstract void showProgress(boolean visible, boolean modal);

   public abstract String getLocalName();

   public abstract boolean canJoin(String name);

   public abstract boolean canChallenge();

   public abstract void onPlay();

   public abstract void onPause();

   public abstract int getMode();

   public abstract void paintBackground(Graphics g);

   public abstract void paintForeground(Graphics g);

   /**
    * Dispatches one server reply by its type. Bodies are comma-separated and read with
    * StringTokenizer, and each prompt appears only when all of its required parts arrived.
    */
   public void handle(String messageType, String messageBody, String extraData) {
      // Stored credentials, if any, pre-fill the login fields. A missing store is ignored and the
      // login-or-register choice appears anyway.
      if (messageType.equals("promptLogin")) {
         try {
            RecordStore store = RecordStore.openRecordStore("login", false);
            this.username = new String(store.getRecord(1));
            this.password = new String(store.getRecord(2));
            usernameField.setString(this.username);
            passwordField.setString(this.password);
            store.closeRecordStore();
         } catch (Exception e) {
         }

         this.show(loginChoiceInfo);
      } else {
         Vector items;
         // The body is scheme,action,title followed by type,width,name triples. For example,
         // https,signup,account,TEXT,8,user,NUM,4,pin sets formScheme https and formAction signup,
         // looks up account_lab for the title, and builds a text field of width 8 and a numeric
         // field of width 4.
         if (messageType.equals("promptForm")) {
            StringTokenizer st = new StringTokenizer(messageBody, ',');
            String title = null;
            this.fieldNames = null;
            this.formAction = null;
            this.formScheme = null;
            if (st.hasMoreTokens()) {
               this.formScheme = st.nextToken();
            }

            if (st.hasMoreTokens()) {
               this.formAction = st.nextToken();
            }

            if (st.hasMoreTokens()) {
               title = st.nextToken();
               String lookup = this.midlet.getProperty(title + "_lab");
               if (lookup != null) {
                  title = lookup;
               }
            }

            items = new Vector();

            while(st.hasMoreTokens()) {
               String type = st.nextToken();
               // A triple missing its width or its name ends parsing, and that partial field is
               // dropped.
               if (!st.hasMoreTokens()) {
                  break;
               }

               // An unparsable width falls back to 20, and unknown type names fall back to
               // unrestricted text.
               int width = 20;

               try {
                  width = Integer.parseInt(st.nextToken());
               } catch (NumberFormatException e) {
               }

               if (!st.hasMoreTokens()) {
                  break;
               }

               int constraints = TextField.ANY;
               if (type.equals("NUM")) {
                  constraints = TextField.NUMERIC;
               } else if (type.equals("PHONE")) {
                  constraints = TextField.PHONENUMBER;
               } else if (type.equals("TEXT")) {
                  constraints = TextField.ANY;
               }

               String name = st.nextToken();
               // fieldNames keeps the raw name, before the _lab lookup, at the same position as
               // its TextField, because the send command pairs them by index.
               if (this.fieldNames == null) {
                  this.fieldNames = new Vector();
               }

               this.fieldNames.addElement(name);
               String lookup = this.midlet.getProperty(name + "_lab");
               if (lookup != null) {
                  name = lookup;
               }

               items.addElement(new TextField(name, "", width, constraints));
            }

            // The form is replaced and shown only when it has a title, an action and at least one
            // field.
            if (title != null && this.formAction != null && items.size() != 0) {
               Item[] itemsArray = new Item[items.size()];

               for(int i = 0; i < itemsArray.length; ++i) {
                  itemsArray[i] = (Item)items.elementAt(i);
               }

               customForm = new Form(title, itemsArray);
               customForm.addCommand(sendCommand);
               customForm.setCommandListener(this);
               this.show(customForm);
            }
         } else {
            String[] itemsArray;
            // The body is action,title,item,... and every remaining token becomes a choice.
            // promptToggle below reads action,title,first,second and ignores extra tokens. Both
            // store listAction for the later send.
            if (messageType.equals("promptList")) {
               StringTokenizer st = new StringTokenizer(messageBody, ',');
               String title = null;
               this.listAction = null;
               if (st.hasMoreTokens()) {
                  this.listAction = st.nextToken();
               }

               if (st.hasMoreTokens()) {
                  title = st.nextToken();
               }

               items = new Vector();

               while(st.hasMoreTokens()) {
                  items.addElement(st.nextToken());
               }

               if (title != null && this.listAction != null && items.size() != 0) {
                  itemsArray = new String[items.size()];

                  for(int i = 0; i < itemsArray.length; ++i) {
                     itemsArray[i] = (String)items.elementAt(i);
                  }

                  choiceInfo = this.createInfo();
                  choiceInfo.setTitleAndItems(title, itemsArray);
                  choiceInfo.addCommand(sendCommand);
                  choiceInfo.setCommandListener(this);
                  this.show(choiceInfo);
               }
            } else if (messageType.equals("promptToggle")) {
               StringTokenizer st = new StringTokenizer(messageBody, ',');
               String title = null;
               String text1 = null;
               String text2 = null;
               this.listAction = null;
               if (st.hasMoreTokens()) {
                  this.listAction = st.nextToken();
               }

               if (st.hasMoreTokens()) {
                  title = st.nextToken();
               }

               if (st.hasMoreTokens()) {
                  text1 = st.nextToken();
               }

               if (st.hasMoreTokens()) {
                  text2 = st.nextToken();
               }

               if (title != null && this.listAction != null && text1 != null && text2 != null) {
                  itemsArray = new String[]{text1, text2};
                  choiceInfo = this.createInfo();
                  choiceInfo.setTitleAndItems(title, itemsArray);
                  choiceInfo.addCommand(sendCommand);
                  choiceInfo.setCommandListener(this);
                  this.show(choiceInfo);
               }
            } else {
               // Status text is forced on screen, and the call blocks until about two seconds have
               // passed or the message is hidden.
               if (messageType.equals("status")) {
                  this.showInfo(messageBody, false, true, 2000);
               } else if (messageType.equals("loginFailed")) {
                  // Deleting the stored credentials makes the next connectTask send a plain HELLO.
                  // The login form is only recorded as current here and appears when the display
                  // is restored.
                  this.gameName = null;

                  try {
                     RecordStore.deleteRecordStore("login");
                  } catch (Throwable t) {
                  }

                  this.showInfo(this.midlet.getProperty("login_failed_msg") + ": " + messageBody);
                  this.show(loginForm, false);
               } else if (messageType.equals("loginRefused")) {
                  // Shows the refusal and asks for the full game list again.
                  this.gameName = null;
                  this.showKeyInfo("sending_msg", true);
                  this.showInfo(messageBody);
                  this.sendHttp("gameList:*");
               } else if (messageType.equals("loginPermission")) {
                  // The body becomes the subtitle and is echoed back in the loginGranted or
                  // loginRefused answer. permissionPending keeps the scores screen from replacing
                  // this forced menu.
                  scoresInfo.clearPending();
                  this.permissionPending = true;
                  permissionInfo.setSubtitle(messageBody);
                  this.show(permissionInfo, true, true);
               } else if (messageType.equals("sessionId")) {
                  // Only the first session id is kept while opponent is null. It is posted with no
                  // data and the false flag, then passed to onStatus.
                  if (this.opponent == null) {
                     scoresInfo.clearPending();
                     this.opponent = messageBody;
                     this.httpSender.post(this.opponent, null, false);
                     this.onStatus(this.opponent);
                  }
               } else if (messageType.equals("promptGameList")) {
                  // The body is a comma-separated list of game names, and blank names are skipped.
                  // Each name becomes a watch or challenge entry depending on watching, and fixed
                  // entries follow whose positions go into the static indices.
                  Vector gameChoices = new Vector();
                  StringTokenizer st = new StringTokenizer(messageBody, ',');
                  Random random = new Random(System.currentTimeMillis());
                  boolean noGamesToWatch = false;
                  boolean noGamesToJoin = false;
                  if (!st.hasMoreTokens()) {
                     if (this.watching) {
                        noGamesToWatch = true;
                     } else if (this.canChallenge() && (random.nextInt() & 3) == 1) {
                        // (random.nextInt() & 3) == 1 holds for one of the four values of the low
                        // two bits. So, when canChallenge allows it, an empty list offers a
                        // challenge against getLocalName about one time in four.
                        gameChoices.addElement(this.midlet.getProperty("challenge_cmd") + " " + this.getLocalName());
                     } else {
                        this.showKeyTimed("no_games_to_join_lab", false, false, 1000);
                        noGamesToJoin = true;
                     }
                  }

                  while(st.hasMoreTokens()) {
                     String choiceName = st.nextToken();
                     if (choiceName.trim().length() > 0) {
                        if (this.watching) {
                           gameChoices.addElement(this.midlet.getProperty("watch_cmd") + " " + choiceName);
                        } else {
                           gameChoices.addElement(this.midlet.getProperty("challenge_cmd") + " " + choiceName);
                        }
                     }
                  }

                  // The more-games entry depends on how many items gameListInfo held before this
                  // update, since setItems runs later.
                  if (gameListInfo.getItemCount() > 26) {
                     moreGamesIndex = gameChoices.size();
                     gameChoices.addElement(this.midlet.getProperty("more_games_cmd"));
                  } else {
                     moreGamesIndex = -1;
                  }

                  // For the body ann,bob while not watching, the list is challenge ann, challenge
                  // bob, new game, watch, refresh. That gives newGameIndex 2, watchIndex 3,
                  // refreshIndex 4 and joinIndex -1. While watching, only a join entry follows the
                  // games.
                  if (this.watching) {
                     newGameIndex = -1;
                     watchIndex = -1;
                     joinIndex = gameChoices.size();
                     gameChoices.addElement(this.midlet.getProperty("join_game_cmd"));
                  } else {
                     newGameIndex = gameChoices.size();
                     gameChoices.addElement(this.midlet.getProperty(noGamesToJoin ? "new_game_cmd" : "new_game2_cmd"));
                     watchIndex = gameChoices.size();
                     gameChoices.addElement(this.midlet.getProperty("watch_game_cmd"));
                     refreshIndex = gameChoices.size();
                     gameChoices.addElement(this.midlet.getProperty("refresh_game_list_cmd"));
                     joinIndex = -1;
                  }

                  String[] choices = new String[gameChoices.size()];

                  for(int i = 0; i < choices.length; ++i) {
                     choices[i] = (String)gameChoices.elementAt(i);
                  }

                  // An empty watch list is never shown. watching is turned off and the full game
                  // list is requested instead.
                  if (this.watching && noGamesToWatch) {
                     this.watching = false;
                     this.showKeyInfo("sending_msg", true);
                     this.showKeyTimed("no_games_to_watch_lab", false, true, 1);
                     this.sendHttp("gameList:*");
                     return;
                  }

                  gameListInfo.setItems(choices);
                  this.show(gameListInfo);
               } else if (messageType.equals("watching")) {
                  this.watching = true;
               } else if (messageType.equals("playerJoined")) {
                  this.onPlayerJoined(messageBody);
               } else if (messageType.equals("playerCount")) {
                  // Counts are compared under stateLock, and a non-numeric body is ignored. A rise
                  // calls onPlayersAdded before storing the count, and reaching getMaxPlayers
                  // moves to state 4 and calls onDisconnected. A drop stores the count before
                  // onPlayersRemoved; an equal count does nothing.
                  synchronized(this.stateLock) {
                     int count;
                     try {
                        count = Integer.parseInt(messageBody);
                     } catch (NumberFormatException e) {
                        return;
                     }

                     if (count > this.playerCount) {
                        this.onPlayersAdded(count);
                        this.playerCount = count;
                        if (count == this.getMaxPlayers()) {
                           scoresInfo.clearPending();
                           this.setState(4);
                           this.onDisconnected();
                        }
                     } else if (count < this.playerCount) {
                        this.playerCount = count;
                        this.onPlayersRemoved(count);
                     }
                  }
               } else if (messageType.equals("update")) {
                  this.showUpdate(messageBody);
               } else if (messageType.equals("score")) {
                  StringBuffer buf = new StringBuffer();
                  buf.append(this.midlet.getProperty("winning_score_msg")).append(": ").append(messageBody);
                  this.showInfo(buf.toString());
               } else if (messageType.equals("scoreList")) {
                  // The body is name,score pairs. The first pair is the player's own and only its
                  // score is shown; the rest form the top list. For example, me,120,ann,300 gives
                  // the your-score line with 120, the top-scores heading, then ann: 300. The catch
                  // keeps whatever text was built when a score token is missing.
                  StringBuffer buf = new StringBuffer();
                  StringTokenizer st = new StringTokenizer(messageBody, ',');

                  try {
                     String name;
                     String score;
                     if (st.hasMoreTokens()) {
                        name = st.nextToken();
                        score = st.nextToken();
                        buf.append(this.midlet.getProperty("your_score_msg")).append(' ').append(score).append('\n');
                     }

                     buf.append(this.midlet.getProperty("top_scores_msg")).append('\n');

                     while(st.hasMoreTokens()) {
                        name = st.nextToken();
                        score = st.nextToken();
                        buf.append(name).append(": ").append(score).append('\n');
                     }
                  } catch (NoSuchElementException e) {
                  }

                  scoresInfo.setBody(buf.toString());
                  // The scores screen is held back while a join-permission answer is pending.
                  synchronized(this.stateLock) {
                     if (!this.permissionPending) {
                        this.show(scoresInfo);
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * Downloads path/fileName from the configured host and port with a plain GET and returns
    * exactly the bytes read. A known length sizes the buffer; otherwise it starts at 10240 bytes.
    * onClose runs in every case before the stream and connection close, and close errors are
    * ignored.
    */
   public byte[] fetchBytes(String fileName) throws IOException {
      HttpConnection http = null;
      InputStream imgIs = null;

      try {
         StringBuffer buf = new StringBuffer();
         buf.append("http://").append(this.host).append(':').append(this.port).append('/').append(this.path).append('/').append(fileName);
         this.showProgress(true, false);
         http = (HttpConnection)Connector.open(buf.toString());
         http.setRequestMethod("GET");
         imgIs = http.openInputStream();
         int len = (int)http.getLength();

         byte[] reply;
         if (len != -1) {
            reply = new byte[len];
         } else {
            reply = new byte[10240];
         }

         int count = 0;

         int read;
         while((read = imgIs.read(reply, count, reply.length - count)) != -1) {
            count += read;
            // With a known length the loop stops once that many bytes have arrived, without
            // waiting for the end of the stream.
            if (len == count) {
               break;
            }

            // Grow the buffer when less than 1 KB of room is left.
            if (reply.length - count < 1024) {
               // For example, with no length, after 9300 bytes only 940 bytes remain free, so the
               // buffer grows from 10240 to 15360.
               byte[] tmp = new byte[reply.length + 5120];
               System.arraycopy(reply, 0, tmp, 0, count);
               reply = tmp;
            }
         }

         // Trimming makes the array length equal the byte count, whether the buffer grew or the
         // stream ended early.
         if (count != reply.length) {
            byte[] tmp = new byte[count];
            System.arraycopy(reply, 0, tmp, 0, count);
            reply = tmp;
         }

         return reply;
      } finally {
         this.onClose();
         if (imgIs != null) {
            try {
               imgIs.close();
            } catch (Throwable t) {
            }

            imgIs = null;
         }

         if (http != null) {
            try {
               http.close();
            } catch (Throwable t) {
            }

            http = null;
         }

      }

   }

   /**
    * The message is the property text, a space and data, plus the throwable's text when one is
    * given.
    */
   public void showError(String prop, String data, Throwable t) {
      StringBuffer buf = new StringBuffer();
      buf.append(this.midlet.getProperty(prop)).append(" ").append(t == null?data:data + " " + t.toString());
      this.showInfo(buf.toString());
   }

   public void showKey(String prop) {
      this.showInfo(this.midlet.getProperty(prop));
   }

   public void showInfo(String bodyText) {
      this.showInfo(bodyText, false, false, 0);
   }

   /**
    * Each call shows a new GameInfo with either exit or dismiss. A timed message is put on screen
    * even when show declines it, and the caller then waits, checking every 250 ms. Both waits
    * count from the same start: with 2000 ms and the info appearing after 500 ms, the call returns
    * about 1500 ms later, or earlier if the info is hidden or inactive. With 1 ms it only waits,
    * up to 5 seconds, for the info to appear.
    */
   public void showInfo(String bodyText, boolean showExit, boolean force, int milliseconds) {
      GameInfo info = this.createInfo();
      if (showExit) {
         info.addCommand(exitCommand);
      } else {
         info.addCommand(dismissCommand);
      }

      info.setCommandListener(this);
      info.setBody(bodyText);
      if (force) {
         info.show();
      } else if (!this.show(info, true) && milliseconds != 0) {
         AppController.setCurrent(this.display, info);
      }

      if (milliseconds != 0) {
         long now = System.currentTimeMillis();

         try {
            // Wait up to 5 seconds for the info to appear, then keep it for the given time.
            while((int)(System.currentTimeMillis() - now) < 5000) {
               Thread.sleep(250L);
               if (info.isShown()) {
                  break;
               }
            }

            while((int)(System.currentTimeMillis() - now) < milliseconds) {
               Thread.sleep(250L);
               if (!info.isShown() || !info.isActive()) {
                  return;
               }
            }
         } catch (InterruptedException e) {
         }
      }

   }

   public void showKeyInfo(String prop, boolean showExit) {
      this.showInfo(this.midlet.getProperty(prop), showExit, false, 0);
   }

   public void showKeyTimed(String prop, boolean showExit, boolean force, int milliseconds) {
      this.showInfo(this.midlet.getProperty(prop), showExit, force, milliseconds);
   }

   /**
    * Sets the state and wakes every thread waiting on stateLock. The monitor is reentrant, so
    * suspend can call this while holding it.
    */
   public final void setState(int state) {
      synchronized(this.stateLock) {
         this.state = state;
         this.stateLock.notifyAll();
      }
   }

   /**
    * Both senders run on ioQueue with the same timeout, host, port, path and handler table, and
    * both receive this game twice. They differ only in the scheme.
    */
   private final void initQueues() {
      this.ioQueue = new ExecQueue("ioQueue");
      this.apQueue = new ExecQueue("apQueue");
      this.queue = new ExecQueue("userQueue");
      this.httpSender = new SendTask(this.ioQueue, this.timeoutMillis, this, "http", this.host, this.port, this.path, this.handlers, this);
      this.httpsSender = new SendTask(this.ioQueue, this.timeoutMillis, this, "https", this.host, this.port, this.path, this.handlers, this);
   }

   /**
    * Cancels both senders only while online, then stops all three queues. It then suspends, which
    * calls onPause if the game was still active, and calls onShutdown.
    */
   private final void shutdown() {
      if (this.online) {
         this.httpSender.cancelPending();
         this.httpSender.setCancelled(true);
         this.httpsSender.cancelPending();
         this.httpsSender.setCancelled(true);
         this.opponent = null;
         this.online = false;
      }

      this.queue.stop();
      this.apQueue.stop();
      this.ioQueue.stop();
      this.suspend();
      this.onShutdown();
   }

   /**
    * After shutdown the state becomes 6 and exiting is cleared before AppController.destroy.
    */
   public final void terminate() {
      this.shutdown();
      this.setState(6);
      this.exiting = false;
      AppController.destroy();
   }

   /**
    * From a suspended state, including the 999 left by reset, the state drops to 1 and the
    * greeting is re-armed. httpSender and both tasks are then un-cancelled and connectTask is
    * queued on ioQueue.
    */
   public final void start() {
      if (this.isSuspended()) {
         this.setState(1);
         this.connectDone = false;
      }

      this.httpSender.setCancelled(false);
      this.connectTask.setCancelled(false);
      this.pollTask.setCancelled(false);
      this.ioQueue.schedule(0L, this.connectTask);
   }

   /**
    * Only an active game is suspended. State 5 cancels both tasks, so pollTask stops at its next
    * run, and the state guard keeps onPause from being called again.
    */
   public final void suspend() {
      synchronized(this.stateLock) {
         if (this.state < 5) {
            this.setState(5);
            this.connectTask.setCancelled(true);
            this.pollTask.setCancelled(true);
            this.onPause();
         }

      }
   }

   /**
    * Pause and resume act on all three queues together.
    */
   public final void pauseQueues() {
      this.ioQueue.pause();
      this.apQueue.pause();
      this.queue.pause();
   }

   public final void resumeQueues() {
      this.ioQueue.resume();
      this.apQueue.resume();
      this.queue.resume();
   }

   public final boolean isSuspended() {
      return this.state >= 5;
   }

   public final boolean isActive() {
      return this.state <= 4;
   }

   /**
    * Runs only from the first reset. It shows the canvas, pauses, then resets again with online
    * false, so the first start takes the offline branch of connectTask and reaches state 4 without
    * contacting the server.
    */
   public void begin() {
      this.show(this);
      this.onPause();
      this.online = false;
      this.reset();
      this.start();
   }

   /**
    * Used by the online command. It removes the online and tips commands, then resets and starts
    * with online true so that connectTask greets the server.
    */
   private void restart() {
      this.clearCommands();
      this.online = true;
      this.reset();
      this.start();
   }

   public void clearCommands() {
      if (onlineTipsCommand != null) {
         this.removeCommand(onlineTipsCommand);
      }

      this.removeCommand(onlineCommand);
   }

   /**
    * Sends action:selectedText. The sending message is shown first, so with no selection (an index
    * below 0) it stays on screen while nothing is sent.
    */
   private void sendSelection(GameInfo info, String action) {
      this.showKeyInfo("sending_msg", true);
      int index = info.getSelectedIndex();
      StringBuffer buf = new StringBuffer();
      buf.append(action).append(':');
      if (index >= 0) {
         buf.append(info.getSelectedText());
         this.sendHttp(buf.toString());
      }

   }

   /**
    * exiting blocks repeat calls until terminate clears it. At state 1 the game terminates at
    * once. An active game cancels pending sends, stops the user and poll queues, waits 300 ms,
    * calls onClose and makes a final exchange before terminating. A suspended game terminates
    * unless it is already at 6.
    */
   public void exit() {
      if (!this.exiting) {
         this.exiting = true;
         this.onPause();
         if (this.state == 1) {
            this.terminate();
         } else if (this.isActive()) {
            this.httpSender.cancelPending();
            this.httpsSender.cancelPending();
            this.httpsSender.setCancelled(true);
            this.ioQueue.requestRecheck();
            this.queue.stop();
            this.apQueue.stop();

            try {
               Thread.sleep(300L);
            } catch (InterruptedException e) {
            }

            this.onClose();

            try {
               // A local scored game reports a lose score with the credentials; otherwise an
               // online session with a session id logs out. Any failure is ignored so that
               // termination still happens.
               if (this.online && this.opponent != null || this.scoredGame) {
                  if (this.scoredGame) {
                     this.httpSender.exchange("username:" + this.username + "\r\npassword:" + this.password + "\r\nonePlayerScore:lose", false);
                  } else if (this.online && this.opponent != null) {
                     this.httpSender.exchange("sessionId:" + this.opponent + "\r\nlogout:now", false);
                  }
               }
            } catch (Throwable t) {
            }

            this.terminate();
         } else if (this.state != 6) {
            this.terminate();
         }
      }
   }

   /**
    * Defers each command to the user queue as a CommandActionTask rather than handling it inside
    * the callback.
    */
   public final void commandAction(Command command, Displayable displayable) {
      this.queue.schedule(0L, new CommandActionTask(command, displayable, this));
   }

   /**
    * Matches both the command and the screen it came from. A select means different things on the
    * game list, login choice, choice and permission menus, which are told apart by the static
    * screen fields.
    */
   public void handleCommand(Command command, Displayable displayable) {
      if (command == onlineCommand) {
         this.onPause();
         this.restart();
      } else if (command == onlineTipsCommand) {
         this.showHelp("hints_fname");
      } else if ((command == List.SELECT_COMMAND || command == selectCommand) && displayable == gameListInfo) {
         this.handleGameListSelection();
      } else if ((command == List.SELECT_COMMAND || command == selectCommand) && displayable == loginChoiceInfo) {
         int index = loginChoiceInfo.getSelectedIndex();
         if (index == loginIndex) {
            this.show(loginForm);
         } else if (index == registerIndex) {
            this.showKeyInfo("sending_msg", true);
            this.sendHttp("register:now");
         }
      } else if (command == List.SELECT_COMMAND && displayable == choiceInfo && this.listAction != null) {
         // Choice menus send both on the list's own select and on sendCommand, and both use the
         // action stored by promptList or promptToggle.
         this.sendSelection(choiceInfo, this.listAction);
      } else if (command == exitCommand) {
         if (this.exiting) {
            this.showKeyInfo("already_exiting_msg", true);
         } else {
            this.exit();
         }
      } else if (command == sendCommand) {
         // Builds action:name,value pairs from the form; for example, fields user=ann and pin=42
         // give signup:user,ann,pin,42. The message goes over https only when promptForm gave that
         // scheme.
         if (displayable == customForm) {
            this.showKeyInfo("sending_msg", true);
            StringBuffer buf = new StringBuffer();
            buf.append(this.formAction).append(':');
            Form form = (Form)displayable;

            for(int i = 0; i < form.size(); ++i) {
               try {
                  TextField field = (TextField)form.get(i);
                  String name = (String)this.fieldNames.elementAt(i);
                  String value = field.getString();
                  if (i != 0) {
                     buf.append(',');
                  }

                  buf.append(name).append(',').append(value);
               } catch (NoSuchElementException e) {
               }
            }

            if (this.formScheme.equals("https")) {
               this.sendHttps(buf.toString());
            } else {
               this.sendHttp(buf.toString());
            }
         } else if (displayable == choiceInfo) {
            this.sendSelection(choiceInfo, this.listAction);
         }
      } else if (command == loginCommand) {
         // Sends the typed credentials, then saves them as records 1 and 2 of the login store,
         // creating the store if needed, so the next connectTask logs in with them. A write error
         // shows error_writing_auth; if the store never opened, the close in the catch fails and
         // its own catch absorbs that.
         this.username = usernameField.getString();
         this.password = passwordField.getString();
         this.showKeyInfo("logging_in_msg", true);
         this.sendHttp("username:" + this.username + "\r\npassword:" + this.password + "\r\nlogin:now");

         RecordStore store = null;
         try {
            store = RecordStore.openRecordStore("login", true);
            if (store.getNumRecords() == 0) {
               byte[] data = this.username.getBytes();
               store.addRecord(data, 0, data.length);
               data = this.password.getBytes();
               store.addRecord(data, 0, data.length);
            } else {
               byte[] data = this.username.getBytes();
               store.setRecord(1, data, 0, data.length);
               data = this.password.getBytes();
               store.setRecord(2, data, 0, data.length);
            }

            store.closeRecordStore();
         } catch (Exception e) {
            try {
               store.closeRecordStore();
            } catch (Exception notOpen) {
            }
            this.showKey("error_writing_auth");
         }
      } else {
         // Accept and refuse answers go to the session in opponent with the asker's subtitle, and
         // both clear permissionPending.
         if ((command == List.SELECT_COMMAND || command == selectCommand) && displayable == permissionInfo) {
            int index = permissionInfo.getSelectedIndex();
            if (index == acceptIndex) {
               this.showKeyInfo("accepting_opponent", true);
               this.send(this.opponent, "loginGranted:" + permissionInfo.getSubtitle());
               this.permissionPending = false;
               return;
            }

            if (index == refuseIndex) {
               this.showKeyInfo("waiting_for_a_player_msg", true);
               this.send(this.opponent, "loginRefused:" + permissionInfo.getSubtitle());
               this.permissionPending = false;
               return;
            }
         }

         // Any other dismiss on a GameInfo simply dismisses that screen.
         if (command == dismissCommand && displayable instanceof GameInfo) {
            ((GameInfo)displayable).dismiss();
         }
      }

   }

   /**
    * The fixed entries are matched first by their stored indices. Any other entry is a game name
    * carrying the watch or challenge prefix that promptGameList added.
    */
   private void handleGameListSelection() {
      int index = gameListInfo.getSelectedIndex();
      if (index == moreGamesIndex) {
         this.showKeyInfo("sending_msg", true);
         if (this.watching) {
            this.sendHttp("watchList:menu");
         } else {
            this.sendHttp("gameList:menu");
         }
      } else if (index == newGameIndex) {
         this.watching = false;
         // A new game is named after the username. The login asks for the top 20 scores, the state
         // moves to 3 and the waiting message is shown.
         this.gameName = this.username;
         this.sendHttp("username:" + this.username + "\r\npassword:" + this.password + "\r\ngamename:" + this.gameName + "\r\nlogin:now\r\nlistScores:20");
         this.setState(3);
         this.showKeyInfo("waiting_for_a_player_msg", true);
      } else if (index == watchIndex) {
         this.showKeyInfo("sending_msg", true);
         this.watching = true;
         this.sendHttp("watchList:*");
      } else {
         if (index == refreshIndex || index == joinIndex) {
            this.showKeyInfo("sending_msg", true);
            this.watching = false;
            this.sendHttp("gameList:*");
            return;
         }

         this.gameName = gameListInfo.getSelectedText();
         String watchCmd = this.midlet.getProperty("watch_cmd");
         String chalCmd = this.midlet.getProperty("challenge_cmd");
         // The prefix is removed with its length plus one for the space that promptGameList added;
         // with a watch_cmd of Watch, the entry Watch ann gives ann.
         if (this.gameName.startsWith(watchCmd)) {
            this.gameName = this.gameName.substring(watchCmd.length() + 1);
            this.watching = true;
         } else if (this.gameName.startsWith(chalCmd)) {
            this.gameName = this.gameName.substring(chalCmd.length() + 1);
            this.watching = false;
         }

         // A trailing "..." asks the server for the next page of the list.
         if (this.gameName.endsWith("...")) {
            this.showKeyInfo("sending_msg", true);
            if (this.watching) {
               this.sendHttp("watchList:" + this.gameName.substring(0, this.gameName.length() - "...".length()));
            } else {
               this.sendHttp("gameList:" + this.gameName.substring(0, this.gameName.length() - "...".length()));
            }
         } else {
            this.showKeyInfo("logging_in_msg", true);
            if (this.watching) {
               this.sendHttp("username:" + this.username + "\r\npassword:" + this.password + "\r\nwatchName:" + this.gameName + "\r\nlogin:now");
            } else if (this.canChallenge() && this.canJoin(this.gameName)) {
               // Plays locally; reset() clears gameName, so keep a copy.
               String joinName = this.gameName;
               // A game the subclass can join locally starts offline. scoredGame is set after
               // reset because reset clears it, start takes the offline connect path, and
               // onPlayerJoined receives the saved name.
               this.online = false;
               this.clearCommands();
               this.reset();
               this.onPlay();
               this.scoredGame = true;
               this.start();
               this.httpSender.cancelPending();
               this.onPlayerJoined(joinName);
            } else {
               // Otherwise the game is joined on the server with the same request that a new game
               // sends.
               this.sendHttp("username:" + this.username + "\r\npassword:" + this.password + "\r\ngamename:" + this.gameName + "\r\nlogin:now\r\nlistScores:20");
               this.setState(3);
            }
         }
      }

   }

   /**
    * put replaces any handler already registered for the type, in the table that both senders were
    * given.
    */
   public void registerHandler(String messageType, ReplyMessageHandler handler) {
      this.handlers.put(messageType, handler);
   }
}
