/*
 * Lays page content out into rows of a PageState model and writes each row's bytes. Each added
 * item becomes a row with a type, subtype, content-stream start and box (lefts, tops, widths,
 * heights), and rows are grouped into lines through lineStarts, lineFirstRows and rowLines. A flow
 * cursor of offset, yPos and pendingHeight moves right as items are placed, and newLine wraps it
 * to the next line and bottom-aligns the line's rows. Content records go to contentStream through
 * contentOut, and link records go to styleStream through indexOut. Callers must call open and then
 * initPage or setupBuffers before any add method, because both streams are null until then.
 * jumpToAnchor and layoutFrom later replay rows in place once zero-size items learn their real
 * size.
 */
import java.io.DataOutputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Lays page items out into rows of PageState and serialises them into its content and style
 * streams.
 */
public final class Renderer
{

    /**
     * Page-wide defaults that each new Renderer copies into margin, indent and gap. Changing them
     * affects only renderers created afterwards.
     */
    public static int defaultMargin;
    public static int defaultIndent;
    public static int defaultGap;
    /**
     * The model being filled. Every row and line array lives here, so this renderer and the
     * model's readers share that state.
     */
    private PageState model;
    /**
     * Holds Integer scopes pushed by beginScope and popped by endScope. Its bottom entry is the
     * page's defaultScope, so endScope can fall back to it.
     */
    private Stack scopeStack;
    /**
     * The scope value stamped into lineScopes and blended into text colours by resolveKey.
     */
    private int currentScope;
    /**
     * Colour keys written for plain and linked text. resolveKey passes their starting values
     * through unchanged.
     */
    private int textKey;
    private int linkKey;
    /**
     * The font used to measure and break text. layoutFrom resets it to the model's pageFont before
     * it re-breaks each text row.
     */
    private int textFont;
    private int maxWidth;
    private int defaultFont;
    /**
     * Horizontal cursor within the current line, in pixels. newLine sets it to 0 and addLineStart
     * then raises it to margin.
     */
    private int offset;
    /**
     * Top of the current line. newLine moves it down by the line's height plus indent.
     */
    public int yPos;
    /**
     * Height of the tallest item on the current line. extendHeight only ever raises it, and
     * newLine resets it to 0.
     */
    private int pendingHeight;
    private int margin;
    private int indent;
    private int gap;
    /**
     * Set when a line opens before its first row exists. The next appendByte then records that new
     * row as the line's first row.
     */
    private boolean pendingFlush;
    /**
     * Wrap the model's two streams. Both are null until setupBuffers runs.
     */
    private DataOutputStream contentOut;
    private DataOutputStream indexOut;
    /**
     * Scratch buffer that writeTextBytes reuses for decoding. clearTextBuffer drops it.
     */
    private StringBuffer textBuffer;
    /**
     * When 1, addItem places nothing, jumpToAnchor skips relayout and addFormButton skips its
     * label fallbacks. addEntry marks a row for relayout only when this is 0.
     */
    public byte state;
    /**
     * Row of the latest addBox, or -1 when there is none. setPosition places later rows relative
     * to this row's box.
     */
    public short anchorIndex;
    /**
     * Upper bound that setPosition applies to scrollY.
     */
    public int limit;

    static 
    {
        defaultMargin = 3;
        defaultIndent = 3;
        defaultGap = 3;
    }

    /**
     * Same as open(model, true).
     */
    public static Renderer open(PageState model)
    {
        return open(model, true);
    }

    /**
     * A null model is rejected by throwing a plain checked Exception through sneakyThrow, so no
     * throws clause is needed. Otherwise it returns a renderer built with full initialisation.
     */
    public static Renderer open(PageState model, boolean flag)
    {
        if(model == null)
            throw Renderer.<RuntimeException>sneakyThrow(new Exception());
        else
            return new Renderer(model, true);
    }

    /**
     * Every field is first reset to its default. With init, the scope stack is seeded with the
     * model's defaultScope and both the text font and the page font take the default font.
     */
    private Renderer(PageState model, boolean init)
    {
        this.model = null;
        scopeStack = null;
        currentScope = 0xbbffffff;
        textKey = 0xa1ffffff;
        linkKey = 0xa2ffffff;
        maxWidth = MemoryMonitor.screenWidth;
        offset = 0;
        yPos = 2;
        pendingHeight = 0;
        margin = defaultMargin;
        indent = defaultIndent;
        gap = defaultGap;
        pendingFlush = false;
        contentOut = null;
        indexOut = null;
        textBuffer = null;
        state = 0;
        anchorIndex = -1;
        limit = 0x7fffffff;
        this.model = model;
        if(init)
        {
            scopeStack = new Stack();
            currentScope = this.model.defaultScope;
            maxWidth = MemoryMonitor.screenWidth;
            defaultFont = GeneralUtils.defaultFont();
            // The navigation page gets a 1-pixel margin instead of defaultMargin. layoutFrom
            // repeats this check so a replay uses the same margin.
            if("ext:lp:lp_navi".equals(this.model.url))
                margin = 1;
            // pageFont keeps the starting font so layoutFrom can reset textFont to it.
            this.model.pageFont = textFont = defaultFont;
            // Leaves one entry on the stack, so endScope can recover the default scope after any
            // pop.
            scopeStack.push(new Integer(currentScope));
        }
    }

    /**
     * Starts a fresh page with a 512-byte content stream, which makes the style stream 64 bytes.
     */
    public final void initPage(int count)
    {
        setupBuffers(512, count, true);
    }

    /**
     * With init and a model, it allocates the per-page vectors and arrays sized to count, along
     * with new streams. Both data streams are wrapped again in every case, so this must run before
     * any write method. Without init, writing resumes on the model's existing streams.
     */
    public final void setupBuffers(int size, int count, boolean init)
    {
        if(init && model != null)
        {
            model.ensureCapacity(64);
            model.ensureLineCapacity(32);
            model.tokenStart = (short)count;
            model.frames = new Vector(count);
            model.images = new Vector(count);
            model.names = new Vector(count);
            int length;
            // tagOffsets and tagIds get count + 1 slots filled with -1. For example, a count of 10
            // gives 11 slots.
            model.tagOffsets = PageState.resizeShortArray(null, length = count + 1, -1);
            model.tagIds = PageState.resizeShortArray(null, length, -1);
            model.scripts = new Vector();
            model.anchors = new Vector(32);
            model.contentStream = new ExposedByteStream(size);
            // The style stream starts at one eighth of size, for example 512 >> 3 = 64 bytes.
            model.styleStream = new ExposedByteStream(size >> 3);
            GeneralUtils.reset(model.stackIds);
        }
        contentOut = new DataOutputStream(model.contentStream);
        indexOut = new DataOutputStream(model.styleStream);
    }

    /**
     * Mode 1 restarts at y 0 and opens a line whose first row is filled in by the next appendByte.
     * Any other mode forces a new line below the current one.
     */
    public final void setMode(byte mode)
    {
        if(mode == 1)
        {
            yPos = 0;
            addLineStart(false);
        } else
        {
            newLine(true, false);
        }
    }

