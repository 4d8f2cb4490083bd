package com.obretor.gameserver;

import app.display.AppController;

import com.obretor.util.StringTokenizer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/**
 * A canvas page showing a title and either a body text or a list of selectable items.
 */
public class GameInfo extends Canvas {

    private GameMIDlet midlet;
    private String title;
    private String body;
    private Game game;
    private Display display;

    private int titleBaseline;
    private int titleLineHeight;
    private int titleSpaceWidth;

    private int bodyBaseline;
    private int bodyLineHeight;
    private int bodySpaceWidth;

    private String [] items = null;
    private int firstIndex = 0;
    private int selected = 0;

    private int scrollY = 0;
    private int selectionTop = 0;
    private int selectionBottom = 0;
    private CommandListener commandListener = null;

    // Current position on screen
    private int cursorX = 0;
    private int cursorY = 0;
    // Bottom of content
    private int contentEnd = 0;
    // Width at which string is too long to be in one line
    private int wrapWidth = 0;
    // Top of visible space
    private int viewTop = 0;
    // Bottom of visible space
    private int viewBottom = 0;

    public boolean shown = false;
    public boolean requested = false;
    public GameInfo next = null;

    /**
     * Space, tab and newline split words; newlines are counted again from the returned delimiters
     * to move down a line.
     */
    private static final char [] separators = new char [] {
        '\n', '\t', ' '};

    /**
     * Creates a new <code>GameInfo</code> object.
     * @param d display on which this page is shown.
     * @param g parent game class which is notified for changes.
     * @param midlet the game MIDlet.
     */
    public GameInfo(Display d, Game g, GameMIDlet midlet) {
        display = d;
        game = g;
        this.midlet = midlet;

        bodyBaseline = GameMIDlet.plainFont.getBaselinePosition();
        bodyLineHeight = GameMIDlet.plainFont.getHeight() + 2;
        bodySpaceWidth = GameMIDlet.plainFont.charWidth(' ');

        titleBaseline = GameMIDlet.boldFont.getBaselinePosition();
        titleLineHeight = GameMIDlet.boldFont.getHeight() + 2;
        titleSpaceWidth = GameMIDlet.boldFont.charWidth(' ');
    }

    /**
     * Set the title for this page of GameInfo. Page is cleared and
     * its body needs to be re-set.
     * @param title new title for the page.
     */
    public void setHeading(String title) {
        this.title = title;
        body = null;
        items = null;
        // Clears the subtitle too, so setSubtitle must follow setTitle.
        this.subtitle = null;
    }

    /**
     * Set the title and items for this page of GameInfo. 
     * @param title title for the page.
     * @param items items for the page.
     */
    public void setTitleAndItems(String title, String [] items) {
        this.title = title;
        this.subtitle = null;
        setItems(items);
    }

    /**
     * Asks for this page to be shown. If current page is also a shown and requested
     * <code>GameInfo</code> instance, it is remembered as next page. This page is then set
     * as current page of the <code>Display</code>.
     */
    public void show() {
        requested = true;
        Displayable current = AppController.getCurrent(display);
        // Already current: only requested is updated and the pending chain is kept.
        if (current == this) {
            return;
        }
        next = null;
        if (current != null && current instanceof GameInfo) {
            GameInfo cur = (GameInfo) current;
            // A page that is both requested and shown is pushed as next, so dismiss can return to
            // it.
            if (cur.requested && cur.shown) {
                next = cur;
                AppController.setCurrent(display, this);
                return;
            } else {
                AppController.setCurrent(display, this);
                return;
            }
        } else {
            AppController.setCurrent(display, this);
        }
    }

