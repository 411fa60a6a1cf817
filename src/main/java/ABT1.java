import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet, and the engine every screen draws through: images by id, colours and text, the
 * text table, menus, dialogs, music and the saved progress.
 */
public final class ABT1 extends MIDlet {
    /**
     * While this is set, wrap may break a line between any two characters, not only at spaces and
     * "=".
     */
    public static boolean chineseText;
    /**
     * The colour of the selected menu item. The other items use menuColor.
     */
    public static int selectRed;
    public static int selectGreen;
    public static int selectBlue;
    /**
     * The images a game screen draws, loaded by enterGame and released by exitGame.
     */
    public static final int[] gameImages = { 11, 19, 21, 22, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 75, 76, 77, 78, 80,
            81, 82 };
    /**
     * Colour codes: 0 black, 1 white, 2 red, 3 green, 4 blue, 5 yellow, 6 purple, 7 grey, 8
     * orange. Entries 4, 8, 3 and 6 are the four colours of EquationPuzzle.drawLabel, so a colour
     * card with one of those codes matches the number drawn in it.
     */
    public static final int[] palette = { 0x000000, 0xffffff, 0xe00000, 0x4c9235, 0x4d7ea1, 0xffff00, 0xc757af, 0x808080,
            0xce6201 };
    /**
     * Indexed by image id, which also names the resource: id 11 loads "/11.png". Ids run from 0 to
     * 82, and gameImages is drawn from them.
     */
    public static Image[] images = new Image[83];
    // How many owners hold each image; it is dropped when the last one releases it.
    public static int[] imageUsers = new int[83];
    public static Random random = new Random();
    public static int borderColor;
    public static int fillColor;
    public static int textColor;
    public static int shadowColor;
    public static int highlightColor;
    public static int barWidth;
    public static int barHeight;
    public static String[] menuItems;
    public static int menuSelection;
    public static int menuMarked;
    // First shown row, counting only the items that are not null.
    public static int menuTop;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuSpacing;
    public static Font menuFont;
    public static int menuColor;
    public static boolean menuCentered;
    public static int menuAlign;
    public static boolean menuWrap;
    public static String[] dialogLines;
    public static int dialogScroll;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static int dialogSpacing;
    public static Font dialogFont;
    public static int dialogColor;
    public static int dialogStyle;
    public static int dialogAlign;
    public static boolean dialogCentered;
    /**
     * The save buffer. loadProgress replaces it with the stored record, so its length is that of
     * the record last saved.
     */
    public static byte[] record = new byte[128];
    /**
     * The next byte of record to write or read. transferProgress sets it back to 0 before each
     * pass.
     */
    public static int recordPosition;
    public BrainTrainerCanvas canvas;

