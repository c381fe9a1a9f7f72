/*
 * Draws text with bitmap fonts and runs a small modal menu on top of that text drawing. Fonts go
 * into slots through allocateFonts and then loadFont, and glyphIndex maps characters to sprite
 * frames through per-font class offsets. measureWidth, wrapText and drawGlyphs walk a string the
 * same way: glyph width plus frame x offset, blank width for characters with no glyph, and "|f"
 * plus a digit switching the font. showMenu sets up the static menu state, computes the box and
 * registers one touch area per item. Each frame, updateText grows the open animation and handles
 * keys, and renderText then draws the menu or, once dirty is set, releases it. textSlots
 * separately hold byte arrays of NUL-separated UTF-8 strings that readString decodes.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static and shared, so only one menu can be open at a time, and the font tables
 * serve every caller.
 */
public class TextRenderer {
    /**
     * A '|' marks a tag whose kind is given by the character that follows it.
     */
    static final char CMD_CHAR = '|';
    static final char FONT_CHAR = 'f';
    /**
     * In wrapText a "|h" tag starts a new group of lines, and drawText removes a leading
     * four-character "|h" tag before drawing.
     */
    static final char COLOR_INT_START = 'h';
    /**
     * drawText and showMenu compare only the low byte of an alignment option against these values.
     */
    static final int ALIGN_CENTER = 1;
    static final int ALIGN_LEFT = 4;
    static final int ALIGN_RIGHT = 8;
    static final int ALIGN_JUSTIFY = 128;
    /**
     * Index into the per-font arrays, used until a "|f" tag overrides it; several methods swap it
     * temporarily and restore it afterwards.
     */
    public static int currentFont;
    /**
     * Set by updateText when an item is chosen or a menu without selectable items is dismissed;
     * renderText then releases the menu and returns true, and showMenu clears it.
     */
    static boolean dirty = false;
    /**
     * Nine slots, each holding a caller's byte array of NUL-separated UTF-8 strings or null.
     */
    static byte[][] textSlots = new byte[9][];
    static boolean hasEnabledItem;
    /**
     * Stays -1 until allocateFonts runs, which makes that allocation happen once and bounds
     * findFreeSlot.
     */
    private static int slotCount = -1;
    static boolean hasIcon = false;
    static Image icon = null;
    static int animWidth = 0; // shr 16 to get actual width etc.
    static int animHeight = 0;
    static int animX = 0;
    static int animY = 0;
    /**
     * Box geometry in pixels that showMenu computes and renderText and the touch areas reuse.
     */
    static short boxX = 0;
    static short boxY = 0;
    static short boxWidth = 0;
    static short boxHeight = 0;
    static short halfHeight = 0;
    static short halfWidth = 0;
    /**
     * A positive value replaces the font's line spacing as the menu row height.
     */
    public static int spacingOverride = 0;
    /**
     * True forces renderText to repaint the whole box; when false, only the rows of the old and
     * new selection are redrawn.
     */
    static boolean needsRedraw;
    static String[][] itemOptions = null;
    static String[] itemLabels = null;
    static byte lineHeight = 0;
    static byte itemCount = 0; // total item count
    /**
     * Range of selectable items that UP and DOWN wrap within; both are -1 when nothing is
     * selectable.
     */
    static byte firstEnabled = 0;
    static byte lastEnabled = 0;
    /**
     * A value above 1 also makes fire cycle the item's options.
     */
    static byte[] itemState = null; // item state: >0 = selectable
    /**
     * Index of the highlighted item, or -1 when no item is selectable.
     */
    static byte selectedItem = 0;
    /**
     * Current option per item; this is the caller's array and is changed in place as options
     * cycle.
     */
    static byte[] optionIndex = null;
    /**
     * The item highlighted on the previous draw, so renderText can erase its bar; -1 right after
     * showMenu.
     */
    static byte prevItem = 0;
    /**
     * True only when showMenu received both an options array and an option-index array.
     */
    static boolean cyclingEnabled = false;
    /**
     * Per-font sprite id from SpriteDecoder.createSprite, used as the first index into frameImages
     * and frameOffsets.
     */
    public static byte[] imageSetIds = null;
    public static byte[][] fontMetrics = null; // [font][0=glyph width,1=glyph height]
    public static byte[] blankWidth = null; // advance for characters without a glyph, per font
    public static byte[] lineSpacing = null;
    private static char[][] glyphChars = null; // [font][glyph] character of each glyph
    /**
     * Digits, upper-case and lower-case letters are found by adding to these offsets, so each run
     * must be stored contiguously and in order in the glyph table.
     */
    private static byte[][] glyphClassOffsets = null; // [font][first '0', first 'A', first 'a', first other glyph]
    static String titleText; // menu title
    static boolean hasTitle;
    static int titleFontIndex;
    static boolean hasBackground;
    static byte[] optionCounts; // number of options per item
    static boolean hasSelectBar;
    static boolean useSelectedFont;
    static int selectedFontIndex = 0;
    static int alignment;
    static byte itemPadding;
    static byte halfPadding;
    static boolean[] itemIsCycle = null;
    static int ownerId;
    static int selectColor;
    static int titleBgColor;
    static int bgColor;
    static int frameColor;
    static int shadowColor;
    /**
     * Half the per-frame growth of the animated box in 16.16 fixed point; the box grows by twice
     * this value while its origin moves back by it, which keeps the box centred.
     */
    static int animStepX = 0;
    static int animStepY = 0;
    static byte iconWidth = 0;
    static byte iconHeight = 0;
    static byte iconOffsetY = 0;
    /**
     * While true, updateText grows the box each frame and neither input nor items are handled.
     */
    static boolean animating;
    /**
     * Cleared by updateText on frames where the box is still growing, so renderText draws only the
     * background.
     */
    static boolean drawItems = false;
    /**
     * Per-item value from the showMenu states argument; a plain item sets GameCanvas.state to it
     * when fired, and a cycling item passes it to handleGameEvent.
     */
    static byte[] itemActions = null;