    /**
     * Used to paint itself and its item list.
     */
    public void paint(Graphics g) {
        boolean repaint = false;
        g.setColor(0x13176f);
        g.fillRect(0, 0, getWidth(), getHeight());

        int px = 0;
        if (GameMIDlet.infoImage != null) {
            px = (getWidth() - GameMIDlet.infoImage.getWidth()) / 2;
        }

        int bottomHeight = game.getMode();
        this.cursorX = 0;
        this.viewTop = titleBaseline;
        // Everything is placed relative to scrollY; lines outside viewTop to viewBottom are
        // measured but not drawn.
        this.cursorY = GameMIDlet.infoTitleTopMargin + viewTop - scrollY;
        this.wrapWidth = getWidth() - GameMIDlet.infoTitleLeftMargin - GameMIDlet.infoTitleRightMargin;
        this.viewBottom = getHeight() - GameMIDlet.infoMargin - bottomHeight;
        int len;

        g.setColor(0xffffff);

        if (title != null) {
            g.setFont(GameMIDlet.boldFont);
            StringTokenizer titleTokens = new StringTokenizer(this.subtitle == null ? title : title + " " + this.subtitle, separators);
            while (titleTokens.hasMoreTokens()) {
                String token = titleTokens.nextToken();
                len = GameMIDlet.boldFont.stringWidth(token);
                // A word wraps only when it is not first on its line, so a single overlong title
                // word overflows.
                if (cursorX != 0 && cursorX + len > wrapWidth) {
                    cursorX = 0;
                    cursorY += titleLineHeight;
                }
                if (cursorY + titleLineHeight > viewTop && cursorY - titleLineHeight < viewBottom) {
                    g.drawString(token, GameMIDlet.infoTitleLeftMargin + cursorX, cursorY, Graphics.LEFT|Graphics.BASELINE);
                }
                cursorX += len + titleSpaceWidth;
            }
            cursorX = 0;
            cursorY += titleLineHeight;
        }

        // The body never starts above the top margin, even for a short title or none.
        if (cursorY < viewTop + GameMIDlet.infoTopMargin - this.scrollY) {
            cursorY = viewTop + GameMIDlet.infoTopMargin - this.scrollY;
        }
        wrapWidth = getWidth() - GameMIDlet.infoMargin * 2;

        int nlEncountered = 0;
        boolean selectionShown = false;
        boolean deselectionShown = false;

        if (this.body != null) {
            g.setFont(GameMIDlet.plainFont);
            StringTokenizer bodyTokens = new StringTokenizer(this.body, separators);
            // Stops once past the visible bottom; contentEnd then shows only that there is more,
            // not the full height.
            while (bodyTokens.hasMoreTokens() && cursorY - bodyLineHeight <= viewBottom) {
                if (this.items != null) {
                    // Item N begins after N newlines, as setItems ends each item with one.
                    if (nlEncountered == this.selected && !selectionShown) {
                        selectionShown = true;
                        // Selection box edges are derived from the body baseline, going 8/7 of a
                        // baseline above the first line of the item.
                        this.selectionTop = cursorY - 8 * bodyBaseline / 7;
                    } else if (nlEncountered == this.selected + 1 && !deselectionShown) {
                        deselectionShown = true;
                        this.selectionBottom = cursorY - bodyLineHeight + bodyBaseline / 7;
                        if (selectionBottom >= viewTop && selectionTop <= viewBottom) {
                            g.setColor(GameMIDlet.colorNone);
                            g.drawRect(GameMIDlet.infoMargin - 2 , selectionTop - 1, wrapWidth + 4, selectionBottom - selectionTop + 3);
                            g.setColor(GameMIDlet.colorDark);
                        }
                    }
                }
                String token = bodyTokens.nextToken();
                len = GameMIDlet.plainFont.stringWidth(token);
                if (cursorX != 0 && cursorX + len > wrapWidth) {
                    cursorX = 0;
                    cursorY += bodyLineHeight;
                }
                // A word wider than the line is split at the last prefix that still fits; each
                // piece goes on its own line.
                while (cursorX + len > wrapWidth) {
                    // break the word
                    boolean broken = false;
                    // Prefixes start at two characters, so at least one character is placed on
                    // each line.
                    for (int j = 2; j < token.length(); j++) {
                        String cs = token.substring(0, j);
                        if (GameMIDlet.plainFont.stringWidth(cs) + cursorX > wrapWidth) {
                            String s = token.substring(0, j - 1);
                            if (cursorY + bodyLineHeight > viewTop && cursorY - bodyLineHeight < viewBottom) {
                                g.drawString(s, GameMIDlet.infoMargin + cursorX, cursorY, Graphics.LEFT|Graphics.BASELINE);
                            }
                            token = token.substring(j - 1);
                            len = GameMIDlet.plainFont.stringWidth(token);
                            cursorX = 0;
                            cursorY += bodyLineHeight;
                            broken = true;
                            break;
                        }
                    }
                    // Stops when no prefix overflows, avoiding an endless loop on a single wide
                    // character.
                    if (!broken || token.length() == 0) {
                        break;
                    }
                }
                if (cursorY + bodyLineHeight > viewTop && cursorY - bodyLineHeight < viewBottom && token.length() != 0) {
                    g.drawString(token, GameMIDlet.infoMargin + cursorX, cursorY, Graphics.LEFT|Graphics.BASELINE);
                }
                // The cursor moves by the width of the last piece, so a split word continues after
                // its remainder.
                cursorX += len + bodySpaceWidth;
                String delimiters = bodyTokens.getSeparator();
                int dpos = 0;
                while (dpos < delimiters.length()) {
                    dpos = delimiters.indexOf('\n', dpos);
                    if (dpos == -1) {
                        break;
                    } else {
                        dpos++;
                        cursorX = 0;
                        cursorY += bodyLineHeight;
                        nlEncountered++;
                    }
                }
            }
            
            // The last item's box is closed after the loop, since no token follows its final
            // newline.
            if (this.items != null) {
                if (nlEncountered == this.selected + 1 && !deselectionShown) {
                    deselectionShown = true;
                    this.selectionBottom = cursorY - bodyLineHeight + bodyBaseline / 7;
                    if (selectionBottom >= viewTop && selectionTop <= viewBottom) {
                        g.setColor(GameMIDlet.colorNone);
                        g.drawRect(GameMIDlet.infoMargin - 2 , selectionTop - 1, wrapWidth + 4, selectionBottom - selectionTop + 3);
                    }
                }
            }
        }

        // Scrolls when the selection leaves the view and repaints once more; repeats each paint
        // until the box is visible.
        if (!repaint && this.items != null) {
            if (this.selectionBottom > viewBottom) {
                if (this.selected < this.items.length - 1) {
                    // Scrolls two lines while items remain below the selection, one line for the
                    // last item.
                    this.scrollY += bodyLineHeight * 2;
                } else {
                    this.scrollY += bodyLineHeight;
                }
                repaint = true;
            } else if (this.selectionTop < viewTop) {
                if (this.scrollY > 0) {
                    this.scrollY -= bodyLineHeight * 2;
                    if (this.scrollY < 0) {
                        this.scrollY = 0;
                    }
                    repaint = true;
                }
            }
        }

        contentEnd = cursorY;
        if (scrollY > 0) {
            game.paintBackground(g);
        }
        if (contentEnd > viewBottom) {
            game.paintForeground(g);
        }
        if (repaint) {
            this.repaint();
        }
    }

