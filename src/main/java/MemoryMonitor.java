/*
 * Paints the current window's page from its PageState tables, turns key presses into focus moves
 * and activations, and hands fields, selects and the address box to TextBox or List screens whose
 * commands return through commandAction. Windows sit in a Vector and element 0 is the current one;
 * start opens it on the Home-Page property after reading the settings record that shutdown writes.
 * Focus and scroll live in the PageState, so moveFocus and activate change the page and keyPressed
 * repaints afterward. The freeMemory methods drop decoded images, which drawRow asks the page to
 * load again when next drawn.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The browser screen: draws the current window's page from its row tables and lets the user
 * follow links and fill forms. Also watches memory and keeps the settings record.
 */
public final class MemoryMonitor extends Canvas implements CommandListener {
    /** The RMS store of the settings. */
    public static final String settingsRecord = "settings";
    /**
     * Replaced by the canvas width in the constructor; drawControl widens the clip to this width
     * after each label.
     */
    public static int screenWidth = 240;
    /** [0] is the view height. */
    public static int[] boundLimits = {320};
    public static int initialBound = 0;
    /** Bytes received. */
    public static int trafficBytes = 0;
    /** The last address typed. */
    public static String userInfoName = "";
    /** When the loader last ticked. */
    public static long lastCheck = 0;
    /** The Cookie header the server asked to keep for a download. */
    static String downloadCookie = null;

    /**
     * Only start adds to this, so it holds one window in the shown code.
     */
    final Vector windows = new Vector();
    private final WebClient midlet;
    /**
     * Exit and open sit on the canvas; ok and back are added to each screen edit shows, and
     * commandAction tells them apart by identity.
     */
    final Command exitCommand = new Command(WebClient.menuLabels[4], Command.EXIT, 2);
    private final Command openCommand = new Command(WebClient.menuLabels[0], Command.SCREEN, 1);
    final Command okCommand = new Command(WebClient.commandLabels[5], Command.OK, 1);
    private final Command backCommand = new Command(WebClient.commandLabels[6], Command.BACK, 2);
    /** The control being edited in a TextBox or List, null for the URL box. */
    private ElementInfo editing = null;

    public MemoryMonitor(WebClient midlet) {
        this.midlet = midlet;
        addCommand(openCommand);
        addCommand(exitCommand);
        setCommandListener(this);
        // Set once here; nothing shown updates them if the canvas size changes later.
        screenWidth = getWidth();
        boundLimits[0] = getHeight();
    }

