/*
 * Runs a download manager screen drawn onto a Panel, listing active downloads and finished
 * download records under two expandable header rows. The static add and remove methods keep the
 * active and finished vectors and a URL-keyed table in step, and repaint the panel when it is
 * shown. KeyPressed moves one flat row index over the visible rows, opens a context menu chosen by
 * the kind of row, or switches to an eight-field detail view, and paint draws from that same
 * state. Text boxes for a new URL or a rename report back through commandAction, which returns the
 * display to the saved panel. setSize must run before paint, since rowHeight is zero until then
 * and paint divides by it.
 */
package libo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

import unnamed.Static;

/**
 * Downloads view.
 */
    
public class DownLoadView implements CommandListener, ItemCommandListener {
	/** Width. */
	private int width;
	
	/** Height. */
	private int height;
	
	/** Index of the selected item. */
	private int index =  0;
	
	/** Row height. */
	private int rowHeight;
	
	/** Left label. */
	private String leftLabel;
	
	/** Title. */
	private String titleText;
	
	/** Main panel. */
	private static Panel panel;
	
	/** Downloaded information. */
	private static Vector downloadedInfos;
	
	/** Active downloads. */
	private static Vector activeDownloads;
	
	/** URL mapped information. */
	private static Hashtable infosByUrl;
	
	/** Whether active downloads are expanded. */
	private boolean activeExpanded;
	
	/** Whether downloaded information is expanded. */
	private boolean finishedExpanded;
	
	/** Menu index. */
	private int menuIndex = -1;
	
	/** Menu item index. */
	private int menuItemIndex =  0;
	
	/** Back command. */
	private static Command backCommand;
	
	/** Instance. */
	static DownLoadView instance;
	
	/** Download being edited. */
	private static DownLoad editingDownload;
	
	/** Vertical scroll offset of the list. */
	private int offsetY =  0;
	
	/** Detail information. */
	private DownLoadInfo detailInfo;
	
	/** Detail field. */
	private int detailField;
	/**
	 * Rows are indexed by menuIndex: row 0 for either header row, row 1 for an active download
	 * that is paused or not alive, row 2 for a running one, row 3 for a finished record. The item
	 * position picks the action in KeyPressed, and paint sizes the popup from these rows.
	 */
	private String[][] menuLabels = {
		new String[] {"Ta\u0309i v\u00ea\u0300 m\u01a1\u0301i", "X\u00f3a t\u1ea5t c\u1ea3"},
		new String[] {"Ti\u1ebfp t\u1ee5c t\u1ea3i v\u1ec1", "Th\u00f4ng tin ta\u0309i v\u00ea\u0300",
				"Ta\u0309i la\u0323i", "H\u1ee7y b\u1ecf nhi\u1ec7m v\u1ee5", "Ta\u0309i v\u00ea\u0300 m\u01a1\u0301i"},	
		new String[] {"D\u01b0\u0300ng nhi\u00ea\u0323m vu\u0323", "Th\u00f4ng tin ta\u0309i v\u00ea\u0300",
				"Ta\u0309i la\u0323i", "H\u1ee7y b\u1ecf nhi\u1ec7m v\u1ee5", "Ta\u0309i v\u00ea\u0300 m\u01a1\u0301i"},
		new String[] {"X\u00f3a ca\u0301c t\u1eadp tin", "Th\u00f4ng tin ta\u0309i v\u00ea\u0300",
				"Ta\u0309i la\u0323i", "H\u1ee7y b\u1ecf nhi\u1ec7m v\u1ee5", "Ta\u0309i v\u00ea\u0300 m\u01a1\u0301i"}	
	};
	
	/** Initializes downloads view. */
	static{
		// Class loading runs cinitclone here, so the vectors, the table, the back command and the
		// shared instance exist before any static method is called.
		Static.regClass(11);
		cinitclone();
	}
    /**
     * Adds download information.
     * 
     * @param info the information to be added
     */
    static void addInfo(DownLoadInfo info) {
        // The vector grows on every call, but a second record with the same URL replaces the
        // earlier table entry instead of adding one.
        downloadedInfos.addElement(info);
        infosByUrl.put(info.url, info);
        
        // Repaints only when a panel is known and showing, so records added while a text box
        // covers the screen wait for the next repaint.
        refreshPanel();
    }
    