    /**
     * Used to handle keyPressed events and behave accordingly. <br/>
     * Directional keys scroll the screen or move selection between items 
     * if items are set. <br/>
     * Fire key fires the command on selected item.
     * @param keyCode code of the pressed key.
     */
    public void keyPressed(int keyCode) {
        boolean fireCommand = false;
        switch (getGameAction(keyCode)) {
        case Canvas.DOWN:
            if (this.items == null) {
                if (contentEnd > viewBottom) {
                    this.scrollY += bodyLineHeight * 3;
                }
            } else {
                // Selection moves within items only, between firstIndex and firstIndex + length -
                // 1.
                if (selected - firstIndex < this.items.length - 1) {
                    selected++;
                }
            }
            break;
        case Canvas.UP:
            if (this.items == null) {
                // Scrolling without items moves three lines and never goes above the top.
                this.scrollY -= bodyLineHeight * 3;
                if (this.scrollY < 0) {
                    this.scrollY = 0;
                }
            } else {
                if (selected > firstIndex) {
                    selected--;
                }
            }
            break;
        case Canvas.FIRE:
            if (this.items != null && commandListener != null) {
                fireCommand = true;
            }
            break;
        }

        // Uses the box from the previous paint, so scrolling catches up with the new selection
        // after repaint.
        if (this.items != null) {
            if (this.selectionBottom > viewBottom) {
                if (selected - firstIndex < this.items.length - 1) {
                    this.scrollY += bodyLineHeight * 2;
                } else {
                    this.scrollY += bodyLineHeight;
                }
            } else if (this.selectionTop < viewTop) {
                this.scrollY -= bodyLineHeight * 2;
                if (this.scrollY < 0) {
                    this.scrollY = 0;
                }
            }
        }
        repaint();
        // Painting is finished before the command runs, so the listener sees the updated
        // selection.
        serviceRepaints();
        if (fireCommand) {
            commandListener.commandAction(List.SELECT_COMMAND, this);
        }
    }