    /**
     * The platform calls startApp again after a pause, so the canvas and its thread are made only
     * on the first call.
     */
    protected final void startApp() {
        if (canvas == null) {
            canvas = new BrainTrainerCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startThread();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        releaseMusic();
        if (canvas != null) {
            canvas.stopThread();
        }
    }

    /**
     * Ends the program.
     */
    public final void quit() {
        // notifyDestroyed does not call destroyApp, so quit runs the same cleanup itself first.
        destroyApp(true);
        notifyDestroyed();
    }

    public static byte[] readResource(String name) {
        try {
            InputStream in = ABT1.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static void loadImage(int id) {
        // Each loadImage must be matched by one releaseImage. A failed load still counts its user
        // and leaves the slot null, so it is not tried again until every user has released it. The
        // size and draw methods treat a null slot as an empty image.
        if (imageUsers[id]++ == 0) {
            try {
                images[id] = Image.createImage("/" + id + ".png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void releaseImage(int id) {
        // A release with no matching load leaves the count at 0 instead of taking it below zero.
        if (imageUsers[id] > 0 && --imageUsers[id] == 0) {
            images[id] = null;
        }
    }

    public static int imageWidth(int id) {
        // Zero while the image is not loaded.
        return images[id] == null ? 0 : images[id].getWidth();
    }

    public static int imageHeight(int id) {
        return images[id] == null ? 0 : images[id].getHeight();
    }

    public static void drawImage(Graphics g, int id, int x, int y) {
        if (images[id] != null) {
            g.drawImage(images[id], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawRegion(Graphics g, int id, int x, int y, int srcX, int srcY, int w, int h, int transform) {
        if (images[id] != null) {
            g.drawRegion(images[id], srcX, srcY, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void setRgb(Graphics g, int r, int gr, int b) {
        g.setColor(r, gr, b);
    }

    public static void setPaletteIndex(Graphics g, int index) {
        g.setColor(palette[index]);
    }

    public static void drawBox(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public static void clipTo(Graphics g, int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    public static void drawColoredText(Graphics g, String text, int x, int y, int r, int gr, int b, int anchor) {
        g.setColor(r, gr, b);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws text centred on x, in the current font.
     */
    public static void drawCenteredText(Graphics g, String text, int x, int y, int r, int gr, int b, int anchor) {
        // Half the width is taken off x, so with a LEFT anchor the text is centred on x.
        drawColoredText(g, text, x - (g.getFont().stringWidth(text) >> 1), y, r, gr, b, anchor);
    }

    /**
     * Draws text in the palette colour paletteIndex.
     */
    public static void drawPaletteText(Graphics g, String text, int x, int y, int paletteIndex, int anchor) {
        setPaletteIndex(g, paletteIndex);
        g.drawString(text, x, y, anchor);
    }

    public static int textWidth(Font font, String text) {
        return font.stringWidth(text);
    }

    public static int fontHeight(Font font) {
        return font.getHeight();
    }

    public static int nextRandom() {
        // The unsigned shift clears the sign bit, so the result is in 0..2^31-1. A remainder by a
        // positive count is then always a valid index.
        return random.nextInt() >>> 1;
    }

    /**
     * The text of id in the current language, always the same String object until the language
     * changes.
     */
    public static String lookupText(int id) {
        // Null for every id until Fonts.loadLanguage has read a table.
        return Fonts.texts[id];
    }

    /**
     * Puts text where "$" stands in format; a format without "$" is returned as it is.
     */
    public static String lookupTextWith(String format, String text) {
        // Only the first "$" is replaced: "Day $ of $" with "3" gives "Day 3 of $".
        int index = format.indexOf('$');
        if (index < 0) {
            return format;
        }
        return new StringBuffer().append(format.substring(0, index)).append(text).append(format.substring(index + 1))
                .toString();
    }

    public static String formatText(String format, int value) {
        return lookupTextWith(format, String.valueOf(value));
    }

    public static String[] wrapLines(String text, int width, Font font) {
        return wrap(text, width, font);
    }

    public static String[] wrapText(String text, int width, GlyphFont font) {
        return wrap(text, width, font);
    }

    /**
     * Any font that is not a GlyphFont must be a Font, or the cast fails.
     */
    private static int measure(Object font, String text) {
        if (font instanceof GlyphFont) {
            return ((GlyphFont) font).measure(text);
        }
        return ((Font) font).stringWidth(text);
    }

    /**
     * Breaks text into lines no wider than width: at the last space that fits, at every "=", and,
     * while chineseText is set, between any two characters. A word wider than width keeps a line
     * of its own.
     */
    private static String[] wrap(String text, int width, Object font) {
        Vector lines = new Vector();
        int start = 0;
        // The current line may end at breakEnd and the next one start at breakNext.
        int breakEnd = -1;
        // A breakEnd of -1 means the current line has no break point yet.
        int breakNext = 0;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '=') {
                // The "=" itself is dropped, so "a=b" gives the lines "a" and "b".
                lines.addElement(text.substring(start, i));
                start = i + 1;
                breakEnd = -1;
            } else if (c == ' ') {
                // The space is left off the end of this line and off the start of the next.
                breakEnd = i;
                breakNext = i + 1;
            } else if (measure(font, text.substring(start, i + 1)) > width && breakEnd > start) {
                lines.addElement(text.substring(start, breakEnd));
                start = breakNext;
                breakEnd = -1;
                // The character is measured again at the start of the new line.
                continue;
            } else if (chineseText) {
                // This break point is set only after the test above found that the character fits.
                // The next overflow then breaks just before the character that does not fit.
                breakEnd = i + 1;
                breakNext = i + 1;
            }
            i++;
        }
        // The rest is always added. Empty text gives one empty line, and text ending in "=" ends
        // with an empty line.
        lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static void setBorderColor(int r, int g, int b) {
        // r, g and b must each be 0..255, as in every setter here, or they spill into the next
        // channel. For example, 0x4c, 0x92 and 0x35 pack to 0x4c9235.
        borderColor = (r << 16) | (g << 8) | b;
    }

    public static void setFillColor(int r, int g, int b) {
        fillColor = (r << 16) | (g << 8) | b;
    }

    public static void setTextColor(int r, int g, int b) {
        textColor = (r << 16) | (g << 8) | b;
    }

    public static void setShadowColor(int r, int g, int b) {
        shadowColor = (r << 16) | (g << 8) | b;
    }

    public static void setHighlightColor(int r, int g, int b) {
        highlightColor = (r << 16) | (g << 8) | b;
    }

    /**
     * Size of the scroll bar of a menu longer than its box: its width and the least height of its
     * thumb.
     */
    public static void setBarSize(int width, int height) {
        barWidth = width;
        barHeight = height;
    }

    /**
     * Opens a menu in the box x, y, w, h. Null items are neither shown nor chosen, and the others
     * keep their indices. selected -1 starts on the first item; centered centres the rows in the
     * box; align 0 centres each item, 1 puts it on the left; wrap lets the selection wrap around.
     * No caller gives icons or flags.
     */
    public static void openMenu(String[] items, short[] icons, short[] iconFrames, boolean[] flags, short selected,
            boolean centered, int x, int y, int w, int h, int spacing, Font font, int r, int g, int b, int align,
            boolean wrap) {
        menuItems = items;
        menuX = x;
        menuY = y;
        menuWidth = w;
        menuHeight = h;
        menuSpacing = spacing;
        menuFont = font;
        menuColor = (r << 16) | (g << 8) | b;
        menuCentered = centered;
        menuAlign = align;
        menuWrap = wrap;
        // Every field is set before the selection, because setMenuSelection scrolls using menuTop,
        // menuHeight, menuFont and menuSpacing.
        menuMarked = -1;
        menuTop = 0;
        // With the selection at -1, one step forward lands on item 0, so the first item that is
        // not null is chosen. If every item is null, the selection stays -1.
        menuSelection = -1;
        if (selected >= 0) {
            setMenuSelection(selected);
        } else {
            moveSelection(1);
        }
    }

    public static void openCenteredMenu(String[] items, int x, int y, int w, int h, int spacing, Font font, int r,
            int g, int b, int align, boolean wrap) {
        // This always starts on the first shown item, with the rows centred in the box.
        openMenu(items, null, null, null, (short) -1, true, x, y, w, h, spacing, font, r, g, b, align, wrap);
    }

    private static int rowOf(int item) {
        // Counts the shown items before item. rowOf(menuItems.length) is therefore the number of
        // shown items.
        int row = 0;
        for (int k = 0; k < item; k++) {
            if (menuItems[k] != null) {
                row++;
            }
        }
        return row;
    }

    private static int visibleRows() {
        // Only whole rows count. A 100 px box with a 16 px font and spacing 4 holds 5 rows, fewer
        // if the menu has fewer shown items.
        int rows = menuHeight / (menuFont.getHeight() + menuSpacing);
        int shown = rowOf(menuItems.length);
        return rows < shown ? rows : shown;
    }

    /**
     * Moves to the next item that is not null in direction step, wrapping around when the menu
     * wraps and stopping at the end otherwise.
     */
    private static void moveSelection(int step) {
        int item = menuSelection;
        // It makes at most one pass over the items, so a menu of only null items ends with no
        // change.
        for (int k = 0; k < menuItems.length; k++) {
            item += step;
            if (item < 0 || item >= menuItems.length) {
                if (!menuWrap) {
                    return;
                }
                // Adding the length first keeps the remainder non-negative, so -1 becomes length -
                // 1.
                item = (item + menuItems.length) % menuItems.length;
            }
            if (menuItems[item] != null) {
                setMenuSelection(item);
                return;
            }
        }
    }

    public static void setMenuSelection(int item) {
        menuSelection = item;
        // Scrolls so that the selected row is shown.
        int row = rowOf(item);
        // With 4 visible rows and menuTop 0, selecting row 6 sets menuTop to 3, which shows rows
        // 3..6.
        if (row < menuTop) {
            menuTop = row;
        } else if (row >= menuTop + visibleRows()) {
            menuTop = row - visibleRows() + 1;
        }
    }

    public static void setMenuMarked(int item) {
        menuMarked = item;
    }

    /**
     * Returns the selected index when FIRE or the accept soft key (0x20) is pressed, and -1
     * otherwise. UP and DOWN move the selection.
     */
    public static int updateMenu(int keys, int delta) {
        // UP is applied before DOWN, and both before the accept test, so an accept returns the
        // index after these moves.
        if ((keys & 0x1) != 0) {
            moveSelection(-1);
        }
        if ((keys & 0x8) != 0) {
            moveSelection(1);
        }
        if ((keys & 0x30) != 0) {
            return menuSelection;
        }
        return -1;
    }

    public static void drawMenu(Graphics g) {
        if (menuItems == null) {
            return;
        }
        g.setColor(fillColor);
        g.fillRect(menuX, menuY, menuWidth, menuHeight);
        g.setColor(borderColor);
        g.drawRect(menuX, menuY, menuWidth - 1, menuHeight - 1);
        g.setFont(menuFont);
        int rowHeight = menuFont.getHeight() + menuSpacing;
        int rows = visibleRows();
        // Without centring, the first row starts half a spacing below the top of the box.
        int y = menuY + (menuSpacing >> 1);
        if (menuCentered) {
            // The last row has no spacing under it, so the block is rows * rowHeight - spacing
            // high. In a 100 px box with 4 rows of 20 and spacing 4, the block starts 12 px down.
            y = menuY + ((menuHeight - rows * rowHeight + menuSpacing) >> 1);
        }
        int row = 0;
        for (int item = 0; item < menuItems.length; item++) {
            if (menuItems[item] == null) {
                continue;
            }
            if (row >= menuTop && row < menuTop + rows) {
                // Left alignment indents by 10, so the marker square drawn from x - 7 to x - 3
                // stays inside the box.
                int x = menuX + 10;
                if (menuAlign == 0) {
                    x = menuX + ((menuWidth - menuFont.stringWidth(menuItems[item])) >> 1);
                }
                g.setColor(shadowColor);
                // The shadow is drawn first, one pixel down and right, so the text covers all of
                // it but its edge.
                g.drawString(menuItems[item], x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
                if (item == menuSelection) {
                    g.setColor(selectRed, selectGreen, selectBlue);
                } else {
                    g.setColor(menuColor);
                }
                g.drawString(menuItems[item], x, y, Graphics.TOP | Graphics.LEFT);
                // The marked item, the current setting, gets a square on its left.
                if (item == menuMarked) {
                    g.setColor(highlightColor);
                    g.fillRect(x - 7, y + (menuFont.getHeight() >> 1) - 2, 4, 4);
                }
                y += rowHeight;
            }
            // row counts every shown item, whether drawn or not, so after the loop it equals
            // rowOf(menuItems.length).
            row++;
        }
        // Only a menu with more items than rows gets a bar. This also keeps row - rows above zero
        // in the division below.
        if (row > rows) {
            int trackX = menuX + menuWidth - barWidth - 2;
            int trackHeight = menuHeight - 4;
            // The thumb shows the visible share: a 96 px track with 4 of 8 rows shown gives 48 px,
            // never less than barHeight.
            int thumbHeight = trackHeight * rows / row;
            if (thumbHeight < barHeight) {
                thumbHeight = barHeight;
            }
            g.setColor(borderColor);
            g.drawRect(trackX, menuY + 2, barWidth, trackHeight);
            g.setColor(textColor);
            // menuTop runs from 0 to row - rows, which moves the thumb from the top of the track
            // to its bottom. With menuTop 4 of 8 rows and a 48 px thumb, it sits 48 px down.
            g.fillRect(trackX, menuY + 2 + (trackHeight - thumbHeight) * menuTop / (row - rows), barWidth, thumbHeight);
        }
    }

    public static void closeMenu() {
        // Only the items are dropped, which makes drawMenu draw nothing. The other menu fields
        // keep their values.
        menuItems = null;
    }

    /**
     * Opens a dialog of wrapped lines in the box x, y, w, h, spacing pixels between lines. align
     * 0 centres each line, 1 puts it on the left; centered centres the text in the box while it
     * fits.
     */
    public static void openDialog(String[] lines, int x, int y, int w, int h, int spacing, Font font, int r, int g,
            int b, int align, boolean centered) {
        dialogLines = lines;
        dialogX = x;
        dialogY = y;
        dialogWidth = w;
        dialogHeight = h;
        dialogSpacing = spacing;
        dialogFont = font;
        dialogColor = (r << 16) | (g << 8) | b;
        dialogAlign = align;
        dialogCentered = centered;
        // A newly opened dialog always starts at its first line.
        dialogScroll = 0;
    }

    /**
     * Style 0 draws the text alone, any other style draws it in a box of the menu colours.
     */
    public static void setDialogStyle(int style) {
        dialogStyle = style;
    }

    private static int dialogOverflow() {
        // The pixels by which the text is taller than the box, with no spacing after the last
        // line. 10 lines of 14 px with spacing 2 in a 100 px box give 58. The value is negative
        // when the text fits.
        return dialogLines.length * (dialogFont.getHeight() + dialogSpacing) - dialogSpacing - dialogHeight;
    }

    /**
     * UP and DOWN scroll a text taller than the box by one line.
     */
    public static void updateDialog(int keys, int delta) {
        int lineHeight = dialogFont.getHeight() + dialogSpacing;
        if ((keys & 0x8) != 0 && dialogScroll < dialogOverflow()) {
            // It scrolls in whole lines while any text is still hidden, so it can end up to one
            // line past the overflow. With an overflow of 58 and 16 px lines, the stops are 0, 16,
            // 32, 48 and 64.
            dialogScroll += lineHeight;
        }
        if ((keys & 0x1) != 0 && dialogScroll > 0) {
            // The scroll is always a multiple of the line height, so scrolling up returns exactly
            // to 0.
            dialogScroll -= lineHeight;
        }
    }

    public static void drawDialog(Graphics g) {
        if (dialogLines == null) {
            return;
        }
        if (dialogStyle != 0) {
            g.setColor(fillColor);
            g.fillRect(dialogX, dialogY, dialogWidth, dialogHeight);
            g.setColor(borderColor);
            g.drawRect(dialogX, dialogY, dialogWidth - 1, dialogHeight - 1);
        }
        // clipRect only narrows the clip, so the caller's clip is saved here and restored after
        // the text is drawn.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        clipTo(g, dialogX, dialogY, dialogWidth, dialogHeight);
        g.setFont(dialogFont);
        g.setColor(dialogColor);
        int y = dialogY - dialogScroll;
        // Only text that fits is centred, moved down by half the spare height. Text that overflows
        // starts at the top and scrolls.
        if (dialogCentered && dialogOverflow() < 0) {
            y -= dialogOverflow() >> 1;
        }
        for (int k = 0; k < dialogLines.length; k++) {
            int x = dialogX + 2;
            if (dialogAlign == 0) {
                x = dialogX + ((dialogWidth - dialogFont.stringWidth(dialogLines[k])) >> 1);
            }
            g.drawString(dialogLines[k], x, y, Graphics.TOP | Graphics.LEFT);
            y += dialogFont.getHeight() + dialogSpacing;
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static void closeDialog() {
        dialogLines = null;
    }

    public static void prepareMusic(int id) {
        // Each track is read once and kept in Fonts.musicData until unloadMusic. A failed read
        // leaves null, so it is tried again on the next call.
        if (Fonts.musicData[id] == null) {
            Fonts.musicData[id] = readResource("/" + id + ".mid");
        }
    }

    public static void unloadMusic(int id) {
        Fonts.musicData[id] = null;
    }

    public static void releaseMusic() {
        if (BrainTrainerCanvas.player != null) {
            BrainTrainerCanvas.player.close();
            BrainTrainerCanvas.player = null;
        }
        BrainTrainerCanvas.currentMusic = -1;
    }

    /**
     * Loads the saved progress and answers true, or, on a first run, sets a new player's progress
     * and answers false.
     */
    public static boolean loadProgress() {
        try {
            // Passing true creates the store on the first run.
            RecordStore store = RecordStore.openRecordStore("ABT1", true);
            boolean saved = store.getNumRecords() > 0;
            if (saved) {
                // The first record added gets id 1, and saveProgress only ever adds that one. The
                // stored bytes replace the buffer before they are read.
                record = store.getRecord(1);
                transferProgress(false);
            }
            store.closeRecordStore();
            if (saved) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This is reached on a first run and on any failure, even after part of the record was
        // read. resetProgress leaves the language and sound settings as they are.
        Fonts.resetProgress();
        return false;
    }

    /**
     * Saves the progress and settings.
     */
    public static void saveProgress() {
        try {
            // The buffer is filled before the store is opened.
            transferProgress(true);
            RecordStore store = RecordStore.openRecordStore("ABT1", true);
            if (store.getNumRecords() == 0) {
                // The whole buffer is written, so a save always has the buffer's length.
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every static that must outlive a restart into the record (save) or back out of it,
     * in one fixed order.
     */
    private static void transferProgress(boolean save) {
        // This order and these widths are the record format. Moving or resizing a field makes
        // records saved before the change load into the wrong fields.
        recordPosition = 0;
        Fonts.localeIndex = (byte) transfer(Fonts.localeIndex, 1, save);
        // A boolean is stored as 1 or 0, and any non-zero byte reads back as true.
        Fonts.bMusicOn = transfer(Fonts.bMusicOn ? 1 : 0, 1, save) != 0;
        Fonts.musicLevel = (byte) transfer(Fonts.musicLevel, 1, save);
        BrainTrainerCanvas.tutorialActive = transfer(BrainTrainerCanvas.tutorialActive ? 1 : 0, 1, save) != 0;
        BrainTrainerCanvas.unlockedGames = (byte) transfer(BrainTrainerCanvas.unlockedGames, 1, save);
        BrainTrainerCanvas.arcadeUnlocked = (byte) transfer(BrainTrainerCanvas.arcadeUnlocked, 1, save);
        // dayCount and lastPlayDay take four bytes each, and all the fixed fields together take 20
        // bytes before the arrays.
        BrainTrainerCanvas.dayCount = transfer(BrainTrainerCanvas.dayCount, 4, save);
        BrainTrainerCanvas.lastPlayDay = transfer(BrainTrainerCanvas.lastPlayDay, 4, save);
        BrainTrainerCanvas.testTakenToday = (byte) transfer(BrainTrainerCanvas.testTakenToday, 1, save);
        BrainTrainerCanvas.bestTestScore = (byte) transfer(BrainTrainerCanvas.bestTestScore, 1, save);
        BrainTrainerCanvas.bestArcadeScore = (byte) transfer(BrainTrainerCanvas.bestArcadeScore, 1, save);
        BrainTrainerCanvas.testImprovingStreak = (byte) transfer(BrainTrainerCanvas.testImprovingStreak, 1, save);
        BrainTrainerCanvas.practiceImprovingStreak = (byte) transfer(BrainTrainerCanvas.practiceImprovingStreak, 1, save);
        BrainTrainerCanvas.averageMark = (byte) transfer(BrainTrainerCanvas.averageMark, 1, save);
        // Each array takes its own length in bytes and is filled in place on load.
        transfer(BrainTrainerCanvas.testHistory, save);
        transfer(BrainTrainerCanvas.arcadeHistory, save);
        transfer(BrainTrainerCanvas.bestPracticeScores, save);
        transfer(BrainTrainerCanvas.daysSincePlayed, save);
        for (int game = 0; game < 5; game++) {
            transfer(BrainTrainerCanvas.practiceHistory[game], save);
        }
    }

    /**
     * Writes the low bytes of value at the record position when saving, or reads them back.
     */
    private static int transfer(int value, int bytes, boolean save) {
        int result = 0;
        // The highest byte goes first: 0x00012345 in four bytes is 00 01 23 45. On load, the value
        // passed in is not used. On save, the result equals what was written, so assigning it back
        // leaves the field unchanged.
        for (int k = bytes - 1; k >= 0; k--) {
            if (save) {
                record[recordPosition] = (byte) (value >> (k << 3));
            }
            result = (result << 8) | (record[recordPosition++] & 0xff);
        }
        // Sign-extends a one-byte value, so a saved byte reads back as the same byte.
        return bytes == 1 ? (byte) result : result;
    }

    private static void transfer(byte[] values, boolean save) {
        if (save) {
            System.arraycopy(values, 0, record, recordPosition, values.length);
        } else {
            System.arraycopy(record, recordPosition, values, 0, values.length);
        }
        recordPosition += values.length;
    }
}