    /**
     * Remove download information.
     * 
     * @param info the information to be removed
     */
    private static void removeInfo(DownLoadInfo info) {
        // removeElement drops only the first equal element, and the table entry goes by URL even
        // if another record still shares that URL.
        downloadedInfos.removeElement(info);
        infosByUrl.remove(info.url);
        
        refreshPanel();
    }
    
    /**
     * Adds an active download.
     * 
     * @param download the download to be added
     */
    static void addDownload(DownLoad download) {
        // The download's info is put in the same URL table as finished records, so getInfoElements
        // covers both sections.
        activeDownloads.addElement(download);
        infosByUrl.put(download.info.url, download.info);
        
        refreshPanel();
    }
    
    /**
     * Removes an active download.
     * 
     * @param download the download to be removed
     */
    static void removeDownload(DownLoad download) {
        // Removing the URL here also hides any finished record with the same URL from
        // getInfoElements.
        activeDownloads.removeElement(download);
        infosByUrl.remove(download.info.url);
        
        refreshPanel();
    }

    /**
     * Gets an enumeration of download information.
     * 
     * @return an enumeration of download information
     */
    static Enumeration getInfoElements() {
        // Yields one value per distinct URL, from both active and finished entries, in the
        // Hashtable's own order rather than list order.
        return infosByUrl.elements();
    }
    
    /** Repaints the panel. */
    static void refreshPanel() {
        // panel stays null until the first key press or rename, so early calls do nothing.
        if (panel != null && panel.isShown())
            panel.repaint();
    }
    
    /**
     * Shows a rename dialog.
     * 
     * @param download the download to be renamed
     */
    static void showRenameBox(DownLoad download) {
        // Kept in a static field so commandAction can find the target; a second rename before
        // confirming overwrites it.
        editingDownload = download;
        
        // The title string is the one commandAction compares to tell the rename box from the
        // add-URL box; the box starts with the current name and allows up to 1024 characters.
        TextBox textBox = new TextBox("L\u01b0u", download.info.name, 
                1024, TextField.ANY);
        // The static method has no this, so the shared instance from cinitclone receives the box's
        // commands.
        textBox.setCommandListener(instance);
        textBox.addCommand(new Command("X\u00e1c nh\u1eadn", Command.OK, 0));
        // The cast needs the current screen to be a Panel; saving it lets commandAction return
        // there after the rename.
        if (panel == null)
            panel = (Panel) MIDlet.display.getCurrent();
            
        MIDlet.display.setCurrent(textBox);
        
    }
    
    /**
     * For TextBox.
     * 
     * @param c the command
     * @param d the current displayable
     */
    public void commandAction(Command c, Displayable d) {
        // Only the rename box carries this title; any other displayable reaching here is treated
        // as the add-URL box from showAddBox.
        if (d.getTitle().equals("L\u01b0u")) {
            String value = ((TextBox) d).getString();
            // A null or empty name leaves the rename box on screen and editingDownload unchanged.
            if (value != null && value.length() > 0) {
                editingDownload.info.name = value;
                
                // The name is stored before the interrupt, so the download thread sees the new
                // name when it reacts.
                editingDownload.interrupt();
                // Cleared so a later confirm cannot rename the same download again.
                editingDownload = null;
                
                MIDlet.display.setCurrent(panel);
            }
        } else {
            // The back command only returns to the panel; the other command added in showAddBox
            // starts a download.
            if (c != backCommand) {
                String value = ((TextBox) d).getString();
                if (value != null) {
                    if (!value.startsWith("http"))
                        value = "http://" + value;
                    
                    new DownLoad(value).start();
                }
            }
            
            MIDlet.display.setCurrent(panel);
        }
    }
    
    /**
     * For TextField.
     * 
     * @param c the command
     * @param item the item
     */
    public void commandAction(Command c, Item item) {
        // Copies the field's text into the cut entries and puts it first in TextBox.list, the same
        // steps the detail view's copy key performs.
        String value = ((TextField) item).getString();
        MIDlet.addCutEntry(value);
        TextBox.list.insert(0, value, null);
    }
    