    /**
     * Closes the open line, then sets scrollY to the bottom of the content. pendingCount is
     * clamped so that pendingCount plus the remaining space does not pass scrollY, and it never
     * goes below 0. For example, scrollY 300, space 100 and pendingCount 250 give 200.
     */
    public final void updateScroll()
    {
        endBlock();
        model.scrollY = yPos + pendingHeight;
        int space = model.remainingSpace();
        if(model.scrollY < model.pendingCount + space)
            model.pendingCount = model.scrollY - space;
        if(model.pendingCount < 0)
            model.pendingCount = 0;
    }

    /**
     * Only raises the line height. While it does, scrollY is kept at the bottom of the current
     * line.
     */
    private void extendHeight(int height)
    {
        if(height > pendingHeight)
        {
            pendingHeight = height;
            model.scrollY = yPos + pendingHeight;
        }
    }

    /**
     * Opens a row like appendByte and also stores its subtype. The byte cast keeps the low 8 bits,
     * so 136 is stored as -120.
     */
    private void putByte(int type, int subtype)
    {
        appendByte(type);
        model.subtypes[model.currentRow] = (byte)subtype;
    }

    /**
     * Opens the next row. Its record start is the current content-stream size, so the bytes
     * written right after this call belong to this row. The row arrays grow by half once capacity
     * reaches types.length - 1, for example from 64 to 96.
     */
    private void appendByte(int type)
    {
        if(model.capacity >= model.types.length - 1)
            model.ensureCapacity(model.capacity + model.capacity / 2);
        model.capacity++;
        model.currentRow++;
        model.types[model.currentRow] = (byte)type;
        model.recordStarts[model.currentRow] = model.contentStream.size();
        // Finishes a line that addLineStart opened with flushNow false.
        if(pendingFlush)
        {
            markLineStart();
            pendingFlush = false;
        }
    }

    /**
     * Closes the line only if something was placed past the margin.
     */
    private boolean flushPending()
    {
        return newLine(false, false);
    }