    /** Subtitle - menu heading. */
    private String subtitle;

    /**
     * Returns the index of selected item. If no items are set, then returns -1.
     * @return index of the selected item, or -1 if no items are set.
     */
    public int getSelectedIndex() {
        if (this.items == null) {
            return -1;
        } else {
            return selected - firstIndex;
        }
    }

    /**
     * Sets this displayable to listen to command events
     * from the specified command listener. 
     * If <code>l</code> is <code>null</code>, no command events will be 
     * delivered. 
     */
    public void setCommandListener(CommandListener l) {
        this.commandListener = l;
        super.setCommandListener(l);
    }

    /**
     * Returns count of items in this <code>GameInfo</code>.
     * @return count of items in this screen.
     */
    public int getItemCount() {
        if (items == null) {
            return 0;
        } else {
            return items.length;
        }
    }

    /**
     * If there are pending pages, shows the next one. 
     * If none is pending, returns to the main screen.
     */
    public void dismiss() {
        shown = false;
        GameInfo np = this;
        GameInfo t;
        while (np != null) {
            t = np.next;
            // Walks the next chain and shows the first other page still shown and requested; pages
            // passed on the way are unlinked and marked not shown.
            if (np.shown && np.requested && np != this) {
                AppController.setCurrent(display, np);
                return;
            }
            np.next = null;
            np.shown = false;
            np = t;
        }
        // Returns to the main screen only when the chain holds no such page.
        game.restoreDisplay();
    }

    /**
     * Clears pending pages.
     */
    public void clearPending() {
        GameInfo np = this;
        GameInfo t;
        while (np != null) {
            t = np.next;
            np.next = null;
            np.shown = false;
            np = t;
        }
    }

    /**
     * Gives text label of the selected item.
     * @return selected text, the body if no items are set, or null if the selection is out of range.
     */
    public String getSelectedText() {
        if (items == null) {
            return body;
        } else {
            // Null when the selection lies outside the items, for example after items are replaced
            // by a shorter list.
            if (items.length > selected - firstIndex && selected >= firstIndex) {
                return items[selected - firstIndex];
            } else {
                return null;
            }
        }
    }

    /**
     * Sets the page with a body text, without selectable items.
     * @param text - body text.
     */
    public void setBody(String text) {
        body = text;
        items = null;
        if (isShown()) {
            repaint();
        }
    }

    /**
     * Gives a subtitle of this menu.
     * @return string subtitle displayed in menu header.
     */
    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Set a subtitle of the menu.
     * @param subtitle new subtitle for the menu.
     */
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        if (isShown()) {
            repaint();
        }
    }

    /**
     * Sets the selectable items of this page. Each item is displayed in its own line
     * and can be selected with up/down keys.
     * @param p item labels.
     */
    public void setItems(String [] p) {
        selected = 0;
        items = p;
        StringBuffer sb = new StringBuffer();
        // Null items give empty lines so that line numbers still match item indices.
        for (int i=0; i<p.length; i++) {
            if (p[i] != null) {
                sb.append(p[i]);
            }
            sb.append('\n');
        }
        this.body = sb.toString();
        if (isShown()) {
            repaint();
        }
    }

    /**
     * Resets selection and scrolling when this screen is shown.
     */
    public void showNotify() {
        // Each time the page becomes visible, the selection returns to the first item and
        // scrolling resets.
        this.selected = firstIndex;
        this.scrollY = 0;
        this.shown = true;
    }

    /**
     * Marks this screen as not shown when hidden, unless it was requested: a requested page stays
     * shown under the page shown over it, so dismiss returns to it; dismiss and clearPending
     * clear it.
     */
    public void hideNotify() {
        if (!requested) {
            this.shown = false;
        }
    }

    /**
     * Gives information if this <code>GameInfo</code> page is active.
     * @return true if page is shown, false otherwise.
     */
    public boolean isActive() {
        return shown;
    }
}