    /**
     * Reads the settings when found and opens the first window on the home page.
     */
    public void start(boolean configFound) {
        // Fields are read in the order shutdown writes them, address then cache flag; a short or
        // broken record leaves the later fields unchanged.
        if (configFound) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(Util.readRecord(settingsRecord)));
                userInfoName = in.readUTF();
                Util.allowCache = in.readBoolean();
            } catch (Exception ignored) { }
        }
        PageWindow window = new PageWindow(this);
        windows.addElement(window);
        // getAppProperty gives null when the descriptor lacks Home-Page, and open receives that
        // unchanged.
        window.open(midlet.getAppProperty("Home-Page"), null, null, (byte) 0, 0);
    }

    /**
     * Writes the settings record.
     */
    public static void shutdown() {
        // Any failure is swallowed, so shutdown never throws.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(userInfoName == null ? "" : userInfoName);
            out.writeBoolean(Util.allowCache);
            Util.writeRecord(settingsRecord, bytes.toByteArray());
        } catch (Exception ignored) { }
    }

    /**
     * Null until start adds the first window.
     */
    public PageWindow currentWindow() { return windows.isEmpty() ? null : (PageWindow) windows.elementAt(0); }

    /**
     * Compares with the free heap at this moment; no collection is requested here.
     */
    public static boolean canAllocate(int bytes) { return Runtime.getRuntime().freeMemory() >= bytes; }

    /**
     * True when that many bytes can be had, after freeing what can be freed.
     */
    public boolean reserve(int bytes) {
        // Example: asking for 50000 bytes with 30000 free runs cleanup, which drops other pages'
        // decoded images, then checks the heap again.
        if (canAllocate(bytes)) return true;
        cleanup();
        return canAllocate(bytes);
    }

    public void cleanup() {
        PageWindow window = currentWindow();
        // Level 0 with the shown page kept, so the images on screen survive.
        freeMemory(0, window == null ? null : window.page);
    }

    /**
     * Level 1 with nothing kept, dropping decoded images of every window including the current
     * one.
     */
    public void freeMemory() { freeMemory(1, null); }

    /**
     * Drops decoded images that can be decoded again from their bytes: those of every page but
     * keep, and at level 1 or more those of keep too.
     */
    public void freeMemory(int level, PageState keep) {
        for (int w = 0; w < windows.size(); w++) {
            PageState page = ((PageWindow) windows.elementAt(w)).page;
            // Skipped: windows with no page or frame list, and keep while level is below 1.
            if (page == null || page.frames == null || (page == keep && level < 1)) continue;
            // Only indexes present in both lists are visited, and a frame is dropped only where
            // images holds a non-null entry at that index.
            for (int i = 0; i < page.frames.size() && i < page.images.size(); i++) {
                if (page.images.elementAt(i) != null) page.frames.setElementAt(null, i);
            }
        }
        Util.releaseMemory();
    }

    /**
     * Keeps the Cookie header of the address for a download of it.
     */
    public void saveCookie(String url) {
        if (!Util.isValid(url)) return;
        Url address = new Url(url);
        // Taken from the same jar ImageCache uses for every request.
        downloadCookie = ImageCache.cookies.getCookieHeader(address.host, address.path);
    }

    /**
     * A navi entry may be taken when it is not the one stored already.
     */
    public static boolean isAllowed(String kind, String value) {
        // The navi record starts with two UTF strings, kind then value, which ImageCache.open also
        // skips; no record or an unreadable one allows the entry.
        byte[] stored = Util.readRecord(Util.NAVI_STORE);
        if (stored == null) return true;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(stored));
            return !(kind.equals(in.readUTF()) && value.equals(in.readUTF()));
        } catch (Exception e) {
            return true;
        }
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);
        PageWindow window = currentWindow();
        if (window == null) return;
        PageState page = window.page;
        if (page != null && page.contentBytes != null) {
            // Each row up to capacity is tried on its own; one whose tables or bytes are bad
            // throws and is skipped, so the others still paint.
            for (int row = 0; row < page.capacity; row++) {
                try {
                    drawRow(g, page, row, h);
                } catch (Exception badRow) { }
            }
        }
        // In state 1 a bar along the bottom shows window.progress and the label of window.stage.
        // Example: progress 40 on a 240-wide screen fills 96 pixels green.
        if (window.state == 1) {
            Font font = Font.getDefaultFont();
            int barH = font.getHeight() + 2;
            g.setColor(0xeeeeee);
            g.fillRect(0, h - barH, w, barH);
            g.setColor(0x3a9d23);
            g.fillRect(0, h - barH, w * window.progress / 100, barH);
            g.setColor(0);
            g.setFont(font);
            g.drawString(WebClient.progressLabels[window.stage] + " " + window.progress + "%", 2, h - barH + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawRow(Graphics g, PageState page, int row, int viewH) {
        int x = page.lefts[row];
        // tops are page coordinates; subtracting scrollOffset gives screen y.
        int y = page.tops[row] - page.scrollOffset;
        int w = page.widths[row];
        int h = page.heights[row];
        // Wrapped text keeps its left negated, below -1 since -1 marks a row never placed; it
        // skips the size and visibility test, and drawing uses absolute or negated values.
        boolean wrapped = x < -1;
        // Example: with viewH 320 a row at y 330 is skipped, while one at y -20 with h 30 still
        // draws its lower part.
        if (!wrapped && (w <= 0 || h <= 0 || y > viewH || y + h < 0)) return;
        byte type = page.types[row];
        byte subtype = page.subtypes[row];
        byte[] content = page.contentBytes;
        int pos = page.recordStarts[row];
        int record = -1;
        // A type 4 row is a link: its first int is the record offset in the style bytes that
        // follow reads, and its drawing kind comes from subtype; record != -1 then underlines the
        // text.
        if (type == 4) {
            record = GeneralUtils.readInt(content, pos);
            pos += 4;
            type = subtype;
        }
        // Text record: colour at +0, font handle at +8, index into texts at +12, and a short at
        // +16 indexing stackValues for the break table; bytes +4 to +7 are not read here.
        if (type == 0) {
            int color = GeneralUtils.readInt(content, pos);
            Font font = GeneralUtils.font(GeneralUtils.readInt(content, pos + 8));
            char[] chars = (char[]) page.texts.elementAt(GeneralUtils.readInt(content, pos + 12));
            int[] breaks = (int[]) page.stackValues[GeneralUtils.readShort(content, pos + 16)];
            // Two marker values map to black and blue; any other colour draws from its low 24 bits
            // only.
            g.setColor(color == 0xa1ffffff ? 0 : color == 0xa2ffffff ? 0x0000cc : color & 0xffffff);
            g.setFont(font);
            // breaks[0] is one more than the line count and breaks[n] ends line n. Example: {3,
            // 10, 18} draws chars 0 to 9 at the negated left, then 10 to 17 at the default margin
            // at y lineStarts[rowLines[row] + 1].
            if (breaks == null || breaks[0] <= 1) {
                drawText(g, font, chars, 0, chars.length, Math.abs(x), wrapped ? -page.tops[row] - page.scrollOffset : y, record != -1);
            } else {
                for (int line = 1; line < breaks[0]; line++) {
                    int start = line == 1 ? 0 : breaks[line - 1];
                    int lineY = page.lineStarts[page.rowLines[row] + line - 1] - page.scrollOffset;
                    drawText(g, font, chars, start, breaks[line] - start, line == 1 ? -x : Renderer.defaultMargin, lineY, record != -1);
                }
            }
        } else if (type == 6) {
            // Image row: the int names a tag whose tagIds entry is the frame index; a null frame
            // is loaded again at the row's size and stored back, so each freeMemory drop costs one
            // reload here.
            int name = GeneralUtils.readInt(content, pos);
            int frame = page.tagIds[name];
            Image image = null;
            if (frame >= 0 && frame < page.frames.size()) {
                image = (Image) page.frames.elementAt(frame);
                if (image == null) {
                    image = page.loadImage(frame, new int[]{w, h});
                    page.frames.setElementAt(image, frame);
                }
            }
            if (image != null) {
                g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(0xcccccc);
                g.drawRect(x, y, w - 1, h - 1);
            }
        } else if (type == 12 && subtype != 6) {
            drawControl(g, (ElementInfo) page.anchors.elementAt(page.links[row]), subtype, x, y, w, h);
        }
        // Absolute values let the outline also fit wrapped rows; it is one rectangle from the
        // stored row box.
        if (row == page.focusIndex) {
            g.setColor(0xff8800);
            g.drawRect(Math.abs(x) - 1, Math.abs(page.tops[row]) - page.scrollOffset - 1, Math.abs(w) + 1, Math.abs(h) + 1);
        }
    }

    /**
     * Link text gets an underline one pixel below the baseline, as wide as the drawn chars.
     */
    private static void drawText(Graphics g, Font font, char[] chars, int off, int len, int x, int y, boolean linked) {
        g.drawChars(chars, off, len, x, y, Graphics.TOP | Graphics.LEFT);
        if (linked) {
            int bottom = y + font.getBaselinePosition() + 1;
            g.drawLine(x, bottom, x + font.charsWidth(chars, off, len), bottom);
        }
    }

    private static void drawControl(Graphics g, ElementInfo e, byte kind, int x, int y, int w, int h) {
        Font font = Font.getDefaultFont();
        g.setFont(font);
        String label;
        // Kinds 2 and 3 draw a 12-pixel box, filled while closed is true.
        if (kind == 2 || kind == 3) {
            g.setColor(0x666666);
            g.drawRect(x, y, 11, 11);
            if (e.closed) g.fillRect(x + 3, y + 3, 6, 6);
            return;
        } else if (kind == 0 || kind == 1 || kind == 18 || kind == 14) {
            label = e.value == null ? "" : e.value;
            // One star per character, capped at 24.
            if (kind == 1) label = "************************".substring(0, Math.min(24, label.length()));
            if (kind == 14) label = optionLabel(e);
            g.setColor(0xffffff);
            g.fillRect(x, y, w, h);
            g.setColor(0x666666);
            g.drawRect(x, y, w - 1, h - 1);
        } else {
            // Kind -120 takes its label from the scratch bytes; other buttons show label, else
            // value.
            label = kind == -120 ? GeneralUtils.decodeString(e.scratch) : e.label != null ? e.label : e.value;
            g.setColor(0xdddddd);
            g.fillRect(x, y, w, h);
            g.setColor(0x666666);
            g.drawRect(x, y, w - 1, h - 1);
        }
        g.setColor(0);
        // Keeps the label inside the control; afterwards the clip is set to screenWidth by 0x7fff,
        // not to what it was before.
        g.setClip(x, y, w, h);
        if (label != null) g.drawString(label, x + 3, y + (h - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, 0x7fff);
    }

    // the chosen option's label of a single select; the chosen count of a multiple one
    private static String optionLabel(ElementInfo e) {
        // scratch[0] of 1 marks a multiple select, whose selection holds one 0 or 1 byte per
        // option; a single select keeps the chosen index in selection[0]. Example: {1, 0, 1} gives
        // (2).
        if (e.scratch[0] == 1) {
            int chosen = 0;
            for (int i = 0; i < e.selection.length; i++) chosen += e.selection[i];
            return "(" + chosen + ")";
        }
        int at = e.selection.length > 0 ? e.selection[0] : -1;
        return at >= 0 && at < e.children.size() ? (String) ((Object[]) e.children.elementAt(at))[0] : "";
    }

    protected void keyPressed(int keyCode) {
        PageWindow window = currentWindow();
        PageState page = window == null ? null : window.page;
        if (page == null || page.contentBytes == null) return;
        // Only UP, DOWN and FIRE act, FIRE only with a focused row; any key on a loaded page
        // repaints.
        int action = getGameAction(keyCode);
        if (action == UP || action == DOWN) {
            moveFocus(page, action == UP ? -1 : 1);
        } else if (action == FIRE && page.focusIndex >= 0) {
            activate(window, page, page.focusIndex);
        }
        repaint();
    }

    /**
     * The rows drawn as links or controls, which are also those activate handles.
     */
    private static boolean focusable(PageState page, int row) {
        byte type = page.types[row];
        // shown: a positive width, or the negated start of wrapped text (-1 is a row never placed)
        return (type == 4 || type == 12 && page.subtypes[row] != 6) && (page.widths[row] > 0 || page.lefts[row] < -1);
    }

    /**
     * Moves the focus to the next link or control in that direction when it lies within half a
     * screen past the view; else scrolls half a screen.
     */
    private void moveFocus(PageState page, int dir) {
        int viewH = getHeight();
        int top = page.scrollOffset;
        int next = -1;
        // The search starts beside the current focus: from focusIndex -1 going down it starts at
        // row 0, and going up it finds nothing.
        for (int row = page.focusIndex + dir; row >= 0 && row < page.capacity; row += dir) {
            if (focusable(page, row)) {
                next = row;
                break;
            }
        }
        if (next != -1) {
            int y = Math.abs(page.tops[next]);
            int h = Math.abs(page.heights[next]);
            // The row is taken only within half a screen past the view, which then scrolls just
            // enough to show it. Example: viewH 320, top 0, row at 400 with h 20: 420 <= 480, so
            // focus moves and scrollOffset becomes 100.
            if (y + h <= top + viewH + viewH / 2 && y >= top - viewH / 2) {
                page.focusIndex = (short) next;
                if (y + h > top + viewH) page.scrollOffset = y + h - viewH;
                if (y < top) page.scrollOffset = y;
                return;
            }
        }
        // Otherwise scroll half a screen, clamped between 0 and scrollY minus the view height.
        // Example: scrollY 1000, viewH 320, top 600 going down gives min(680, 760) = 680.
        int bottom = Math.max(0, page.scrollY - viewH);
        page.scrollOffset = Math.max(0, Math.min(bottom, top + dir * viewH / 2));
    }

    /**
     * Fires the row: follows a link, edits a field, toggles a box, picks options or sends a form.
     */
    void activate(PageWindow window, PageState page, int row) {
        if (page.types[row] == 4) {
            // The link's first content int is its style record offset; row -1 ties no submit row
            // to it.
            follow(window, page, GeneralUtils.readInt(page.contentBytes, page.recordStarts[row]), -1);
            return;
        }
        ElementInfo e = (ElementInfo) page.anchors.elementAt(page.links[row]);
        byte kind = page.subtypes[row];
        if (kind == 0 || kind == 1 || kind == 18) {
            // The max length is a big-endian 16-bit value in scratch bytes 2 and 3.
            int max = (e.scratch[2] & 0xff) << 8 | (e.scratch[3] & 0xff);
            edit(e, new TextBox(Util.decode(e.name), e.value, max, kind == 1 ? TextField.PASSWORD : TextField.ANY));
        } else if (kind == 2 || kind == 3) {
            // Kind 2 first clears every kind-2 anchor with the same indexA and name, then sets
            // this one; kind 3 just flips.
            if (kind == 2) {
                for (int i = 0; i < page.anchors.size(); i++) {
                    ElementInfo other = (ElementInfo) page.anchors.elementAt(i);
                    if (other != null && other.subtype == 2 && other.indexA == e.indexA
                            && GeneralUtils.bytesEqual(other.name, e.name)) other.closed = false;
                }
            }
            e.closed = kind == 2 || !e.closed;
        } else if (kind == 14) {
            // Filled from the option labels and preselected from selection, in the encoding
            // optionLabel reads.
            List list = new List(Util.decode(e.name), e.scratch[0] == 1 ? Choice.MULTIPLE : Choice.EXCLUSIVE);
            for (int i = 0; i < e.children.size(); i++) {
                list.append((String) ((Object[]) e.children.elementAt(i))[0], null);
                list.setSelectedIndex(i, e.scratch[0] == 1 ? e.selection[i] == 1 : e.selection[0] == i);
            }
            edit(e, list);
        } else if (kind == -120) {
            openUrlBox();
        } else if (kind == 4 || kind == 9) {
            // Kinds 4 and 9 submit the form at anchor indexA, passing this row as the submit row.
            go(window, page, e.indexA, row);
        }
    }

    /**
     * Follows the link record at that offset of the style bytes: its address, or the go element
     * it names.
     */
    void follow(PageWindow window, PageState page, int record, int row) {
        if (record < 0) return;
        byte[] style = page.styleBytes;
        // Record layout: a 16-bit length at +8, that many UTF-8 bytes of target from +10, and for
        // wml:anchor an int anchor index right after. Example: length 10 puts that int at record +
        // 20.
        int length = GeneralUtils.readShort(style, record + 8) & 0xffff;
        StringBuffer text = new StringBuffer(length);
        GeneralUtils.decode(style, record + 10, length, text);
        String target = text.toString();
        if ("wml:anchor".equals(target)) {
            go(window, page, GeneralUtils.readInt(style, record + 10 + length), row);
        } else if ("ext:uip".equals(target)) {
            openUrlBox();
        } else {
            // Relative targets are resolved against the page's own address.
            window.open(Url.resolve(page.url, target), null, null, (byte) 0, 0);
        }
    }

    /**
     * Sends the fields of the form or go element at anchor to its address with its method.
     */
    private void go(PageWindow window, PageState page, int anchor, int submitRow) {
        if (anchor < 0) return;
        ElementInfo form = (ElementInfo) page.anchors.elementAt(anchor);
        String[][] fields = new String[2][];
        // open then sends fields[0] as names and fields[1] as values.
        Util.fillNames(fields, page, anchor, submitRow);
        // The form's first item holds its action bytes; scratch[0] goes as the method byte, which
        // ImageCache posts only for 1 with a non-empty query.
        String action = Util.decode((byte[]) form.items.elementAt(0));
        window.open(Url.resolve(page.url, action), fields[0], fields[1], form.scratch[0], 0);
    }

    void openUrlBox() {
        // A null element marks the address box, which starts with the last typed address.
        edit(null, new TextBox(WebClient.messages[2], userInfoName, 1024, TextField.URL));
    }

    /**
     * One edit at a time: editing is overwritten here and read by accept when ok returns.
     */
    private void edit(ElementInfo element, Displayable screen) {
        editing = element;
        screen.addCommand(okCommand);
        screen.addCommand(backCommand);
        screen.setCommandListener(this);
        WebClient.display.setCurrent(screen);
    }

    /**
     * Ok and back both return to the canvas; only ok takes the input first.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        } else if (c == openCommand) {
            openUrlBox();
        } else {
            if (c == okCommand) accept(d);
            WebClient.display.setCurrent(this);
        }
    }

    // takes what the user entered in the TextBox or List
    private void accept(Displayable d) {
        // Lists come only from kind 14, so editing is set here.
        if (d instanceof List) {
            List list = (List) d;
            if (editing.scratch[0] == 1) {
                for (int i = 0; i < editing.selection.length; i++) editing.selection[i] = (byte) (list.isSelected(i) ? 1 : 0);
            } else {
                editing.selection[0] = (byte) list.getSelectedIndex();
            }
        } else if (editing != null) {
            editing.value = ((TextBox) d).getString();
        } else {
            String typed = ((TextBox) d).getString().trim();
            if (typed.length() == 0) return;
            userInfoName = typed;
            currentWindow().open(typed.indexOf("://") < 0 ? "http://" + typed : typed, null, null, (byte) 0, 0);
        }
    }
}