    /**
     * Closes the current line when force is set or the cursor has moved past the margin, then
     * returns true. Shorter rows on the line are first aligned to its bottom, and the cursor then
     * moves to a new line below. It returns false when nothing was done.
     */
    private boolean newLine(boolean force, boolean flushNow)
    {
        if(force || offset > margin)
        {
            if(model.currentLine != -1)
            {
                // Walks from the line's first row to the current row. The row >= 0 test ends the
                // walk at once when the line's first row is negative.
                for(int row = model.lineFirstRows[model.currentLine]; row <= model.currentRow && row >= 0; row++)
                    if(model.heights[row] < pendingHeight && model.heights[row] != 0)
                        if(model.tops[row] > 0)
                            model.tops[row] = model.lineStarts[model.currentLine] + pendingHeight - model.heights[row];
                        else
                        if(model.tops[row] < 0)
                        {
                            // For wrapped text, whose coordinates are negated, the end y is
                            // replaced unless it is -1. For example, font height 12, lineStart 100
                            // and pendingHeight 20 give 12 - 100 - 20 = -108.
                            if(model.heights[row] != -1)
                                model.heights[row] = GeneralUtils.fontHeight(textFont) - model.lineStarts[model.currentLine] - pendingHeight;
                            // The negated start y is rewritten only when the text row began on
                            // this line. Rows that began on an earlier line keep their start.
                            if(model.rowLines[row] == model.currentLine)
                                model.tops[row] = (short)(GeneralUtils.fontHeight(textFont) - model.lineStarts[model.currentLine] - pendingHeight);
                        }

            }
            offset = 0;
            // For example, yPos 100, pendingHeight 20 and indent 3 move the next line to 123.
            yPos += pendingHeight + indent;
            pendingHeight = 0;
            addLineStart(flushNow);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Opens a line at yPos. It lifts offset to at least margin, grows the line arrays by half when
     * they are full, and stamps the line with its start y and current scope. The line's first row
     * is recorded now when flushNow is set, otherwise at the next appendByte.
     */
    private void addLineStart(boolean flushNow)
    {
        if(offset < margin)
            offset = margin;
        int y = yPos;
        if(model.lineCount >= model.lineStarts.length)
            model.ensureLineCapacity(model.lineCount + model.lineCount / 2);
        model.lineCount++;
        // lineCount and currentLine advance together, so currentLine stays at lineCount - 1.
        model.currentLine++;
        model.lineStarts[model.currentLine] = y;
        // scrollY follows the top of each new line. extendHeight then pushes it down as items are
        // placed.
        model.scrollY = y;
        model.lineScopes[model.currentLine] = currentScope;
        pendingFlush = true;
        if(flushNow)
        {
            markLineStart();
            pendingFlush = false;
        }
    }

    /**
     * Records the current row as the first row of the current line.
     */
    private void markLineStart()
    {
        model.lineFirstRows[model.currentLine] = model.currentRow;
    }

    /**
     * rowLines maps a row to the line it sits on.
     */
    private void markRowLine()
    {
        model.rowLines[model.currentRow] = model.currentLine;
    }

    /**
     * Stamps the current line with the active scope, so a line opened before a scope change takes
     * the new value.
     */
    private void markScope()
    {
        model.lineScopes[model.currentLine] = currentScope;
    }

    /**
     * Maps a name to its row in the cache. Empty names and names starting with "ucfocus|" are
     * ignored, and the first row stored for a name is kept.
     */
    public final void addNamedAnchor(String name, int row)
    {
        if(GeneralUtils.isEmpty(name) || name.startsWith("ucfocus|"))
            return;
        if(!model.cache.containsKey(name))
            model.cache.put(name, new Integer(row));
    }

    /**
     * Places one box at the cursor and then advances the cursor by its width plus gap. A centred
     * item with positive width gets a line of its own, moved to the middle of the space left, and
     * the line is closed after it. Otherwise the item wraps only when it does not fit and the line
     * already holds content, so an item wider than the screen sits alone and overflows.
     */
    private void addItem(int width, int height, boolean centered)
    {
        if(state == 1)
            return;
        boolean wrap = false;
        if(centered && width > 0)
        {
            newLine(false, true);
            // For example, maxWidth 240, offset 3 and width 100 move offset by 68, to 71.
            offset += (maxWidth - offset - width) / 2;
        } else
        {
            // For example, maxWidth 240, offset 200 and width 50 wrap, because 50 >= 40 and 200 >
            // margin.
            if(width >= maxWidth - offset && offset > margin)
                wrap = true;
            if(wrap)
                newLine(false, true);
        }
        // Runs after any wrap, so rowLines records the line the row actually lands on.
        markRowLine();
        extendHeight(height);
        int x = offset;
        int y = yPos;
        model.lefts[model.currentRow] = (short)x;
        model.tops[model.currentRow] = y;
        model.widths[model.currentRow] = (short)width;
        model.heights[model.currentRow] = height;
        offset += width;
        offset += gap;
        if(centered)
            newLine(false, false);
    }

    /**
     * Breaks the text and stores the result. During relayout (restore), it overwrites
     * stackValues[slot] so the slot number already in the content stream stays valid and returns
     * -1. Otherwise pushState registers a new slot for the current row, and writeChars writes that
     * slot.
     */
    private int placeText(char chars[], boolean restore, int slot, boolean centered)
    {
        int breaks[] = breakText(chars, centered);
        int result = -1;
        if(restore)
            model.stackValues[slot] = breaks;
        else
            result = model.pushState(model.currentRow, breaks);
        return result;
    }

    /**
     * Lays text out from the cursor and returns its break table. Text that fits becomes one
     * ordinary box and returns {0}. Wrapped text returns breaks[0] = number of filled entries,
     * followed by the exclusive end index of each segment. For example, 10 chars broken after 6
     * give {3, 6, 10}. Null chars give null, and an exception returns whatever was built so far.
     */
    private int[] breakText(char chars[], boolean centered)
    {
        if(chars == null)
            return null;
        int breaks[] = null;
        try
        {
            int font = textFont;
            int width = GeneralUtils.charsWidth(font, chars, 0, chars.length);
            int height = GeneralUtils.fontHeight(font);
            boolean fits = false;
            // The text fits in what is left before the right margin.
            if(width <= maxWidth - margin - offset)
            {
                fits = true;
            } else
            if(offset >= maxWidth - margin - GeneralUtils.charWidth(font, '\u4F60'))
            {
                newLine(false, true);
                if(width <= maxWidth - offset)
                    fits = true;
            }
            if(fits)
            {
                addItem(width, height, centered);
                breaks = new int[1];
                breaks[0] = 0;
                return breaks;
            }
            int wideWidth = GeneralUtils.charWidth(font, '\u4F60');
            markRowLine();
            extendHeight(height);
            int length = chars.length;
            // Estimated size of the break table, which grows by half when full. For example,
            // length 100, wideWidth 12, maxWidth 240 and margin 3 give 4 + 1200/237 + 2 = 11.
            breaks = new int[4 + length * wideWidth / (maxWidth - margin) + 2];
            // breakAt holds the start of the word being read, or -1 when the text can break right
            // after the current char.
            int breakAt = -1;
            int breakCount = 0;
            int lineLimit = 0;
            int lineWidth = 0;
            boolean newRow = true;
            // A wrapped text row stores its start x and y negated, and the end of this method stores
            // its end x and y negated. The relayout and line-closing code read the negative sign as
            // "multi-line text".
            model.lefts[model.currentRow] = (short)(-offset);
            model.tops[model.currentRow] = -yPos;
            // Look-ahead width of the next char, so the limit test below asks whether adding it
            // would reach the line's end.
            int nextWidth = GeneralUtils.charWidth(font, chars[0]);
            if(GeneralUtils.isWordChar(chars[0]))
                breakAt = 0;
            for(int index = 0; index < length; index++)
            {
                lineWidth += nextWidth;
                if(newRow)
                {
                    // The limit is taken from the cursor at the start of each segment, so a
                    // segment starting at the margin gets the full width.
                    lineLimit = maxWidth - offset - margin;
                    newRow = false;
                }
                if(index == length - 1)
                {
                    nextWidth = 0;
                } else
                {
                    nextWidth = GeneralUtils.charWidth(font, chars[index + 1]);
                    if(!GeneralUtils.isWordChar(chars[index]) && GeneralUtils.isWordChar(chars[index + 1]))
                        breakAt = index + 1;
                    else
                    if(GeneralUtils.isWordChar(chars[index]) && !GeneralUtils.isWordChar(chars[index + 1]))
                        breakAt = -1;
                }
                // For example, lineLimit 237, lineWidth 230 and nextWidth 8 give 238 >= 237, so
                // the segment ends here.
                if(lineWidth + nextWidth >= lineLimit)
                {
                    if(breaks.length - 1 == breakCount)
                        breaks = PageState.resizeIntArray(breaks, breaks.length + (breaks.length >> 1), 0);
                    // The text breaks right after the current char when it is not inside a word,
                    // or when the word starts the text and the row already begins at the margin,
                    // so moving the word would gain nothing.
                    if(breakAt < 0 || breakAt == 0 && Math.abs(model.lefts[model.currentRow]) <= margin)
                    {
                        breakCount++;
                        breaks[breakCount] = index + 1;
                    } else
                    if(breakAt == 0 && Math.abs(model.lefts[model.currentRow]) > margin)
                    {
                        // the word starts the text: move it whole to the next line
                        index = breakAt - 1;
                        // The value -2 tells the new-line step below to re-record the row's
                        // negated start at the new line.
                        breakAt = -2;
                    } else
                    {
                        // Otherwise the text breaks before the word, and index is rewound so the
                        // loop resumes at the word's first char.
                        breakCount++;
                        breaks[breakCount] = breakAt;
                        index = breakAt - 1;
                    }
                    // The cursor moves past the segment, so newLine sees content beyond the margin
                    // and does close the line.
                    offset += lineWidth;
                    // The last character never opens a new line; the final segment is closed
                    // below.
                    if(index != length - 1)
                    {
                        newLine(false, true);
                        if(breakAt == -2)
                        {
                            model.lefts[model.currentRow] = (short)(-offset);
                            model.tops[model.currentRow] = -yPos;
                            markRowLine();
                        }
                        // Word tracking restarts on the new line.
                        breakAt = -1;
                    }
                    extendHeight(height);
                    lineWidth = 0;
                    newRow = true;
                }
                // The last char closes the final segment at the text's length. The cursor moves by
                // its width plus margin.
                if(index == length - 1)
                {
                    if(breaks.length - 1 == breakCount)
                        breaks = PageState.resizeIntArray(breaks, breaks.length + (breaks.length >> 1), 0);
                    breakCount++;
                    breaks[breakCount] = index + 1;
                    offset += lineWidth;
                    offset += margin;
                    extendHeight(height);
                    break;
                }
            }

            // The start of the table records how many entries are filled. The text's end x and end
            // y are stored negated as its width and height.
            breaks[0] = breakCount + 1;
            model.widths[model.currentRow] = (short)(-offset);
            model.heights[model.currentRow] = -yPos;
        }
        catch(Exception exception)
        {
            return breaks;
        }
        return breaks;
    }

    /**
     * Replays the layout from relayoutRow once a zero-size item may have learned its size, unless
     * state is 1. After an OutOfMemoryError it frees browser memory and replays again from row 1.
     * layoutFrom may set relayoutRow to a later zero-size entry, and reset then clears it.
     */
    public final void jumpToAnchor(boolean reset)
    {
        if(model.relayoutRow != -1 && state != 1)
        {
            try
            {
                layoutFrom(model.relayoutRow);
            }
            catch(OutOfMemoryError error)
            {
                WebClient.browser.freeMemory();
                model.relayoutRow = 1;
                layoutFrom(model.relayoutRow);
            }
            if(reset)
                model.relayoutRow = -1;
        }
    }

    /**
     * Rebuilds the layout from row onward in place. It restores the cursor from the row's stored
     * box, recovers the line height from the gap to the next line start, cuts the line list back
     * to the row's line and resets the scope stack. It then replays each row up to capacity, and
     * an exception in one row skips only that row.
     */
    private void layoutFrom(int row)
    {
        // abs undoes the negation on wrapped-text coordinates.
        offset = Math.abs(model.lefts[row]);
        yPos = Math.abs(model.tops[row]);
        // A centred row (flag 2) in the left half restarts at the margin, because addItem centres
        // it again.
        if(GeneralUtils.hasFlag(model.marks[row], 2) && offset < maxWidth >> 1)
            offset = margin;
        short line = model.rowLines[row];
        // For example, line starts at 100 and 123 give a height of 23, which is 20 once the indent
        // is removed. The last line uses the current pendingHeight minus the indent.
        pendingHeight = line != model.lineCount - 1 ? model.lineStarts[line + 1] - model.lineStarts[line] : pendingHeight;
        pendingHeight = pendingHeight - indent;
        // Replay writes back into the same row indexes. currentRow starts at row and advances once
        // per replayed row.
        model.currentRow = (short)row;
        model.relayoutRow = -1;
        model.currentLine = line;
        model.lineCount = (short)(line + 1);
        pendingFlush = false;
        currentScope = model.defaultScope;
        if(scopeStack != null)
        {
            scopeStack.removeAllElements();
            scopeStack = null;
        }
        scopeStack = new Stack();
        scopeStack.push(new Integer(currentScope));
        if("ext:lp:lp_navi".equals(model.url))
            margin = 1;
        try
        {
            // Runs before contentBytes is read below.
            model.saveBuffers();
            for(int index = row; index < model.capacity; index++)
                try
                {
                    if(pendingFlush)
                    {
                        markLineStart();
                        pendingFlush = false;
                    }
                    // Flag 16 reopens a scope that beginScope recorded, using the scope value
                    // stored in scripts.
                    if(GeneralUtils.hasFlag(model.marks[index], 16))
                        beginScope(PageState.findScriptValue(model, index), false);
                    if(pendingFlush)
                    {
                        markLineStart();
                        pendingFlush = false;
                    }
                    byte type = model.types[index];
                    byte subtype = model.subtypes[index];
                    // Type 0 is plain text, and type 4 with subtype 0 is linked text.
                    if(type == 0 || type == 4 && subtype == 0)
                    {
                        // skip the record header to the text index and the stored break slot
                        int position = model.recordStarts[index];
                        if(model.subtypes[index] == 0)
                            position += 4;
                        // 8 bytes skip the colour key and the first zero int, and 4 more skip the
                        // second int, matching the layout in writeChars.
                        position += 8;
                        position += 4;
                        int textIndex = GeneralUtils.readInt(model.contentBytes, position);
                        position += 4;
                        int slot = GeneralUtils.readShort(model.contentBytes, position);
                        // Every text row is re-broken with the page font saved in pageFont.
                        textFont = model.pageFont;
                        placeText((char[])model.texts.elementAt(textIndex), true, slot, GeneralUtils.hasFlag(model.marks[index], 2));
                    } else
                    {
                        // Known real sizes recorded by setImage or setPosition replace the
                        // placeholder size before the row is placed again.
                        if(model.realWidths[index] > 0 && model.realHeights[index] > 0)
                        {
                            model.widths[index] = model.realWidths[index];
                            model.heights[index] = model.realHeights[index];
                        }
                        addItem(model.widths[index], model.heights[index], GeneralUtils.hasFlag(model.marks[index], 2));
                        // The first zero-size entry row met during the replay becomes the next
                        // relayout point.
                        if(model.subtypes[index] == 6 && model.heights[index] == 0 && model.widths[index] == 0 && model.relayoutRow == -1)
                            model.relayoutRow = (short)index;
                    }
                    // Flag 32 closes a scope, and flag 4 ends the line, as they did when the rows
                    // were first written.
                    if(GeneralUtils.hasFlag(model.marks[index], 32))
                        endScope(false);
                    if(GeneralUtils.hasFlag(model.marks[index], 4))
                        flushPending();
                    if(index < model.capacity)
                        model.currentRow++;
                }
                catch(Exception ignored) { }

        }
        catch(Exception exception)
        {
            return;
        }
        finally
        {
            // Bit 2 of renderMode is set however the replay ends.
            model.renderMode |= 2;
        }
    }

    public final void setTitle(String title)
    {
        model.charset = title;
    }

    /**
     * Writes the url as a link record in the style stream, then writes the text linked to that
     * record's offset.
     */
    public final void addTitledLink(String text, String url)
    {
        byte bytes[] = GeneralUtils.encode(url);
        int record = writeRecord(-1, -1, false, false, (byte)0, bytes);
        writeText(text, record);
    }

    public final int writeRecord(int value, boolean second, byte kind, byte data[])
    {
        return writeRecord(value, -1, false, second, kind, data);
    }

    /**
     * Appends a link record to the style stream: tag byte 4, value, two booleans, kind, the data
     * bytes and extra. It returns the record's start offset, which text and entries take as their
     * record argument. Null or empty data returns -1, so text written with that result is
     * unlinked.
     */
    public final int writeRecord(int value, int extra, boolean first, boolean second, byte kind, byte data[])
    {
        int position = -1;
        if(data == null || data.length == 0)
            return -1;
        try
        {
            position = model.styleStream.size();
            indexOut.writeByte(4);
            indexOut.writeInt(value);
            indexOut.writeBoolean(first);
            indexOut.writeBoolean(second);
            indexOut.writeByte(kind);
            GeneralUtils.writeBytes(indexOut, data);
            indexOut.writeInt(extra);
        }
        catch(Exception exception) { }
        return position;
    }

    public final void addText(String text, int record)
    {
        writeText(text, record);
    }

    public final void addText(String text)
    {
        writeText(text, -1);
    }

    /**
     * Null or empty text adds nothing.
     */
    public final void writeText(String text, int record)
    {
        if(text == null || text.length() == 0)
        {
            return;
        } else
        {
            writeChars(text.toCharArray(), record);
            return;
        }
    }

    /**
     * Decodes the bytes into the reused buffer and writes the resulting chars as text.
     */
    private void writeTextBytes(byte bytes[], int record)
    {
        if(bytes == null || bytes.length == 0)
        {
            return;
        } else
        {
            if(textBuffer == null)
                textBuffer = new StringBuffer(128);
            else
                textBuffer.setLength(0);
            GeneralUtils.decode(bytes, 0, bytes.length, textBuffer);
            writeChars(GeneralUtils.toChars(textBuffer), record);
            return;
        }
    }

    /**
     * A text record holds an optional record int, the colour key, two zero ints, the index of the
     * chars in texts, and the break slot. layoutFrom reads it back at these offsets.
     */
    private void writeChars(char chars[], int record)
    {
        if(chars == null || chars.length == 0)
            return;
        try
        {
            // Plain text becomes a type 0 row. Linked text becomes type 4 with subtype 0 and
            // starts with the record offset.
            if(record == -1)
            {
                appendByte(0);
            } else
            {
                putByte(4, 0);
                contentOut.writeInt(record);
            }
            // Linked text takes linkKey while textKey still holds its starting value.
            if(record != -1 && textKey == 0xa1ffffff)
                contentOut.writeInt(resolveKey(linkKey));
            else
                contentOut.writeInt(resolveKey(textKey));
            contentOut.writeInt(0);
            contentOut.writeInt(0);
            if(model.texts == null)
                model.texts = new Vector();
            // The index is written before the chars are added, so it names their slot in texts.
            contentOut.writeInt(model.texts.size());
            model.texts.addElement(chars);
            // The text is laid out after the header, so its break slot is the record's last field.
            int slot = placeText(chars, false, -1, false);
            contentOut.writeShort(slot);
        }
        catch(Exception exception) { }
    }

    // The two default keys pass through; any other colour is blended with the current scope
    private final int resolveKey(int color)
    {
        if(color == 0xa1ffffff || color == 0xa2ffffff)
            return color;
        else
            return GradientBarPainter.blendColors(color, currentScope);
    }

    public final int addEntry(byte name[], int width, int height, int record, byte data[])
    {
        return addEntry(name, width, height, 0, false, record, data);
    }

    /**
     * Adds a named resource row of type 6, or type 4 with subtype 6 when linked. Its record holds
     * [record int], the name index, the data bytes, a flag byte and an optional value int. A row
     * with zero width and height becomes the relayout point while state is 0, so it can be
     * replayed once setImage learns the real size. It returns the row, or -1 for an empty name or
     * a negative size.
     */
    public final int addEntry(byte name[], int width, int height, int value, boolean extraFlag, int record, byte data[])
    {
        short row = -1;
        if(name == null || name.length == 0)
            return -1;
        if(width < 0 || height < 0)
            return -1;
        try
        {
            if(record == -1)
            {
                appendByte(6);
            } else
            {
                putByte(4, 6);
                contentOut.writeInt(record);
            }
            if(width == 0 && height == 0 && model.relayoutRow == -1 && state == 0)
                model.relayoutRow = model.currentRow;
            row = model.currentRow;
            addItem(width, height, false);
            int nameIndex = model.names.size();
            contentOut.writeInt(nameIndex);
            // The row is registered through addTokenId before its name is appended to names.
            model.addTokenId(model.currentRow);
            model.names.addElement(GeneralUtils.decodeString(name));
            GeneralUtils.writeBytes(contentOut, data);
            if(value != 0)
            {
                contentOut.writeByte(1);
                contentOut.writeInt(value);
            } else
            {
                contentOut.writeByte(0);
            }
        }
        catch(Exception exception)
        {
            return row;
        }
        return row;
    }

    /**
     * Binds a loaded resource to its name entries. An entry "id:key:value" whose key equals name
     * is renamed to value. Both that entry and exact matches get the index of the frame about to
     * be appended. For example, name "logo" turns "id:logo:pic.png" into "pic.png".
     */
    public final void setImage(String name, Image image, byte data[], int width, int height)
    {
        try
        {
            int count = model.names.size();
            for(int index = 0; index < count;)
            {
                String entry = (String)model.names.elementAt(index);
                if(entry.startsWith("id:"))
                {
                    String rest = entry.substring(3);
                    String value = rest.substring(rest.indexOf(":") + 1);
                    if(name.equals(rest.substring(0, rest.indexOf(":"))))
                    {
                        model.names.setElementAt(value, index);
                        model.tagIds[index] = (short)model.frames.size();
                    }
                    index++;
                    continue;
                }
                if(!name.equals(entry))
                {
                    index++;
                    continue;
                }
                model.tagIds[index] = (short)model.frames.size();
                short row = model.tagOffsets[index];
                // Only rows without a size yet take the real size, which layoutFrom applies on the
                // next replay.
                if(model.widths[row] <= 0 || model.heights[row] <= 0)
                {
                    model.realWidths[row] = (short)width;
                    model.realHeights[row] = (short)height;
                }
                // The loop goes past the first exact match only when tokenStart differs from
                // tokenCount.
                if(model.tokenStart != model.tokenCount)
                {
                    index++;
                    continue;
                }
                break;
            }

            // When raw data is given, the frame slot holds null and the data goes to images at the
            // same index.
            if(data == null)
                model.frames.addElement(image);
            else
                model.frames.addElement(null);
            model.images.addElement(data);
        }
        catch(Exception exception) { }
    }

    /**
     * Adds only a select element of type 3 to anchors, with no row or layout, and returns its
     * anchor index.
     */
    public final int addSelect(byte first[], byte second[], byte third[], byte flagA, byte flagB)
    {
        return addSelect(first, second, third, flagA, flagB, (byte)1);
    }

    public final int addSelect(byte first[], byte second[], byte third[], byte flagA, byte flagB, 
            byte flagC)
    {
        ElementInfo element = new ElementInfo((byte)3);
        element.items.addElement(first);
        element.items.addElement(second);
        element.items.addElement(third);
        element.scratch[0] = flagA;
        element.scratch[1] = flagB;
        element.scratch[2] = flagC;
        int index = model.anchors.size();
        model.anchors.addElement(element);
        return index;
    }

    /**
     * Adds a separator element of type 41 with three null items and no row. On encoding-0 pages it
     * also sets leftMargin to 20003 when the current value is not valid.
     */
    public final int addSeparator()
    {
        ElementInfo element = new ElementInfo((byte)41);
        element.items.addElement(null);
        element.items.addElement(null);
        element.items.addElement(null);
        int index = model.anchors.size();
        model.anchors.addElement(element);
        if(model.encoding == 0 && !GeneralUtils.isValid(model.leftMargin))
            model.leftMargin = 20003;
        return index;
    }

    /**
     * A single-line field with a 1024-char limit. A value that fails to decode is left null.
     */
    public final int addTextInput(byte name[], byte value[], byte action[])
    {
        String text = null;
        try
        {
            text = GeneralUtils.decodeString(value);
        }
        catch(Exception exception) { }
        return addTextField(name, text, action, 1, -1, 1024, 0, -1, -1, false, false, 0, (byte)1);
    }

    /**
     * Adds a text field row of type 12. Rows are clamped to 1..5, with type 18 defaulting to 3,
     * and maxLength outside 1..8192 becomes 8192. It returns -1.
     */
    public final int addTextField(byte name[], String value, byte action[], int rows, int columns, int maxLength, int type, 
            int index, int formIndex, boolean dirty, boolean locked, int extra, byte inline)
    {
        if(rows <= 0 && type == 18)
            rows = 3;
        if(rows <= 0)
            rows = 1;
        if(rows > 5)
            rows = 5;
        if(maxLength <= 0 || maxLength > 8192)
            maxLength = 8192;
        ElementInfo element = new ElementInfo((byte)12, (byte)type);
        element.name = name;
        element.value = value;
        element.extra = GeneralUtils.encode(value);
        element.action = action;
        element.indexA = index;
        element.indexB = formIndex;
        element.dirty = dirty;
        element.locked = locked;
        element.scratch[0] = (byte)rows;
        element.scratch[1] = (byte)columns;
        // maxLength is packed big-endian into two bytes. For example, 1024 gives 4 and 0.
        element.scratch[2] = (byte)(maxLength >> 8);
        element.scratch[3] = (byte)maxLength;
        GeneralUtils.putInt(element.scratch, 4, extra);
        putByte(12, type);
        model.links[model.currentRow] = (short)model.anchors.size();
        model.anchors.addElement(element);
        int height = GeneralUtils.fontHeight(defaultFont);
        int width = maxWidth;
        if(inline == 0)
        {
            // A field with inline 0 takes only what is left of the line. For example, maxWidth
            // 240, offset 100 and margin 3 give 143 - 7 = 136.
            width = width - offset + margin;
            element.closed = true;
        }
        // If no width remains, the field moves to a new line and takes the full width less the
        // margins.
        if((width = width - (margin << 1) - 1) <= 1)
        {
            newLine(false, true);
            width = maxWidth - (margin << 1) - 1;
        }
        height += 6;
        // For example, font height 12 and 3 rows give (12 + 6) * 3 + 2 = 56.
        height *= rows;
        height += 2;
        addItem(width, height, false);
        return -1;
    }

    /**
     * Adds a full-width button row whose scratch holds the encoded label. The 136 passed to
     * putByte is stored as the byte -120, matching the element's subtype.
     */
    private int addButton(byte name[], String value, byte action[], String label)
    {
        ElementInfo element = new ElementInfo((byte)12, (byte)-120);
        element.name = name;
        element.value = value;
        try
        {
            element.scratch = GeneralUtils.encode(label);
        }
        catch(Exception exception) { }
        element.action = action;
        element.indexA = -1;
        putByte(12, 136);
        model.links[model.currentRow] = (short)model.anchors.size();
        model.anchors.addElement(element);
        int height = GeneralUtils.fontHeight(defaultFont);
        int width = maxWidth - (margin << 1) - 1;
        height += 6;
        height += 2;
        addItem(width, height, false);
        return -1;
    }

    /**
     * Adds a 14 by 14 check box row. An empty value becomes "on", and checked sets both closed and
     * empty.
     */
    public final int addCheckBox(byte name[], byte value[], int index, boolean checked, int type, byte action[], boolean dirty, boolean hidden)
    {
        ElementInfo element = new ElementInfo((byte)12, (byte)type);
        element.name = name;
        try
        {
            element.value = GeneralUtils.decodeString(value);
        }
        catch(Exception exception) { }
        if(GeneralUtils.isEmpty(element.value))
            element.value = "on";
        element.extra = value;
        element.action = action;
        element.indexA = index;
        element.closed = checked;
        element.empty = checked;
        element.dirty = dirty;
        element.hidden = hidden;
        putByte(12, type);
        model.links[model.currentRow] = (short)model.anchors.size();
        model.anchors.addElement(element);
        addItem(14, 14, false);
        return -1;
    }

    public final int addSubmitButton(byte name[], byte value[], int index, byte action[])
    {
        return addFormButton(name, value, index, 4, action);
    }

    /**
     * Adds a button row sized to its label plus 30, capped at the width between the margins, with
     * height font + 6. For example, a label 40 wide gives 70. It returns the button's row.
     */
    public final int addFormButton(byte name[], byte value[], int index, int type, byte action[])
    {
        ElementInfo element = new ElementInfo((byte)12, (byte)type);
        element.name = name;
        try
        {
            element.value = GeneralUtils.decodeString(value);
        }
        catch(Exception exception) { }
        try
        {
            element.label = GeneralUtils.decodeString((byte[])null);
        }
        catch(Exception exception) { }
        String label = element.label;
        // An empty label falls back to the value, then a standard label by type. State 1 skips
        // the fallbacks.
        if(GeneralUtils.isEmpty(label) && state != 1)
            label = element.value;
        if(GeneralUtils.isEmpty(label) && state != 1)
            if(type == 4 || type == 28)
                label = element.label = WebClient.messages[1];
            else
            if(type == 5)
                label = element.label = WebClient.messages[2];
        element.action = action;
        element.indexA = index;
        element.extra = GeneralUtils.encode(element.value);
        int width = GeneralUtils.stringWidth(defaultFont, label);
        int height = GeneralUtils.fontHeight(defaultFont);
        height += 6;
        width += 30;
        int available = maxWidth - (margin << 1);
        if(width > available)
            width = available;
        putByte(12, type);
        short row = model.currentRow;
        model.links[model.currentRow] = (short)model.anchors.size();
        model.anchors.addElement(element);
        addItem(width, height, false);
        return row;
    }

    /**
     * Adds only an element to anchors, with no row or layout, and returns its anchor index.
     */
    public final int addActionBox(byte name[], byte value[], int index, byte action[])
    {
        ElementInfo element = new ElementInfo((byte)12, (byte)7);
        element.name = name;
        element.action = action;
        element.extra = value;
        element.indexA = index;
        try
        {
            element.value = GeneralUtils.decodeString(value);
        }
        catch(Exception exception) { }
        int anchor = model.anchors.size();
        model.anchors.addElement(element);
        return anchor;
    }

    /**
     * Adds a row of type 12, subtype 8, that carries a resource name like addEntry and also a link
     * element. It returns the row, or -1 when source is empty or a size is negative. A zero size
     * marks it for relayout whatever the state.
     */
    public final int addFormLink(int index, byte name[], byte action[], byte source[], byte data[], int width, int height)
    {
        short row = -1;
        if(source == null || source.length == 0)
            return -1;
        if(width < 0 || height < 0)
            return -1;
        try
        {
            putByte(12, 8);
            if(width == 0 && height == 0 && model.relayoutRow == -1)
                model.relayoutRow = model.currentRow;
            row = model.currentRow;
            addItem(width, height, false);
            int nameIndex = model.names.size();
            contentOut.writeInt(nameIndex);
            model.addTokenId(model.currentRow);
            model.names.addElement(GeneralUtils.decodeString(source));
            GeneralUtils.writeBytes(contentOut, data);
            ElementInfo element = new ElementInfo((byte)12, (byte)8);
            element.name = name;
            element.action = action;
            element.indexA = index;
            model.links[model.currentRow] = (short)model.anchors.size();
            model.anchors.addElement(element);
        }
        catch(Exception exception)
        {
            return row;
        }
        return row;
    }

    /**
     * Builds one option as {label, encoded value, Boolean selected}, the shape that both
     * addSelectList methods read.
     */
    public static final Object[] makeArgs(String label, String value, boolean selected)
    {
        Object args[] = null;
        try
        {
            args = new Object[3];
            args[0] = label;
            args[1] = GeneralUtils.encode(value);
            args[2] = new Boolean(selected);
        }
        catch(Exception exception) { }
        return args;
    }

    /**
     * Single selection stores one index, and -1 becomes 0 when options exist. Multiple selection
     * stores one byte per option, taken from each option's Boolean. The width gets 30 added and is
     * clamped between 30 and the space between the margins. For example, 100 becomes 130.
     */
    public final int addSelectList(byte name[], byte action[], boolean multiple, boolean dirty, int index, byte selected, Vector options, int width)
    {
        ElementInfo element = new ElementInfo((byte)12, (byte)14);
        element.name = name;
        element.action = action;
        element.scratch[0] = multiple ? (byte)1 : 0;
        element.dirty = dirty;
        element.indexA = index;
        element.indexB = -1;
        options.trimToSize();
        element.children = options;
        if(!multiple)
        {
            if(selected == -1 && options.size() > 0)
                selected = 0;
            element.selection = (new byte[] {
                selected
            });
        } else
        {
            element.selection = new byte[options.size()];
            for(int i = 0; i < element.selection.length; i++)
                if(((Boolean)((Object[])element.children.elementAt(i))[2]).booleanValue())
                    element.selection[i] = 1;

        }
        // initialSelection starts as a copy of the initial selection.
        element.initialSelection = new byte[element.selection.length];
        System.arraycopy(element.selection, 0, element.initialSelection, 0, element.initialSelection.length);
        int available = maxWidth - (margin << 1);
        int height = GeneralUtils.fontHeight(defaultFont);
        height += 5;
        width += 20;
        width += 10;
        if(width > available)
            width = available;
        if(width < 30)
            width = 30;
        putByte(12, 14);
        model.links[model.currentRow] = (short)model.anchors.size();
        model.anchors.addElement(element);
        addItem(width, height, false);
        return -1;
    }

    /**
     * The selection comes from the first option whose value bytes equal value. A match sets that
     * option's byte in a multiple select, or the single index otherwise. The width comes from the
     * selected label, plus 30, with the same clamps as the other overload.
     */
    public final int addSelectList(byte name[], byte value[], boolean multiple, int index, int formIndex, byte selected, Vector options)
    {
        ElementInfo element = new ElementInfo((byte)12, (byte)14);
        element.name = name;
        element.scratch[0] = multiple ? (byte)1 : 0;
        element.indexA = index;
        element.indexB = formIndex;
        options.trimToSize();
        element.children = options;
        if(multiple)
            element.selection = new byte[options.size()];
        else
            element.selection = (new byte[] {
                selected
            });
        try
        {
            int match = -1;
            for(int i = 0; i < element.children.size(); i++)
                if(GeneralUtils.bytesEqual((byte[])((Object[])element.children.elementAt(i))[1], value))
                {
                    match = i;
                    break;
                }

            if(match != -1)
                if(multiple)
                    element.selection[match] = 1;
                else
                    element.selection[0] = (byte)match;
        }
        catch(Exception exception) { }
        // Here initialSelection is the same array as selection, so changes to one show in the other.
        element.initialSelection = element.selection;
        String label = null;
        // A label exists only for a single select whose index is in range.
        if(element.scratch[0] == 0 && element.selection[0] >= 0 && element.selection[0] < element.children.size())
            label = (String)((Object[])element.children.elementAt(element.selection[0]))[0];
        int width = GeneralUtils.stringWidth(textFont, label);
        int available = maxWidth - (margin << 1);
        int height = GeneralUtils.fontHeight(defaultFont);
        height += 5;
        width += 20;
        width += 10;
        if(width > available)
            width = available;
        if(width < 30)
            width = 30;
        putByte(12, 14);
        model.links[model.currentRow] = (short)model.anchors.size();
        model.anchors.addElement(element);
        addItem(width, height, false);
        return -1;
    }

    /**
     * Closes the line if it holds anything and marks the current row with flag 4, so layoutFrom
     * ends the line after that row as well.
     */
    public final void endBlock()
    {
        newLine(false, false);
        setFlags(4);
    }

    /**
     * A full-width spacing row 1 pixel high.
     */
    public final void addNewline()
    {
        addSpacing(0, 0x10101);
    }

    /**
     * Adds a type 27 row with a record of 1, mode and value. Its full width wraps it onto its own
     * line when the line already holds content.
     */
    private void addSpacing(int mode, int value)
    {
        appendByte(27);
        addItem(maxWidth, 1, false);
        try
        {
            contentOut.writeInt(1);
            contentOut.writeInt(mode);
            contentOut.writeInt(value);
        }
        catch(Exception exception) { }
    }

    /**
     * ORs flags into the current row's marks. Nothing happens before the first row exists.
     */
    private void setFlags(int flags)
    {
        if(model == null || model.currentRow < 0)
        {
            return;
        } else
        {
            model.marks[model.currentRow] = (short)GeneralUtils.setFlag(model.marks[model.currentRow], flags);
            return;
        }
    }

    /**
     * Pushes scope and makes it current, unless it is 0. With record, it marks the next row, not
     * yet written, with flag 16 and saves (row, scope) in scripts so layoutFrom can reopen the
     * scope. It then closes a non-empty line and stamps the line's scope.
     */
    private void beginScope(int scope, boolean record)
    {
        try
        {
            scopeStack.push(new Integer(scope));
            if(scope != 0)
                currentScope = scope;
            if(record)
            {
                model.marks[model.currentRow + 1] = (short)GeneralUtils.setFlag(model.marks[model.currentRow + 1], 16);
                int entry[] = new int[2];
                entry[0] = model.currentRow + 1;
                entry[1] = scope;
                model.scripts.addElement(entry);
            }
            flushPending();
            markScope();
        }
        catch(Exception exception) { }
    }

    /**
     * Pops one scope and restores the innermost non-zero one. With record, it drops the matching
     * scripts entry when no row was added since the scope began, then marks the current row with
     * flag 32 for replay.
     */
    private void endScope(boolean record)
    {
        try
        {
            if(!scopeStack.empty())
                scopeStack.pop();
            // the innermost non-zero scope wins, else the page default
            int i;
            // For example, a stack of [default, X, 0] after the pop gives X.
            for(i = scopeStack.size() - 1; i >= 0 && ((Integer)scopeStack.elementAt(i)).intValue() == 0; i--) { }
            currentScope = i >= 0 ? ((Integer)scopeStack.elementAt(i)).intValue() : model.defaultScope;
        }
        catch(Exception exception)
        {
            currentScope = model.defaultScope;
        }
        if(record)
        {
            if(model.scripts.size() != 0)
            {
                int nextRow = model.currentRow + 1;
                if(((int[])model.scripts.elementAt(model.scripts.size() - 1))[0] == nextRow)
                    model.scripts.removeElementAt(model.scripts.size() - 1);
            }
            setFlags(32);
        }
        newLine(false, false);
        markScope();
    }

    /**
     * Adds a full-width link row built from the node. Its kind is the low bit of the node's flags.
     */
    public final void addLinkItem(DomNode node)
    {
        byte kind = (byte)(node.flags & 1);
        ElementInfo element = new ElementInfo((byte)-120, kind);
        element.value = node.tagName;
        element.action = GeneralUtils.encode(node.attrValue);
        element.indexA = node.startOffset;
        element.indexB = node.endOffset;
        element.scratch[0] = node.flags;
        int width = maxWidth - (margin << 1);
        int height = GeneralUtils.fontHeight(defaultFont) + 6;
        putByte(-120, kind);
        model.links[model.currentRow] = (short)model.anchors.size();
        model.anchors.addElement(element);
        addItem(width, height, false);
    }

    /**
     * Adds a full-width row holding obj, of type 31 when alternate is set and 30 otherwise.
     */
    public final void addObject(Object obj, boolean alternate)
    {
        int type = alternate ? 31 : 30;
        ElementInfo element = new ElementInfo((byte)12, (byte)type);
        element.children = new Vector(1);
        element.children.addElement(obj);
        int width = maxWidth - (margin << 1);
        int height = GeneralUtils.fontHeight(defaultFont);
        height += 5;
        putByte(12, type);
        model.links[model.currentRow] = (short)model.anchors.size();
        model.anchors.addElement(element);
        addItem(width, height, false);
    }

    /**
     * The tag is lowercased and split at its first '|' into a name and an argument. For example,
     * "search_box|q" adds a search field named q. Unknown names add nothing.
     */
    public final void addSpecialTag(String tag)
    {
        if(tag == null)
            return;
        String name = tag.toLowerCase();
        String argument = "";
        int separator;
        if((separator = name.indexOf('|')) != -1)
        {
            argument = name.substring(separator + 1, name.length());
            name = name.substring(0, separator);
        }
        if("search_box".equals(name))
        {
            addTextField(argument.getBytes(), WebClient.messages[3], null, 1, 40, 150, 0, 1, -1, false, false, 0, (byte)0);
        } else
        if("url_box".equals(name))
            addUserInfo();
        else
        if("history_rec".equals(name))
            addHistory();
        else
        if("traffic_stat".equals(name))
        {
            endBlock();
            writeText(WebClient.messages[9] + GeneralUtils.formatSize(MemoryMonitor.trafficBytes), -1);
        } else
        if("color_div_start".equals(name))
            addColorDiv((byte)0);
        else
        if("color_div_end".equals(name))
            addColorDiv((byte)1);
    }

    /**
     * Adds a button that uses "ext:uip" as both its name and its action.
     */
    public final void addUserInfo()
    {
        byte bytes[] = GeneralUtils.encode("ext:uip");
        addButton(bytes, MemoryMonitor.userInfoName, bytes, WebClient.messages[2]);
    }

    /**
     * Writes history newest first. Each entry is ">>" followed by its title, cut to fit the width
     * left minus 24 and linked to a record of the entry's value, and each entry ends its own
     * block.
     */
    public final void addHistory()
    {
        for(int i = GradientBarPainter.historyEntries.size() - 1; i >= 0; i--)
        {
            DomNode entry = (DomNode)GradientBarPainter.historyEntries.elementAt(i);
            String title = GeneralUtils.ellipsize(entry.tagName, maxWidth - 24 - offset, textFont, "..");
            byte prefix[] = GeneralUtils.encode(">>");
            writeTextBytes(prefix, -1);
            byte titleBytes[] = GeneralUtils.encode(title);
            int record = writeRecord(-1, -1, false, false, entry.flags, GeneralUtils.encode(entry.attrValue));
            writeTextBytes(titleBytes, record);
            endBlock();
        }

    }

    /**
     * Mode 0 opens a recorded scope of 0xef000000. Mode 1 closes it and adds a spacing row
     * carrying the same value.
     */
    private void addColorDiv(byte mode)
    {
        if(mode == 0)
            beginScope(0xef000000, true);
        else
        if(mode == 1)
        {
            endScope(true);
            addSpacing(1, 0xef000000);
        }
    }

    /**
     * Kinds 1, 2 and 16 write a message text. Any kind then closes the line if it holds anything.
     */
    public final void addStandardItem(int kind)
    {
        switch(kind)
        {
        case 1:
            newLine(false, false);
            writeText(WebClient.messages[49], -1);
            newLine(false, false);
            break;

        case 2:
            if(GeneralUtils.status != 0)
                writeText(WebClient.messages[48], -1);
            else
                writeText(WebClient.messages[50], -1);
            break;

        case 16:
            writeText(WebClient.messages[51], -1);
            break;
        }
        newLine(false, false);
    }

    public final void clearTextBuffer()
    {
        if(textBuffer != null)
        {
            textBuffer.setLength(0);
            textBuffer = null;
        }
    }

    /**
     * Adds text at a fixed position with no wrapping. The record matches writeChars, except that
     * the third int holds the font for style and size. A width or height of 0 is measured from the
     * text, and a single-segment break table {0} is registered for the row.
     */
    public final void addTextElement(int x, int y, int width, int height, byte text[], int color, int style, int size, int record)
    {
        try
        {
            if(record == -1)
            {
                appendByte(0);
            } else
            {
                putByte(4, 0);
                contentOut.writeInt(record);
            }
            contentOut.writeInt(color);
            contentOut.writeInt(0);
            contentOut.writeInt(GeneralUtils.getFont(style, size));
            if(model.texts == null)
                model.texts = new Vector();
            contentOut.writeInt(model.texts.size());
            char chars[] = GeneralUtils.decodeChars(text);
            model.texts.addElement(chars);
            if(width == 0)
                width = GeneralUtils.textWidth(GeneralUtils.getFont(style, size), chars);
            if(height == 0)
                height = GeneralUtils.fontHeight(GeneralUtils.getFont(style, size));
            setPosition(x, y, width, height);
            contentOut.writeShort(model.pushState(model.currentRow, new int[] {
                0
            }));
        }
        catch(Exception exception) { }
    }

    /**
     * Adds a type 11 row at a fixed box that carries one int.
     */
    public final void addRegion(int value, int x, int y, int width, int height)
    {
        appendByte(11);
        setPosition(x, y, width, height);
        try
        {
            contentOut.writeInt(value);
        }
        catch(Throwable throwable) { }
    }

    /**
     * Adds a type 14 row and makes it the new anchor, so later rows are placed relative to it. The
     * previous box's links entry points to this row, which chains the boxes.
     */
    public final void addBox(int x, int y, int width, int height, int flags, int value)
    {
        short previous = anchorIndex;
        appendByte(14);
        anchorIndex = model.currentRow;
        if(previous != -1)
            model.links[previous] = anchorIndex;
        setPosition(x, y, width, height);
        try
        {
            contentOut.writeByte(flags);
            contentOut.writeShort(value);
        }
        catch(Throwable throwable) { }
    }

    /**
     * Adds a type -126 row that holds only a positioned box.
     */
    public final void addPosition(int x, int y, int width, int height)
    {
        appendByte(-126);
        setPosition(x, y, width, height);
    }

    /**
     * Adds only a row of type 12, subtype 6, with no box.
     */
    public final void addLineBreak()
    {
        putByte(12, 6);
    }

    /**
     * Positions the current row at x, y, offset by the anchor box when this row is not the anchor
     * itself. Bit 0 of the anchor record's first byte decides whether the row is hidden. For a row
     * other than the anchor, scrollY grows to the row's bottom plus 4, capped at limit. For
     * example, y 50, baseY 100 and height 20 give 174.
     */
    public final void setPosition(int x, int y, int width, int height)
    {
        markRowLine();
        short baseX = 0;
        int baseY = 0;
        boolean hidden = true;
        if(anchorIndex != -1)
        {
            if(model.currentRow != anchorIndex)
            {
                baseX = model.lefts[anchorIndex];
                baseY = model.tops[anchorIndex];
            }
            model.saveBuffers();
            hidden = (model.contentBytes[model.recordStarts[anchorIndex]] & 1) != 0;
        }
        model.lefts[model.currentRow] = (short)(x + baseX);
        model.tops[model.currentRow] = y + baseY;
        // Hidden rows show as zero size, while realWidths and realHeights keep the real size.
        model.widths[model.currentRow] = hidden ? 0 : (short)width;
        model.heights[model.currentRow] = hidden ? 0 : height;
        model.realWidths[model.currentRow] = (short)width;
        model.realHeights[model.currentRow] = height;
        if(model.currentRow != anchorIndex)
            model.scrollY = Math.min(limit, Math.max(y + baseY + height + 4, model.scrollY));
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }
}