    /**
     * Shows the detail.
     * 
     * @param info the download information
     */
    private void showDetail(DownLoadInfo info) {
        // A non-null detailInfo is the flag that paint and KeyPressed use for detail mode, and the
        // left soft key label changes because that key copies the highlighted field there.
        titleText = "Th\u00f4ng tin ta\u0309i v\u00ea\u0300";
        detailInfo = info;
        leftLabel = "Sao che\u0301p";
        // Highlight starts at the name row each time a detail view opens.
        detailField = 0;
    }
    
    /** Shows the add box. */
    private void showAddBox() {
        // Closes the popup menu so the list shows without it when the display returns.
        menuIndex = -1;
        
        // The box starts empty and uses this as listener, so its commands reach the else branch of
        // commandAction.
        TextBox textBox = new TextBox("Nh\u00e2\u0323p \u0111i\u0323a chi\u0309 ta\u0309i v\u00ea\u0300", "", 1024, 
                TextField.ANY);
        textBox.setCommandListener(this);
        // With both commands attached, back returns without starting anything and the second
        // command starts a download.
        textBox.addCommand(backCommand);
        textBox.addCommand(new Command("T\u1ea3i v\u1ec1", Command.SCREEN, 1));
        MIDlet.display.setCurrent(textBox);
    }
    
    /**
     * Sets the size of the view.
     * 
     * @param width the width
     * @param height the height
     */
    final void setSize(int width, int height){
        // rowHeight is the font height plus 4; with a 12-pixel font rows are 16 pixels apart, and
        // every drawing method fills one pixel less so a black gap separates rows.
        this.width = width;
        this.height = height;
        rowHeight = Panel.font.getHeight() + 4;
        // Labels are reset to list mode, matching what the right soft key restores when leaving
        // detail mode.
        leftLabel = "Menu";
        titleText = "Qua\u0309n ly\u0301 ta\u0309i v\u00ea\u0300";
    }
    