    /**
     * Returns lines grouped as [group][line], with a new group begun by each "|h" tag. The width
     * of a character is its frame width plus the frame x offset, the offset being skipped only for
     * the text's very first character. A character without a glyph counts the font's blank width.
     * Example: glyphs 8 px wide with zero offset, a blank width of 4, maxWidth 30 and "aa bb". The
     * space brings the width to 20 and is remembered as the break. The second 'b' reaches 36, so
     * "aa" is emitted and the remaining width becomes 36 - 20 = 16. The result is [["aa","bb"]].
     */
    public static String[][] wrapText(String inputText, int maxWidth) {
        // Size of the per-group line-count table, and with it the number of groups the method can
        // record.
        byte lineCount = 20;
        int glyph = 0;
        char[] inputChars = inputText.toCharArray();
        int tmpFont = currentFont;
        Vector outputLines = new Vector();
        int lineWidth = 0;
        byte[] lineItemCount = new byte[lineCount];
        // Counts only lines already emitted in the group; the line still being built is added when
        // the group is closed.
        byte currentItemCount = 0;        // lines in the current group
        byte groupCount = 1;        // number of line groups
        int currentLineStart = 0;            // start position of current line
        int lastSpaceIndex = -1; // (-1 if no space since the line start)
        int lastSpaceTextWidth = 0; // for rollback after wrapping
        int i = 0;

        for (i = 0; i < inputChars.length; i++) {
            char currentChar = inputChars[i];
            // A '|' as the last character, or "|f" without a following character, throws an index
            // exception here, which is caught and ignored.
            if (currentChar == CMD_CHAR) {
                i++;
                try {
                    switch (inputChars[i]) {
                        case FONT_CHAR:
                            // The digit after "|f" selects the font used to measure the characters
                            // that follow it.
                            tmpFont = inputChars[i + 1] - '0';
                            i++;
                            break;
                        case COLOR_INT_START:
                            // "|h" starts a new group of lines; the tag stripped by drawText does not count toward the width
                            if (--i > 0) {
                                // The pre-increment counts the line being emitted on the next
                                // line, before the counter resets for the new group.
                                lineItemCount[groupCount - 1] = ++currentItemCount;
                                groupCount++;
                                currentItemCount = 0;
                                outputLines.addElement(new String(inputChars, currentLineStart, i - currentLineStart));
                                lastSpaceIndex = -1;
                                currentLineStart = i;
                            }
                            // The loop goes on to measure the three characters after the '|' as
                            // ordinary glyphs, so starting from their negative width cancels them
                            // out.
                            lineWidth = -measureWidth(new String(inputChars, currentLineStart + 1, 3), false);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                }
            } else if (currentChar == 0x0A) {
                outputLines.addElement(new String(inputChars, currentLineStart, i - currentLineStart));
                currentItemCount++;
                lastSpaceIndex = -1;
                currentLineStart = i + 1;
                lineWidth = 0;
                i = currentLineStart - 1;
            } else {
                // -1 means no glyph.
                glyph = glyphIndex(currentChar, tmpFont);
                if (glyph != -1) {
                    lineWidth += SpriteDecoder.frameImages[imageSetIds[tmpFont]][glyph].getWidth();
                    if (i > 0) {
                        lineWidth += SpriteDecoder.frameOffsets[imageSetIds[tmpFont]][glyph][0];
                    }
                } else {
                    lineWidth += blankWidth[tmpFont];
                }
                // A space that itself overflows is never recorded as a break point, so the wrap
                // falls at the previous space or becomes a plain cut.
                if (lineWidth >= maxWidth) {
                    if (lastSpaceIndex == -1) {
                        // With no space to break at, the cut falls before the character preceding
                        // the overflowing one, and that character opens the next line; the loop
                        // resumes at the overflowing character, so lineWidth restarts from the
                        // opening character's width.
                        i--;
                        outputLines.addElement(new String(inputChars, currentLineStart, i - currentLineStart));
                        currentItemCount++;
                        currentLineStart = i;
                        glyph = glyphIndex(inputChars[i], tmpFont);
                        lineWidth = glyph != -1 ? SpriteDecoder.frameImages[imageSetIds[tmpFont]][glyph].getWidth() : blankWidth[tmpFont];
                    } else {
                        // lastSpaceTextWidth already includes the space, so what remains is the
                        // width of the characters after it.
                        lineWidth -= lastSpaceTextWidth;
                        outputLines.addElement(new String(inputChars, currentLineStart, lastSpaceIndex - currentLineStart));
                        currentItemCount++;
                        // The space is dropped: the next line starts just after it.
                        currentLineStart = lastSpaceIndex + 1;
                        lastSpaceIndex = -1;
                    }
                } else if (currentChar == 0x20 || currentChar == 0x09) {
                    lastSpaceIndex = i;
                    lastSpaceTextWidth = lineWidth;
                }
            }
        }
        // The trailing text is always added as a line, even when empty, so every group has at
        // least one line.
        outputLines.addElement(new String(inputChars, currentLineStart, inputChars.length - currentLineStart));
        // The final group also counts its last, still open line.
        lineItemCount[groupCount - 1] = (byte) (currentItemCount + 1);
        i = 0;
        // Cuts the flat list of lines into groups in order, using the recorded count for each
        // group.
        String[][] outputText = new String[groupCount][];
        for (int j = 0; j < outputText.length; j++) {
            outputText[j] = new String[lineItemCount[j]];
            for (int k = 0; k < outputText[j].length; k++) {
                outputText[j][k] = (String) outputLines.elementAt(i++);
            }
        }
        outputLines = null;
        inputChars = null;
        return outputText;
    }

    /**
     * Called once per frame while a menu is open. It first advances the open animation and then
     * turns the pending key or touch into a selection change, an option change or a chosen state.
     * Animation example: boxWidth 100 and 5 steps give a step of 10 px, so the width starts at 20
     * and grows to 40, 60 and 80. Growing to 100 would reach the box width, so animating ends and
     * the full box is used.
     */
    public final static void updateText() {
        drawItems = true;
        if (animating) {
            // Addition binds tighter than the shift, so this compares the next size in whole
            // pixels with the final box size.
            if (animWidth + (animStepX << 1) >> 16 < boxWidth && animHeight + (animStepY << 1) >> 16 < boxHeight) {
                animWidth += animStepX << 1;
                animHeight += animStepY << 1;
                animX -= animStepX;
                animY -= animStepY;
                drawItems = false;
            } else animating = false;
        }
        // Input waits until the box has finished growing.
        if (!drawItems) return;
        if (GameCanvas.keyCode != 0 || GameCanvas.gameAction != 0) {
            // With nothing selectable, any key closes the menu: renderText sees dirty and releases it,
            // and the state switches to itemActions[0].
            if (!hasEnabledItem) {
                needsRedraw = true;
                dirty = true;
                if (itemActions != null)
                    GameCanvas.state = itemActions[0];
            } else {
                // Ids 1000 + k are the touch areas showMenu registers per item. Tapping the
                // selected item again counts as fire unless GameCanvas.skipIntro is set.
                if (GameCanvas.gameAction >= 1000 && itemState[GameCanvas.gameAction - 1000] > 0) {
                    if (selectedItem == GameCanvas.gameAction - 1000 && !GameCanvas.skipIntro) {
                        GameCanvas.gameAction = Canvas.FIRE;
                    } else {
                        needsRedraw = true;
                        prevItem = selectedItem;
                        selectedItem = (byte) (GameCanvas.gameAction - 1000);
                    }
                }
                // Selection wraps between firstEnabled and lastEnabled.
                if (GameCanvas.gameAction == Canvas.UP) {
                    needsRedraw = true;
                    prevItem = selectedItem;
                    selectedItem--;
                    if (selectedItem < firstEnabled) selectedItem = lastEnabled;
                    // The skip only starts when the item landed on has a state of exactly 0, and
                    // it never passes firstEnabled.
                    if (selectedItem > -1 && itemState[selectedItem] == 0)
                        while (selectedItem > firstEnabled && itemState[selectedItem] <= 0)
                            selectedItem--;
                }
                if (GameCanvas.gameAction == Canvas.DOWN) {
                    needsRedraw = true;
                    prevItem = selectedItem;
                    selectedItem++;
                    if (selectedItem > lastEnabled) selectedItem = firstEnabled;
                    if (selectedItem > -1 && itemState[selectedItem] == 0)
                        while (selectedItem < lastEnabled && itemState[selectedItem] <= 0)
                            selectedItem++;
                }
                // Plain items act on fire or key 5; cycling items use left and right, and use fire
                // only when their state is above 1.
                if (!cyclingEnabled || !itemIsCycle[selectedItem]) { // plain item
                    if (GameCanvas.gameAction == Canvas.FIRE || GameCanvas.keyCode == Canvas.KEY_NUM5) {
                        needsRedraw = true;
                        // Firing an unselectable item repaints the menu without changing state or
                        // closing it.
                        if (itemState[selectedItem] > 0) {
                            // A negative action closes the menu without changing GameCanvas.state.
                            if (itemActions[selectedItem] >= 0)
                                GameCanvas.state = itemActions[selectedItem];
                            dirty = true;
                        }
                    }
                } else { // item with options: left-right cycles them
                    // The soft key mapped to RIGHT is excluded so that it does not also cycle
                    // options.
                    if (GameCanvas.gameAction == Canvas.RIGHT && GameCanvas.keyCode != GameCanvas.rightSoftKey) {
                        needsRedraw = true;
                        // Moves to the next option, wrapping to 0 and skipping null entries; at
                        // least one non-null option must exist for this loop to end.
                        do
                            if (++optionIndex[selectedItem] >= optionCounts[selectedItem])
                                optionIndex[selectedItem] = 0;
                        while (itemOptions[selectedItem][optionIndex[selectedItem]] == null)
                            ;
                        GameCanvas.handleGameEvent(itemActions[selectedItem], optionIndex[selectedItem]);
                    }
                    if (GameCanvas.gameAction == Canvas.LEFT && GameCanvas.keyCode != GameCanvas.leftSoftKey) {
                        needsRedraw = true;
                        // Moves to the previous option, wrapping to the last one and skipping null
                        // entries.
                        do
                            if (--optionIndex[selectedItem] < 0)
                                optionIndex[selectedItem] = (byte) (optionCounts[selectedItem] - 1);
                        while (itemOptions[selectedItem][optionIndex[selectedItem]] == null)
                            ;
                        GameCanvas.handleGameEvent(itemActions[selectedItem], optionIndex[selectedItem]);
                    }
                    if ((GameCanvas.gameAction == Canvas.FIRE || GameCanvas.keyCode == Canvas.KEY_NUM5)
                            && itemState[selectedItem] > 1) {
                        needsRedraw = true;
                        do
                            if (++optionIndex[selectedItem] >= optionCounts[selectedItem])
                                optionIndex[selectedItem] = 0;
                        while (itemOptions[selectedItem][optionIndex[selectedItem]] == null)
                            ;
                        // The same advance as RIGHT, except that bit 7 of the index passed to the
                        // handler marks that the change came from fire.
                        GameCanvas.handleGameEvent(itemActions[selectedItem], (optionIndex[selectedItem] | 128));
                    }
                }
            }
            // Clears the key and action so the same input is not handled again on the next frame.
            GameCanvas.gameAction = 0;
            GameCanvas.keyCode = 0;
            GameCanvas.releasedAction = 0;
            GameCanvas.releasedKeyCode = 0;
        }
    }

    /**
     * Draws the menu and returns true only on the call that releases a dirty menu; every other
     * call returns false. When needsRedraw is set it paints the whole box; otherwise it repaints
     * just the rows of the old and new selection.
     */
    public final static boolean renderText(Graphics g) {
        if (dirty) {
            release();
            return true;
        }
        int width = boxWidth;
        int height = boxHeight;
        int begin_x = boxX;
        int begin_y = boxY;

        // While animating, the box is drawn from the 16.16 fixed-point animation values instead of
        // the final geometry.
        if (animating) {
            width = animWidth >> 16;
            height = animHeight >> 16;
            begin_x = animX >> 16;
            begin_y = animY >> 16;
        }

        if (needsRedraw && hasBackground) {
            g.setColor(bgColor);
            g.fillRect(begin_x, begin_y, width, height);
            if (hasTitle) {
                g.setColor(titleBgColor);
                // The title band's height uses the current font's glyph height plus itemPadding.
                g.fillRect(begin_x, begin_y, width, fontMetrics[currentFont][1] + itemPadding);
            }
            g.setColor(frameColor);
            // Outer frame, followed by a second rectangle one pixel inside it in the shadow
            // colour.
            g.drawRect(begin_x, begin_y, width - 1, height);
            g.setColor(shadowColor);
            g.drawRect(begin_x + 1, begin_y + 1, width - 2 - 1, height - 2);
        }

        // During the open animation only the background grows; items are drawn once drawItems is
        // set again.
        if (!drawItems) return false;
        int text_starting_y = begin_y + halfPadding;

        if (hasTitle && needsRedraw) {
            int previousFont = currentFont;
            currentFont = titleFontIndex;
            drawText(
                    titleText,
                    boxX + halfWidth - 1,
                    text_starting_y,
                    g,
                    ALIGN_CENTER,
                    -1);
            currentFont = previousFont;
            // The two additions sum to title height plus itemPadding minus 1, the same offset as
            // the else branch and as the touch areas in showMenu.
            text_starting_y += (fontMetrics[titleFontIndex][1] + halfPadding);
            text_starting_y += itemPadding - halfPadding - 1;
        } else if (hasTitle && !needsRedraw)
            text_starting_y += fontMetrics[titleFontIndex][1] + itemPadding - 1;


        // On a partial redraw, the previous selection's bar and icon are painted over with the
        // background colour before the rows are drawn.
        if (!needsRedraw && prevItem != selectedItem && prevItem != -1 && hasBackground) {
            g.setColor(bgColor);
            int selection_render_y = text_starting_y + prevItem * lineHeight;
            if (hasSelectBar) {
                g.fillRect(boxX + halfPadding, selection_render_y, boxWidth - itemPadding, fontMetrics[currentFont][1]);
                // Two overlapping fills, one inset by halfPadding and one by 3 px, together make
                // up the selection bar.
                g.fillRect(boxX + 3, selection_render_y, boxWidth - 6, fontMetrics[currentFont][1]);
            }

            if (hasIcon)
                g.fillRect(boxX + halfPadding - 1, iconOffsetY + selection_render_y, iconWidth, iconHeight);
        }
        int itemAlign = alignment;
        // With an icon, the text starts just right of it, so it is always left-aligned.
        if (hasIcon) itemAlign = ALIGN_LEFT;

        for (byte k = 0; k < itemCount; k++) {

            if (k == selectedItem) {
                if (hasSelectBar) {
                    g.setColor(selectColor);
                    g.fillRect(boxX + halfPadding, text_starting_y, boxWidth - itemPadding, fontMetrics[currentFont][1]);

                    g.fillRect(boxX + 3, text_starting_y, boxWidth - 6, fontMetrics[currentFont][1]);
                }
                if (hasIcon)
                    g.drawImage(icon, boxX + halfPadding - 1, text_starting_y + iconOffsetY, Graphics.LEFT | Graphics.TOP);
            }

            // The condition is the same as needsRedraw, or k being the selected item, or k being
            // the item selected before.
            if (needsRedraw ||
                    (!needsRedraw && k == selectedItem) ||
                    (!needsRedraw && (k == prevItem && k != selectedItem))
                    ) {
                byte font = (byte) currentFont;
                if (k == selectedItem && useSelectedFont)
                    font = (byte) selectedFontIndex;

                int text_starting_x = 0;

                // Without an icon the anchor is the box's centre line; with one it is itemPadding
                // plus the icon width from the left edge.
                if (!hasIcon)
                    text_starting_x = boxX + halfWidth;
                else
                    text_starting_x = boxX + itemPadding + iconWidth;

                int capturedFont = currentFont;
                currentFont = font;

                // A cycling item is drawn as its label followed directly by its current option
                // text.
                if (cyclingEnabled && itemIsCycle[k])
                    drawText(
                            itemLabels[k] + itemOptions[k][optionIndex[k]],
                            text_starting_x,
                            text_starting_y,
                            g, itemAlign, -1);
                else
                    drawText(
                            itemLabels[k],
                            text_starting_x,
                            text_starting_y,
                            g, itemAlign, -1);
                currentFont = capturedFont;
            }
            text_starting_y += lineHeight;

        }
        // Later calls repaint only when the selection changes, until a key sets needsRedraw again.
        needsRedraw = false;
        prevItem = selectedItem;
        return false;
    }

    /**
     * Ends the menu: it removes the touch areas, clears pending input and drops the item arrays
     * and the icon. Counters and geometry keep their values until the next showMenu.
     */
    public final static void release() {
        // Removes the touch areas showMenu registered under 1000 + k; itemCount must still hold
        // the item count here.
        for (byte k = 0; k < itemCount; k++)
            SpriteDecoder.removeTouchArea(1000 + k);
        GameCanvas.gameAction = 0;
        GameCanvas.keyCode = 0;
        GameCanvas.releasedAction = 0;
        GameCanvas.releasedKeyCode = 0;

        icon = null;
        itemState = null;
        itemIsCycle = null;
        itemOptions = null;
        itemLabels = null;
        itemActions = null;
        titleText = null;
        optionIndex = null;
        optionCounts = null;
        System.gc();
    }

    /**
     * Returns the widest non-null string in the array, measured with the current font; 0 when the
     * array is empty or holds only nulls.
     */
    public final static int maxWidth(String[] options) {
        int optionCount = options.length;
        int maxLabelWidth = 0;
        int currentLabelWidth = 0;
        for (int i = 0; i < optionCount; i++)
            if (options[i] != null) {
                currentLabelWidth = measureWidth(options[i], false);
                if (maxLabelWidth < currentLabelWidth)
                    maxLabelWidth = currentLabelWidth;
            }
        return maxLabelWidth;
    }

    /**
     * Sets up a menu and computes its box. Items with itemStates above 0 are selectable, and those
     * above 1 also cycle options on fire; states gives the state each item switches to. options
     * and optionIndices must both be non-null for option cycling, and steps must be nonzero when
     * animated.
     */
    public final static void showMenu(
            int owner,
            int x, int y, int width, int height,
            boolean animated,
            int steps,
            String[] labels,
            String[][] options,
            byte[] itemStates,
            byte[] optionIndices,
            byte[] states,
            int padding, // at least 4
            Image iconImage,
            String title,
            boolean selectBar,
            boolean background,
            boolean selectedFontOnItem,
            int selectedFont,
            int titleFont,
            int align) {
        // Everything below is reset first, because all menu state is static and still holds values
        // from the previous menu.
        ownerId = owner;

        dirty = false;
        iconOffsetY = 0;
        itemCount = 0;
        firstEnabled = -1;
        lastEnabled = -1;
        selectedItem = -1;
        prevItem = -1;
        hasTitle = false;
        cyclingEnabled = false;

        hasEnabledItem = false;
        hasIcon = false;
        needsRedraw = true;
        hasSelectBar = selectBar;
        useSelectedFont = selectedFontOnItem;
        selectedFontIndex = selectedFont;
        hasBackground = background;
        titleFontIndex = titleFont;
        // Row spacing comes from the current font at showMenu time; a positive spacingOverride
        // replaces it.
        lineHeight = lineSpacing[currentFont];
        // The cast to byte keeps only the low eight bits of the override.
        if (spacingOverride > 0)
            lineHeight = (byte) spacingOverride;
        animating = animated;
        itemLabels = labels;
        itemOptions = options;
        itemState = itemStates;
        itemCount = (byte) labels.length;
        optionIndex = optionIndices;
        itemActions = states;
        if (iconImage != null)
            hasIcon = true;
        if (title != null)
            hasTitle = true;
        // Padding below 4 is raised to 4, so halfPadding is at least 2.
        if (padding >= 4)
            itemPadding = (byte) padding;
        else
            itemPadding = 4;
        halfPadding = (byte) (itemPadding >> 1);
        int maxLineWidth = 0, maxOptionWidth = 0;

        // The title is measured in its own font, so it can set the minimum box width.
        if (hasTitle) {
            int previousFont = currentFont;
            currentFont = titleFontIndex;
            maxLineWidth = measureWidth(title, false);
            currentFont = previousFont;
        }

        // Both arrays are needed; without one of them every item is drawn and handled as a plain
        // item.
        if (itemOptions != null && optionIndex != null) {
            optionCounts = new byte[itemCount];
            itemIsCycle = new boolean[itemCount];
            cyclingEnabled = true;
        }

        for (byte i = 0; i < itemCount; i++) {
            maxOptionWidth = 0;
            int currentLineWidth = measureWidth(itemLabels[i], false);

            // With a null itemStates array, no item is selectable, and the cycling tables keep
            // their default values.
            if (itemState != null) {
                if (itemState[i] > 0)
                    hasEnabledItem = true;
                // The first selectable item becomes both the initial selection and firstEnabled,
                // and every later selectable item moves lastEnabled forward.
                if (selectedItem == -1 && itemState[i] > 0) {
                    selectedItem = i;
                    firstEnabled = selectedItem;
                } else if (itemState[i] > 0)
                    lastEnabled = i;

                if ((itemState[i] > 0) && cyclingEnabled && itemOptions[i] != null) { // selectable item with options
                    itemIsCycle[i] = true;
                    optionCounts[i] = (byte) itemOptions[i].length;
                    maxOptionWidth = maxWidth(itemOptions[i]);
                } else if (cyclingEnabled) {
                    itemIsCycle[i] = false;
                    optionCounts[i] = 0;
                }
            }
            // A cycling item's width is its label plus its widest option, since renderText draws
            // the two side by side.
            currentLineWidth += maxOptionWidth;
            if (currentLineWidth > maxLineWidth) maxLineWidth = currentLineWidth;
        }

        // With exactly one selectable item, lastEnabled would otherwise stay -1.
        if (lastEnabled == -1 && hasEnabledItem)
            lastEnabled = firstEnabled;
        // Height of the item rows: one line height per gap plus one glyph height plus halfPadding.
        // With 3 items, line height 12, glyph height 10 and halfPadding 2, this is 36 - 12 + 10 +
        // 2 = 36.
        int requiredBoxHeight = itemCount * lineHeight - lineHeight + fontMetrics[currentFont][1] + halfPadding;

        // A requested height larger than the rows gets itemPadding added; otherwise the box is the
        // row height plus halfPadding, which gives 38 in the example above.
        if (height > requiredBoxHeight)
            boxHeight = (short) (height + itemPadding);
        else
            boxHeight = (short) (requiredBoxHeight + halfPadding);

        if (width > maxLineWidth)
            boxWidth = (short) (width + itemPadding);
        else
            boxWidth = (short) (maxLineWidth + itemPadding);

        if (hasIcon) {
            icon = iconImage;
            iconWidth = (byte) icon.getWidth();
            iconHeight = (byte) icon.getHeight();
            // Centres the icon vertically on a text row: with a glyph height of 10, a 6 px icon
            // gets offset 2 and a 14 px icon gets offset -2.
            if (iconHeight <= fontMetrics[currentFont][1])
                iconOffsetY = (byte) (fontMetrics[currentFont][1] - iconHeight >> 1);
            else
                iconOffsetY = (byte) -((iconHeight - fontMetrics[currentFont][1]) >> 1);
            boxWidth += iconWidth + halfPadding;
        }

        if (hasTitle) {
            titleText = title;
            boxHeight += fontMetrics[titleFontIndex][1] + halfPadding;
        }

        halfHeight = (short) (boxHeight >> 1);
        halfWidth = (short) (boxWidth >> 1);

        alignment = align;
        // Left anchors the box's top-left corner at x,y; centre and justify centre it on x,y;
        // right puts its right edge at x. Any other value leaves the box where the previous menu
        // put it.
        switch (align & 0xff) {
            case ALIGN_LEFT:
                boxX = (short) x;
                boxY = (short) y;
                break;
            case ALIGN_JUSTIFY:
            case ALIGN_CENTER:
                boxX = (short) (x - halfWidth + 1);
                boxY = (short) (y - halfHeight + 1);
                break;
            case ALIGN_RIGHT:
                boxX = (short) (x - boxWidth + 1);
                boxY = (short) y;
                break;
        }

        // Without animation, these fixed-point values already equal the final box.
        animWidth = boxWidth << 16;
        animHeight = boxHeight << 16;
        animX = boxX << 16;
        animY = boxY << 16;

        if (animated) {
            // The step is half of each dimension divided by steps, in 16.16; the box starts at
            // twice the step, centred on the final box's centre.
            animStepX = (boxWidth << 16) / steps >> 1;
            animStepY = (boxHeight << 16) / steps >> 1;
            animWidth = animStepX << 1;
            animHeight = animStepY << 1;

            animX = ((boxX + halfWidth) << 16) - animStepX;
            animY = ((boxY + halfHeight) << 16) - animStepY;
        }

        {
            {
                // register a touch area for each item
                int captionY = boxY + halfPadding;
                // Must match the item rows that renderText draws, title offset included.
                if (hasTitle) captionY += fontMetrics[titleFontIndex][1] + itemPadding - 1;
                for (byte k = 0; k < itemCount; k++) {
                    byte font = (byte) currentFont;
                    if (k == selectedItem && useSelectedFont)
                        font = (byte) selectedFontIndex;
                    int text_starting_x = 0;
                    if (!hasIcon)
                        text_starting_x = boxX + halfWidth;
                    else
                        text_starting_x = boxX + itemPadding + iconWidth;
                    int capturedFont = currentFont;
                    currentFont = font;
                    // Each touch area id is the item index plus 1000, which updateText maps back to
                    // selectedItem.
                    SpriteDecoder.setTouchArea(
                            1000 + k,
                            boxX + halfPadding,
                            captionY,
                            boxWidth - itemPadding,
                            fontMetrics[currentFont][1],
                            1000 + k);

                    currentFont = capturedFont;
                    captionY += lineHeight;
                }
            }

        }
    }

    /**
     * Slots run from 0 to 8. A filled slot is never overwritten; setTextMode must clear it first.
     */
    static boolean loadTextData(int slot, byte[] data) {
        // Slot indices outside 0 to 8, or null data, are rejected.
        if (slot < 0 || slot >= 9 || data == null) {
            return false;
        }
        // Returns false when the slot is already filled.
        if (textSlots[slot] != null) {
            return false;
        }
        // The caller's array is stored directly, without copying it.
        textSlots[slot] = data;
        return true;
    }

    /**
     * Empties a filled slot and returns true; out-of-range or already empty slots return false.
     */
    static boolean setTextMode(int slot) {
        if (slot < 0 || slot >= 9) {
            return false;
        }
        if (textSlots[slot] == null) {
            return false;
        }
        textSlots[slot] = null;
        System.gc();
        return true;
    }

    /**
     * Returns the string that follows nullsTolerated NUL bytes in the slot. Each string should end
     * with a NUL: the slot's last byte is never included, and a terminator is noticed one byte
     * late, hence the -1. Example: "ab\0cd\0" with nullsTolerated 1 starts at index 3, reaches the
     * last index 5, and decodes 2 bytes to "cd"; with 0 it returns "ab".
     */
    static String readString(int slotIndex, int nullsTolerated) {
        if (slotIndex < 0 || slotIndex >= 9 || textSlots[slotIndex] == null) {
            return "";
        }
        int dataStart = -1;
        int stringLen = 0;
        int nullsPassedBy = 0;
        for (int i = 0; i < textSlots[slotIndex].length; i++) {
            if (dataStart == -1 && nullsPassedBy == nullsTolerated) {
                dataStart = i;
            }
            if (i == (textSlots[slotIndex].length - 1)) {
                stringLen = (i - dataStart);
                break;
            }
            if (nullsPassedBy == nullsTolerated + 1) {
                stringLen = (i - dataStart) - 1;
                break;
            }
            if (textSlots[slotIndex][i] == 0) {
                nullsPassedBy++;
            }
        }
        // An empty string, an invalid slot and a failed decode all give "".
        if (stringLen == 0) {
            return "";
        }
        String current = decodeUtf8(textSlots[slotIndex], dataStart, stringLen);
        // Only the first '~' is replaced, and it is replaced by the application's MIDlet-Version
        // property.
        if (current.indexOf("~") != -1) {
            current = current.substring(0, current.indexOf("~")) + MainMIDlet.midlet.getAppProperty("MIDlet-Version") + current.substring(current.indexOf("~") + 1, current.length());
        }
        return current;
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 sequences into chars. Any other lead byte, or a
     * sequence that is cut short or has a bad continuation byte, makes the whole result "".
     * Example: the bytes C3 A9 give (0x03 << 6) | 0x29 = 0xE9. The char buffer is sized by the
     * byte count, which is never less than the number of chars produced.
     */
    static String decodeUtf8(byte[] bytes, int offset, int length) {
        char[] unicodeChars = new char[length];
        int p = 0;
        int i = offset;
        while (i < offset + length) {
            if ((bytes[i] & 0x80) == 0) {
                unicodeChars[p++] = (char) bytes[i++];
                continue;
            }
            if ((bytes[i] & 0xe0) == 0xc0 && i + 1 < offset + length && (bytes[i + 1] & 0xc0) == 0x80) {
                unicodeChars[p++] = (char) (((bytes[i] & 0x1f) << 6) | (bytes[i + 1] & 0x3f));
                i += 2;
                continue;
            }
            if ((bytes[i] & 0xe0) == 0xe0 && i + 2 < offset + length &&
                    (bytes[i + 1] & 0xc0) == 0x80 && (bytes[i + 2] & 0xc0) == 0x80) {
                unicodeChars[p++] = (char) (((bytes[i] & 0x0f) << 12) | ((bytes[i + 1] & 0x3f) << 6) | (bytes[i + 2] & 0x3f));
                i += 3;
                continue;
            }
            return "";
        }
        return new String(unicodeChars, 0, p);
    }

    /**
     * Returns a width in pixels computed the same way as in wrapText. With taggedText it returns
     * the length times the current font's fixed glyph width, tags included. Otherwise it sums
     * per-glyph widths, where "|f" and a digit switch the font, and any other tag skips only the
     * '|' and the character after it.
     */
    static final int measureWidth(String inputText, boolean taggedText) {
        int tmpFont = currentFont;
        int glyph = 0;
        int lineWidth = 0;
        int length = inputText.length();
        if (taggedText) {
            lineWidth = length * fontMetrics[currentFont][0];
            return lineWidth;
        }
        int i = 0;
        for (i = 0; i < length; i++) {
            if (inputText.charAt(i) == CMD_CHAR) {
                i++;
                try {
                    switch (inputText.charAt(i)) {
                        case FONT_CHAR:
                            tmpFont = inputText.charAt(i + 1) - '0';
                            i++;
                            break;
                    }
                } catch (Exception e) {
                }
            } else {
                glyph = glyphIndex(inputText.charAt(i), tmpFont);
                if (glyph != -1) {
                    lineWidth += SpriteDecoder.frameImages[imageSetIds[tmpFont]][glyph].getWidth();
                    if (i > 0) {
                        lineWidth += SpriteDecoder.frameOffsets[imageSetIds[tmpFont]][glyph][0];
                    }
                } else {
                    lineWidth += blankWidth[tmpFont];
                }
            }
        }
        return lineWidth;
    }

    /**
     * Sizes all per-font tables once; later calls are ignored even when they pass a different
     * count.
     */
    static void allocateFonts(int maxFonts) {
        if (slotCount == -1) {
            slotCount = maxFonts;
            imageSetIds = new byte[maxFonts];
            glyphClassOffsets = new byte[maxFonts][];
            glyphChars = new char[maxFonts][];
            blankWidth = new byte[maxFonts];
            lineSpacing = new byte[maxFonts];
            fontMetrics = new byte[maxFonts][];
        }
    }

    /**
     * Loads a font into the first free slot and returns its index, or -1 when no slot is free or
     * the sprite cannot be created. Glyph cell metrics come from the bitmap size. The glyph table
     * is shared with existingFontIndex when that is not -1, and is read from the index stream
     * otherwise.
     */
    static int loadFont(int imageIndex, InputStream indexFileStream, int existingFontIndex, int fontPaletteIndex, int kerningSize) {
        int newFontIndex = findFreeSlot();
        if (newFontIndex < 0) {
            return -1;
        }
        int currentImageIndex = imageIndex;
        // The palette must be set before the sprite is created so that the frames use it.
        if (fontPaletteIndex >= 0) {
            SpriteDecoder.setPaletteIndex(currentImageIndex, fontPaletteIndex);
        }
        imageSetIds[newFontIndex] = (byte) SpriteDecoder.createSprite(currentImageIndex, true, false, null);
        if (imageSetIds[newFontIndex] == -1) {
            return -1;
        }
        fontMetrics[newFontIndex] = new byte[2];
        glyphClassOffsets[newFontIndex] = new byte[4];
        fontMetrics[newFontIndex][0] = (byte) SpriteDecoder.bitmapWidth[currentImageIndex];
        fontMetrics[newFontIndex][1] = (byte) SpriteDecoder.bitmapHeight[currentImageIndex];
        if (existingFontIndex != -1) {
            // The same array references are shared, so both fonts use one glyph table.
            glyphChars[newFontIndex] = glyphChars[existingFontIndex];
            blankWidth[newFontIndex] = blankWidth[existingFontIndex];
            lineSpacing[newFontIndex] = lineSpacing[existingFontIndex];
            glyphClassOffsets[newFontIndex] = glyphClassOffsets[existingFontIndex];
        } else {
            SpriteDecoder.computeModuleOffsets(imageSetIds[newFontIndex]);
            DataInputStream indexFile = new DataInputStream(indexFileStream);
            try {
                boolean fontHasSpecialChars = false; // set at the first glyph that is not a letter or digit
                // Index layout: a flag byte (1 means 16-bit characters), the glyph count, the
                // blank width, the line spacing, and then one character per glyph.
                boolean fontUsesLongChar = (indexFile.readUnsignedByte() == 1);
                int numberOfCharsInFont = indexFile.readUnsignedByte();
                blankWidth[newFontIndex] = indexFile.readByte();
                lineSpacing[newFontIndex] = indexFile.readByte();
                glyphChars[newFontIndex] = new char[numberOfCharsInFont];
                for (int i = 0; i < numberOfCharsInFont; i++) {
                    if (fontUsesLongChar) {
                        glyphChars[newFontIndex][i] = indexFile.readChar();
                    } else {
                        glyphChars[newFontIndex][i] = (char) indexFile.readUnsignedByte();
                    }
                    if (glyphChars[newFontIndex][i] == 'A') {
                        glyphClassOffsets[newFontIndex][1] = (byte) i;
                    }
                    if (glyphChars[newFontIndex][i] == 'a') {
                        glyphClassOffsets[newFontIndex][2] = (byte) i;
                    }
                    if (glyphChars[newFontIndex][i] == '0') {
                        glyphClassOffsets[newFontIndex][0] = (byte) i;
                    }
                    // Records only the first glyph that is neither a letter nor a digit;
                    // glyphIndex searches linearly from there for such characters.
                    if (!fontHasSpecialChars) {
                        if (((glyphChars[newFontIndex][i] < 'A') || (glyphChars[newFontIndex][i] > 'Z')) &&
                                ((glyphChars[newFontIndex][i] < 'a') || (glyphChars[newFontIndex][i] > 'z')) &&
                                ((glyphChars[newFontIndex][i] < '0') || (glyphChars[newFontIndex][i] > '9'))) {
                            fontHasSpecialChars = true;
                            glyphClassOffsets[newFontIndex][3] = (byte) i;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        SpriteDecoder.resetGcCounter();
        return newFontIndex;
    }

    // alignOption:
    // ALIGN_LEFT       = 4,
    // ALIGN_RIGHT      = 8,
    // ALIGN_CENTER     = 1,
    // ALIGN_JUSTIFY   = 128
    /* draws one line of text aligned at x. the low byte of the options selects the alignment,
     * the bits above it give the width used for justification.
     * a leading "|h" tag is stripped; charLimit >= 0 limits the number of characters drawn.
     */
    public static void drawText(String inputText, int x, int y, Graphics g, int alignOption, int charLimit) {
        if (inputText.length() > 0 && inputText.charAt(0) == CMD_CHAR && inputText.charAt(1) == COLOR_INT_START) inputText = inputText.substring(4);
        // The bits above the low byte hold the justification width: ALIGN_JUSTIFY | (120 << 8)
        // justifies to 120 px.
        int justifyWidth = (alignOption & 0xffffff00) >> 8;
        alignOption &= 0xff;
        // Measured on the full text, so when charLimit shows only a prefix, that prefix is
        // placed where the whole line will end up.
        int totalWidth = measureWidth(inputText, false);
        String shownText = inputText;
        if (charLimit >= 0 && charLimit < inputText.length())
            shownText = inputText.substring(0, charLimit);
        // An alignment value other than the four known ones draws nothing.
        if (alignOption == ALIGN_LEFT) {
            drawGlyphs(shownText, x, y, false, g);
        } else if (alignOption == ALIGN_RIGHT) {
            drawGlyphs(shownText, x - totalWidth, y, false, g);
        } else if (alignOption == ALIGN_CENTER) {
            drawGlyphs(shownText, x - totalWidth / 2, y, false, g);
        } else if (alignOption == ALIGN_JUSTIFY) {
            byte oldBlankWidth = blankWidth[currentFont];
            int spaceCount = 0;
            // Spaces are counted up to the trimmed length, indexing the untrimmed text.
            for (int i = 0; i < inputText.trim().length(); i++) {
                if (inputText.charAt(i) == ' ') spaceCount++;
            }
            if (spaceCount > 0)
                blankWidth[currentFont] = (byte) ((justifyWidth - (totalWidth - (spaceCount * oldBlankWidth))) / spaceCount);
            // The block is centred on x over the full justification width.
            drawGlyphs(shownText, x - justifyWidth / 2, y, false, g);
            // The font's blank width is restored so later measuring and drawing are not affected.
            blankWidth[currentFont] = oldBlankWidth;
        }
    }

    /* draws all lines with given alignment of a wrappable text at a location.
     * justifyOption 2 centers the block vertically around y.
     */
    public static void drawWrapped(String text, int x, int y, int width, int alignmentOption, int justifyOption, Graphics g) {
        // Only the first group of lines is drawn, so text after a "|h" tag is not shown.
        String[][] lines = wrapText(text, width);
        // Centres the block vertically: with 3 lines, line spacing 12 and glyph height 10, y moves
        // up by 12 + 5.
        if (justifyOption == 2) y = y -
                (lineSpacing[currentFont]) * (lines[0].length - 1) / 2 - (fontMetrics[currentFont][1] / 2);
        for (int i = 0; i < lines[0].length; i++) {
            drawText(lines[0][i], x, y, g, alignmentOption, -1);
            y = y + lineSpacing[currentFont];
        }
    }

    /**
     * Returns a glyph index in the font, or -1 when there is none. Space and control characters
     * always get -1. Digits and letters are found by adding to the class offsets, with no check
     * that the glyph exists: 'C' with an upper-case offset of 10 gives 12. Any other character is
     * searched for from the first non-alphanumeric glyph onward.
     */
    private final static int glyphIndex(char c, int fontIndex) {
        int charMapIndex = -1;
        int glyphCount = glyphChars[fontIndex].length;
        if (c > ' ') {
            if (c > '/' && c < ':') {
                charMapIndex = glyphClassOffsets[fontIndex][0] + c - '0';
            } else if (c > '@' && c < '[') {
                charMapIndex = glyphClassOffsets[fontIndex][1] + c - 'A';
            } else if (c > '`' && c < '{') {
                charMapIndex = glyphClassOffsets[fontIndex][2] + c - 'a';
            } else {
                for (int i = glyphClassOffsets[fontIndex][3]; i < glyphCount; i++) {
                    if (glyphChars[fontIndex][i] == c) {
                        return i;
                    }
                }
            }
        }
        return charMapIndex;
    }

    /* draws a string using a font. "|f" followed by a digit switches the font; other tags are skipped. */
    final static void drawGlyphs(String stringData, int stringStartPositionX, int stringStartPositionY, boolean isFixedWidth, Graphics g) {
        int tmpFont = currentFont;
        int currentCharIndex = 0;
        int stringOffsetX = stringStartPositionX, glyphXOffset = 0;
        int length = stringData.length();
        int i = 0;
        for (i = 0; i < length; i++) {
            if (stringData.charAt(i) == CMD_CHAR) {
                i++;
                try {
                    switch (stringData.charAt(i)) {
                        case FONT_CHAR:
                            tmpFont = stringData.charAt(i + 1) - '0';
                            i++;
                            break;
                    }
                } catch (Exception e) {
                }
            } else {
                if ((currentCharIndex = glyphIndex(stringData.charAt(i), tmpFont)) != -1) {
                    if (isFixedWidth) {
                        glyphXOffset = (fontMetrics[tmpFont][0] >> 1) -
                                (SpriteDecoder.frameImages[imageSetIds[tmpFont]][currentCharIndex].getWidth() >> 1);
                        g.drawImage(
                                SpriteDecoder.frameImages[imageSetIds[tmpFont]][currentCharIndex],
                                stringOffsetX + glyphXOffset,
                                stringStartPositionY + SpriteDecoder.frameOffsets[imageSetIds[tmpFont]][currentCharIndex][1],
                                Graphics.LEFT | Graphics.TOP);
                        stringOffsetX += fontMetrics[tmpFont][0];
                    } else {
                        // The x offset is skipped for the string's first character, matching
                        // measureWidth, so measured and drawn widths agree.
                        glyphXOffset = (i > 0 ? SpriteDecoder.frameOffsets[imageSetIds[tmpFont]][currentCharIndex][0] : 0);
                        g.drawImage(
                                SpriteDecoder.frameImages[imageSetIds[tmpFont]][currentCharIndex],
                                stringOffsetX + glyphXOffset,
                                stringStartPositionY + SpriteDecoder.frameOffsets[imageSetIds[tmpFont]][currentCharIndex][1],
                                Graphics.LEFT | Graphics.TOP);
                        stringOffsetX += glyphXOffset + SpriteDecoder.frameImages[imageSetIds[tmpFont]][currentCharIndex].getWidth();
                    }
                } else {
                    if (isFixedWidth) {
                        stringOffsetX += fontMetrics[tmpFont][0];
                    } else {
                        stringOffsetX += blankWidth[tmpFont];
                    }
                }
            }
        }
    }

    /**
     * A slot counts as free while its glyph table is null; the method returns -1 when every slot
     * is used or allocateFonts has not run yet.
     */
    private static int findFreeSlot() {
        for (int i = 0; i < slotCount; i++) {
            if (glyphChars[i] == null) {
                return i;
            }
        }
        return -1;
    }
}