    /**
     * Draws a row.
     * 
     * @param g graphics context used to paint the row
     * @param y y coordinate of the row
     * @param bgRGB background rgb
     * @param text text
     */
    private void drawRow(Graphics g, int y, int bgRGB, String text) {
        g.setColor(bgRGB);
        // The post-increment fills from the original y and draws the text one pixel lower.
        g.fillRect(1, y++, width - 2, rowHeight - 1);
        g.setColor(0x000000);
        g.drawString(text, 3, y, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Draws a wrapped row.
     * 
     * @param g graphics context used to paint the row
     * @param y y coordinate of the row
     * @param rowIndex row index
     * @param text text
     * @return next y coordinate
     */
    private int drawWrappedRow(Graphics g, int y, int rowIndex, String text) {
        // The row under detailField gets the highlight colour; others get the normal row colour.
        int color = detailField == rowIndex ? 0xddaaaa: 0xaaddaa;
        
        // Text narrower than width - 3 takes one row; longer text is drawn character by character,
        // filling a fresh background band for each wrapped line.
        if (Panel.font.stringWidth(text) < width - 3) {
            g.setColor(color);
            g.fillRect(1, y, width - 2, rowHeight - 1);
            g.setColor(0x000000);
            g.drawString(text, 3, y + 1, Graphics.TOP | Graphics.LEFT);
        } else {
            int x = 3;
            int index = 0;
            while (index < text.length()) {
                g.setColor(color);
                g.fillRect(1, y, width - 2, rowHeight - 1);
                g.setColor(0x000000);
                
                while (index < text.length()) {
                    char c = text.charAt(index);
                    int w = Panel.font.charWidth(c);
                    // The wrap test uses the full width, unlike the fit test above, so wrapped
                    // lines may run closer to the right edge.
                    if (x + w > width) {
                        // Each wrapped line starts rowHeight - 1 lower; with rowHeight 16, a
                        // two-line value starting at y 17 puts its second line at 32 and returns
                        // 48 for the next field.
                        y += rowHeight - 1;
                        x = 3;
                        break;
                    }
                    
                    g.drawChar(c, x, y + 1, Graphics.TOP | Graphics.LEFT);
                    
                    x += w;
                    index++;
                }
            }
        }
        
        return y + rowHeight;
    }
    
    /**
     * Paints the view.
     * @param g graphics context used to paint the view
     */
    protected void paint(Graphics g) {
        // Visible list rows, leaving out the title and soft-key bars; with height 160 and
        // rowHeight 16 this is 10 - 2 = 8.
        int count = height / rowHeight - 2;
        
        // The black fill shows through the one-pixel gaps left between rows.
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setFont(Panel.font);
        
        // Detail mode and any selection within the first page are drawn unscrolled.
        if (detailInfo != null || index < count) {
            offsetY = 0;
        } else {
            // Near the end the list is pinned so its last row sits at the bottom: with 8 visible
            // rows, 12 items and index 10, offsetY is (8 - 12) * 16 = -64.
            if (getItemCount() - index < count) {
                offsetY =(count - getItemCount()) * rowHeight;
            } else {
                // Otherwise the selected row moves to the top of the list area: index 9 with
                // rowHeight 16 gives -144, placing the row at 1 + 16 * 10 - 144 = 17, just below
                // the title bar; taller selected active rows are not counted.
                offsetY = -index * rowHeight;
            }
        }
        
        // maxY is in translated coordinates, so the break tests below compare untranslated row
        // positions against the top of the bottom bar.
        int maxY = height - rowHeight - offsetY;
        int y = 1 + rowHeight;
        // Every list row is drawn shifted by offsetY; the translation is undone before the menu
        // and bars, which stay fixed.
        g.translate(0, offsetY);
        // Overflowing the active downloads skips the rest of the list
        rows:
        if (detailInfo != null) {
            // Fields 0 to 7 are drawn in this order, matching the detailField values that the up,
            // down and copy keys in KeyPressed use.
            y = drawWrappedRow(g, y, 0, "T\u00ean t\u00ea\u0323p tin:" + detailInfo.name);
            y = drawWrappedRow(g, y, 1, "T\u1ea3i v\u1ec1: " + detailInfo.url);
            y = drawWrappedRow(g, y, 2, "\u0110\u01b0\u01a1\u0300ng d\u00e2\u0303n l\u01b0u: " + detailInfo.savePath);
            y = drawWrappedRow(g, y, 3, "K\u00edch th\u01b0\u1edbc: " + (detailInfo.size > 0 ?
                    String.valueOf(detailInfo.size) : "Kh\u00f4ng ro\u0303"));
            y = drawWrappedRow(g, y, 4, "T\u1ea3i v\u1ec1: " + 
                String.valueOf(detailInfo.downloaded));
            y = drawWrappedRow(g, y, 5, "Ti\u00ea\u0301p tu\u0323c ta\u0309i v\u00ea\u0300:" +
                (detailInfo.resumable ? "" : "Kh\u00f4ng") + " H\u1ed7 tr\u1ee3");
            y = drawWrappedRow(g, y, 6, "T\u00ecnh tr\u1ea1ng: " + detailInfo.status);
            y = drawWrappedRow(g, y, 7, "Ho\u00e0n th\u00e0nh: " + detailInfo.completed);
        } else {
            // Flat index 0 is always the active-downloads header.
            int color = index == 0 ? 0xddaaaa: 0xaaddaa;
            drawRow(g, y, color, "\u0110ang t\u1ea3i v\u1ec1 (" +
                    activeDownloads.size() + ")");
            
            if (activeExpanded) {
                y += rowHeight;
                for (int i = 0; i < activeDownloads.size(); i++) {
                    DownLoad download = (DownLoad) activeDownloads.elementAt(i);
                    // Active download i sits at flat index i + 1, the mapping getSelectedDownload
                    // reverses.
                    int selected = index == i + 1 ? 1: 0;
                    
                    DownLoadInfo info = download.info;
                    int w;
                    // Bar width is 0 before any bytes arrive, half the row when the size is
                    // unknown, else proportional: width 120 with 300000 of 1000000 bytes gives 118
                    // * 300000 / 1000000 = 35 pixels; the long product keeps large byte counts
                    // from overflowing int.
                    if (info.downloaded == 0) {
                        w = 0;
                    } else if (info.size <= 0) {
                        w = width / 2 - 1;
                    } else {
                        w = (int)
                            ((long) (width - 2) * info.downloaded / info.size);
                    }
                    
                    String name = info.name == null ? "Kh\u00f4ng ro\u0303": info.name;
                    
                    // Speed text uses bytes below 1024, kilobytes below 5 MiB, else megabytes, cut
                    // to two decimals: 3000000 gives 2929.6875, trimmed to "2929.68 k"; Math.min
                    // keeps short strings like "6.0" whole.
                    long bytesRead = download.bytesRead;
                    String s;
                    if (bytesRead < 1024) {
                        s = bytesRead + " b";
                    } else if (bytesRead < 1024 * 1024 * 5) {
                        s = String.valueOf((double) bytesRead / 1024);
                        s = s.substring(0, Math.min(s.indexOf(".") + 3, 
                            s.length())) + " k";
                    } else {
                        s = String.valueOf((double) bytesRead / (1024 * 1024));
                        s = s.substring(0, Math.min(s.indexOf(".") + 3, 
                            s.length())) + " M";
                    }
                    
                    s = s + "/s";
                    
                    // An unselected download is one row high; the selected one is two rows high,
                    // with room for the byte counts drawn below.
                    if (selected == 0) {
                        g.setColor(0xaaaaaa);
                        g.fillRect(1, y, width - 2, rowHeight - 1);
                        g.setColor(0xeeddaa);
                        g.fillRect(1, y++, w, rowHeight - 1);
                    } else {
                        g.setColor(0xddaaaa);
                        g.fillRect(1, y, width - 2, rowHeight * 2 - 1);
                        g.setColor(0xaaaadd);
                        g.fillRect(1, y++, w, rowHeight * 2 - 1);
                    }
                    
                    g.setColor(0x000000);
                    g.drawString(s, width - 1, y, Graphics.TOP | Graphics.RIGHT);
                    
                    int stringWidth = Panel.font.stringWidth(s);
                    // When name and speed both fit, the name is left-aligned; otherwise it is
                    // right-aligned against the speed text so its end stays visible and its start
                    // runs off the left edge.
                    if (stringWidth + Panel.font.stringWidth(name) < width - 4) {
                        g.drawString(name, 2, y, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawString(name, width - 2 - stringWidth, y, 
                                Graphics.TOP | Graphics.RIGHT);
                    }
                    
                    if (selected != 0) {
                        y += rowHeight;
                        s = info.downloaded + "/" + info.size;
                        g.drawString(s, width / 2, y, 
                                Graphics.TOP | Graphics.HCENTER);
                    }
                    
                    // With the one-pixel post-increment above, each row advances exactly
                    // rowHeight, or twice that when selected.
                    y += rowHeight - 1;
                    // The labelled break leaves the whole if-else, skipping the finished header
                    // and rows once the list passes the bottom bar.
                    if (y > maxY)
                        break rows;
                }
                
                // Steps back one row because the finished header is drawn at y + rowHeight, which
                // then lands just after the last active row.
                y -= rowHeight;
            }
            
            // Flat index of the finished header: 1, plus the active rows when expanded, the same
            // position getItemCount and the fire key assume.
            int i = 1;
            if (activeExpanded)
                i += activeDownloads.size();
            
            color = index == i ? 0xddaaaa: 0xaaddaa;
            drawRow(g, y + rowHeight, color, "\u0110a\u0303 t\u1ea3i v\u1ec1 (" +
                downloadedInfos.size() + ")");
            y += rowHeight;
            
            if (finishedExpanded) {
                for (int i2 = 0; i2 < downloadedInfos.size(); i2++) {
                    DownLoadInfo info = (DownLoadInfo)
                        downloadedInfos.elementAt(i2);
                    
                    y += rowHeight;
                    // Finished record i2 sits at flat index i + 1 + i2, the mapping
                    // getSelectedInfo reverses.
                    int selected = index == i + 1 + i2 ? 1: 0;
                    
                    g.setColor(selected != 0 ? 0xddaaaa: 0x9999dd);
                    g.fillRect(1, y, width - 2, rowHeight - 1);
                    g.setColor(0x000000);
                    
                    g.drawString(info.name == null ? "Kh\u00f4ng ro\u0303": info.name, 2, 
                        y + 1, Graphics.TOP | Graphics.LEFT);
                    g.drawString(String.valueOf(info.size), width - 1, 
                        y + 1, Graphics.TOP | Graphics.RIGHT);
                    
                    // The test runs after drawing, so one row may spill under the bottom bar,
                    // which the gradient lines drawn later cover.
                    if (y > maxY)
                        break;
                }
            }
        }
        
        g.translate(0, -offsetY);
        // The popup's width comes from one label's width plus 4 and its height fits every item:
        // five items with rowHeight 16 give 14 * 5 + 3 = 73 pixels, set just above the bottom bar.
        if (menuIndex >= 0) {
            int w = Panel.font.stringWidth("Th\u00f4ng tin ta\u0309i v\u00ea\u0300") + 4;
            int count2 = menuLabels[menuIndex].length;
            int h = (rowHeight - 2) * count2 + 3;
            y = height - rowHeight - h - 1;
            
            g.setColor(0xffffff);
            g.drawRect(0, y, w, h);
            g.setColor(0xfbfbff);
            g.fillRect(1, y + 1, w - 1, h - 1);
            g.setColor(0x000000);
            
            for (int i = 0; i < count2; i++) {
                 g.drawString(menuLabels[menuIndex][i], 2, y + 2 +
                        (rowHeight - 2) * i, Graphics.TOP | Graphics.LEFT);
            }
            
            g.setColor(0x000000);
            // The chosen item is inverted with a black band and light text redrawn over it.
            g.fillRect(1, y + 1 + (rowHeight - 2) * menuItemIndex, w - 1, 
                rowHeight - 1);
            g.setColor(0xfbfbff);
            g.drawString(menuLabels[menuIndex][menuItemIndex], 2, y + 2 +
                    (rowHeight - 2) * menuItemIndex, 
                Graphics.TOP | Graphics.LEFT);
        }
        
        // Each line adds t to all three colour channels, so both bars brighten toward the screen
        // edge: rowHeight 16 gives t = 11 and step 0x0b0b0b, reaching 17 * 11 = 187 per channel
        // after 17 lines.
        int t = 170 / rowHeight + 1;
        int b = 0;
        int step = t | (t << 8) | (t << 16);
        
        y = rowHeight;
        while (y >= 0) {
            b += step;
            g.setColor(b);
            g.drawLine(0, y, width, y);
            y--;
        }
        
        b = 0;
        y = height - rowHeight;
        while (y <= height) {
            b += step;
            g.setColor(b);
            g.drawLine(0, y, width, y);
            y++;
        }
       
        g.setColor(0xfbfb33);        
        g.drawString(this.titleText, width >> 1, 2, 
            Graphics.TOP | Graphics.HCENTER);
        g.drawString(leftLabel, 2, height - rowHeight + 2, 
            Graphics.TOP | Graphics.LEFT);
        g.drawString("Quay la\u0323i", width - 2, height - rowHeight + 2, 
            Graphics.TOP | Graphics.RIGHT);
    }
    
    /**
     * Returns item count.
     * 
     * @return item count
     */
    public int getItemCount() {
        // Two header rows plus the rows of each expanded section; valid flat indexes run from 0 to
        // this count minus 1.
        return 2 +
            (activeExpanded ? activeDownloads.size(): 0) +
            (finishedExpanded ? downloadedInfos.size(): 0);
    }
    
    /**
     * Handles keystrokes.
     * 
     * @param keyCode key code
     * @param panel the panel showing this view
     */
    protected void KeyPressed(int keyCode, Panel panel) {
        // Stored for the static repaint and text-box methods, which have no other way to reach the
        // panel.
        DownLoadView.panel = panel;
        
        // Three modes: detail view when detailInfo is set, popup menu when menuIndex is 0 or more,
        // else plain list navigation.
        if (detailInfo == null) {
            if (menuIndex < 0) {
                switch (keyCode) {
                    case -1: // up
                        index--;
                        if (index < 0)
                            index = getItemCount() - 1;
                        break;
                    case -2: // down
                        index++;
                        if (index > getItemCount() - 1)
                            index = 0;
                        break;
                    case -3: // left
                        index -= 4;
                        if (index < 0)
                            index = 0;
                        break;
                    case -4: // right
                        index += 4;
                        if (index > getItemCount() - 1)
                            index = getItemCount() - 1;
                        break;
                    case -5: // fire
                        // Header rows toggle their section; a row between 1 and the active count
                        // while that section is expanded is an active download, any other row a
                        // finished record.
                        if (index == 0) {
                            activeExpanded = !activeExpanded;
                        } else if (index == 1 + (activeExpanded ?
                                activeDownloads.size(): 0))
                            finishedExpanded = !finishedExpanded;
                        else
                            if (activeExpanded &&
                                index <= activeDownloads.size()) {
                                showDetail(getSelectedDownload().info);
                            } else {
                                showDetail(getSelectedInfo());
                            }
                        break;
                    case -6: // left soft key
                        // Both header rows open menu 0; download rows pick menus 1 to 3.
                        if (index == 0 || index == 1 + (activeExpanded ?
                                activeDownloads.size(): 0))
                            menuIndex = 0;
                        else {
                            if (activeExpanded &&
                                index <= activeDownloads.size()) {
                                // Active downloads pick the resume menu when paused or not started
                                // yet, otherwise the pause menu.
                                menuIndex = getSelectedDownload().paused
                                    || !getSelectedDownload().isAlive() ? 1 : 2;
                            } else {
                                menuIndex = 3;
                            }
                        }
                        
                        // Each opened menu starts on its first item, and the left label changes to
                        // the select wording.
                        menuItemIndex = 0;
                        leftLabel = "Ch\u1ecdn";
                        break;
                    case -7: // right soft key
                        // Clearing inSubView hands control back to the panel that owns this view.
                        panel.inSubView = false;
                        break;
                }
            } else {
                // Any key in menu mode resets the left label to the list wording, even when the
                // menu stays open.
                leftLabel = "Menu";
                switch (keyCode) {
                    case -1: // up
                        menuItemIndex--;
                        if (menuItemIndex < 0)
                            menuItemIndex = 
                                menuLabels[menuIndex].length - 1;
                        break;
                    case -2: // down
                        menuItemIndex++;
                        if (menuItemIndex >= menuLabels[menuIndex].length)
                            menuItemIndex = 0;
                        break;
                    case -7: // right soft key
                        menuIndex = -1;
                        break;
                    case -5: // fire
                    case -6: // left soft key
                        switch (menuItemIndex) {
                            case 0:
                                switch (menuIndex) {
                                    case 0:
                                        showAddBox();
                                        break;
                                    case 1:
                                        // Resume clears the pause flag and starts the thread only
                                        // if it is not alive.
                                        getSelectedDownload().paused = false;
                                        if (!getSelectedDownload().isAlive())
                                            getSelectedDownload().start();
                                        break;
                                    case 2:
                                        DownLoad download = 
                                            getSelectedDownload();
                                        // A running download is flagged as paused and then
                                        // interrupted; one that is not alive is started instead.
                                        if (download.isAlive()) {
                                            download.paused = true;
                                            download.interrupt();
                                        } else {
                                            download.start();
                                        }
                                        break;
                                    case 3:
                                        // The selected finished item's file is deleted; the item
                                        // stays listed.
                                        DownLoad.deleteFile(getSelectedInfo());
                                        break;
                                }
                                
                                break;
                            case 1:
                                if (menuIndex == 0) {
                                    // Menu 0 opens only on a header, so index 0 means the active
                                    // header and anything else the finished header.
                                    if (index == 0) {
                                        // Counting down keeps the remaining indexes valid if
                                        // cancel removes the download from activeDownloads.
                                        for (int i = activeDownloads.size() - 1; 
                                                i >= 0; i--) {
                                            ((DownLoad) activeDownloads.
                                                elementAt(i)).cancel();
                                        }
                                    } else {
                                        // removeInfo shrinks the vector, so the loop runs from the
                                        // end to avoid skipping records; the list is saved once
                                        // afterwards.
                                        for (int i = downloadedInfos.size() - 1; 
                                                i >= 0; i--) {
                                            removeInfo((DownLoadInfo)
                                                downloadedInfos.elementAt(i));
                                        }
                                        MIDlet.saveDownloads();
                                    }
                                } else if (menuIndex == 3) {
                                    showDetail(getSelectedInfo());
                                } else {
                                    showDetail(getSelectedDownload().info);
                                }
                                
                                break;
                            case 2:
                                // Reloading a finished record deletes its file, drops the record
                                // and starts a new download of the same URL; for an active one
                                // only the cancelled and restart flags are set, for its thread to
                                // act on.
                                if (menuIndex == 3) {
                                    DownLoadInfo info = getSelectedInfo();
                                    DownLoad.deleteFile(info);
                                    removeInfo(info);
                                    
                                    new DownLoad(info.url).start();
                                } else {
                                    DownLoad downLoad =
                                        getSelectedDownload();
                                    downLoad.cancelled = true;
                                    downLoad.restart = true;
                                }
                                
                                break;
                            case 3:
                                // Removing a finished record saves the list; an active download is
                                // cancelled instead.
                                if (menuIndex == 3) {
                                    removeInfo(getSelectedInfo());
                                    MIDlet.saveDownloads();
                                } else {
                                    DownLoad downLoad =
                                        getSelectedDownload();
                                    downLoad.cancel();
                                }
                                
                                break;
                            // Only menus 1 to 3 have a fifth item; menu 0 has two.
                            case 4:
                                showAddBox();
                                break;
                        }
                        
                        // Every choice closes the menu, including ones whose action already did
                        // so.
                        menuIndex = -1;
                        break;
                }
            }
        } else {
            switch (keyCode) {
                case -1: // up
                    // Up and down wrap over the eight fields drawn in paint.
                    detailField--;
                    if (detailField < 0)
                        detailField = 7;
                    
                    break;
                case -2: // down
                    detailField++;
                    if (detailField > 7)
                        detailField = 0;
                    
                    break;
                case -6: // left soft key
                    // Copies the highlighted field's value, formatted as paint shows it but
                    // without the label, except field 7, which keeps its prefix.
                    String value;
                    switch (detailField) {
                        case 0:
                            value = detailInfo.name;
                            break;
                        case 1:
                            value = detailInfo.url;
                            break;
                        case 2:
                            value = detailInfo.savePath;
                            break;
                        case 3:
                            value = detailInfo.size > 0 ? 
                                String.valueOf(detailInfo.size): "Kh\u00f4ng ro\u0303";
                            break;
                        case 4:
                            value = String.valueOf(detailInfo.downloaded);
                            break;
                        case 5:
                            value = (detailInfo.resumable ? "": "Kh\u00f4ng") + " H\u1ed7 tr\u1ee3";
                            break;
                        case 6:
                            value = detailInfo.status;
                            break;
                        case 7:
                            value = "Ho\u00e0n th\u00e0nh: " + detailInfo.completed;
                            break;
                        default:
                            value = "";
                    }
                    
                    // The value goes into the cut entries and first in TextBox.list, as in the
                    // item commandAction.
                    MIDlet.addCutEntry(value);
                    TextBox.list.insert(0, value, null);
                    
                    break;
                case -7: // right soft key
                    // Leaving detail mode keeps the list selection and expansion state.
                    leftLabel = "Menu";
                    titleText = "Qua\u0309n ly\u0301 ta\u0309i v\u00ea\u0300";
                    detailInfo = null;
                    break;
            }
        }
        
        // Repaints after every key through the panel passed in, whether or not anything changed.
        panel.repaint();
    }
    
    /**
     * Gets selected download.
     * 
     * @return the selected download
     */
    private DownLoad getSelectedDownload() {
        // Flat indexes 1 to the active count map to elements 0 upward; callers check that range
        // first, since elementAt throws otherwise.
        return (DownLoad) activeDownloads.elementAt(index - 1);
    }
    
    /**
     * Gets selected downloaded information.
     * 
     * @return the selected downloaded information
     */
    private DownLoadInfo getSelectedInfo() {
        // Subtracts the two headers and any expanded active rows: with 3 active downloads
        // expanded, index 6 gives 6 - 2 - 3 = 1, the second finished record.
        return (DownLoadInfo) downloadedInfos.elementAt(
            index - 2 - (activeExpanded ? activeDownloads.size(): 0));
    }

    /** Creates the shared state. */
    public static void cinitclone() {
        // Calling this again replaces every list with an empty one and discards the old instance.
        downloadedInfos = new Vector();
        activeDownloads = new Vector();
        infosByUrl = new Hashtable();
        backCommand = new Command("Quay la\u0323i", Command.EXIT, 1);
        instance = new DownLoadView();
    }

    /** Releases the shared state. */
    public static void clears() {
        // After this, the static add and remove methods need cinitclone again before use.
        panel = null;
        downloadedInfos = null;
        activeDownloads = null;
        infosByUrl = null;
        backCommand = null;
        instance = null;
        editingDownload = null;
    }
}
