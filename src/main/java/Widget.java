/*
 * Builds menu screens from Widget objects of numbered types, with static state for the screen
 * stack, the single popup and the clip rectangle shared during a paint pass. A type-1 list keeps
 * its children in a Vector in data[1] and its selection and scroll values in its state array.
 * addChild stacks children vertically, and setSelected records the focused child's top and height
 * in 16.16 form, which paint uses to scroll that child into view. handleKey on a list offers the
 * key to its selected child first and otherwise moves focus; triggered items call their
 * CommandListener. The popup is opened by showPopup, drawn by paintPopup and driven by
 * handlePopupKey.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Widget {
    private static int spareValue = 6;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    /**
     * The screen shown now, set by pushScreen and popScreen.
     */
    public static Widget current;
    private static int[][] spareTable;
    /**
     * Per-instance int state and object slots, sized by type from the tables below; a type with
     * size 0 leaves its array null.
     */
    private int[] state;
    private Object[] data;
    // Sizes of the per-type int state and object data arrays, indexed by widget type
    private static final int[] stateSizes = { 0, 11, 0, 0, 0, 5, 0, 0, 1, 0 };
    private static final int[] dataSizes = { 0, 3, 1, 2, 1, 2, 2, 1, 2, 2 };
    private byte type;
    private Widget parent;
    private boolean selected = false;
    /**
     * Children with this flag are skipped by moveFocus and drawn with dimText set.
     */
    private boolean circular = false;
    /**
     * Offsets are relative to the parent list's content top, before scrolling.
     */
    private short offsetY;
    private short offsetX;
    private int alignment;
    private short textId;
    short height = 0;
    private short width = 0;
    private int commandId;
    private int commandParam;
    private CommandListener listener;
    /**
     * stackTop indexes a ring of 10 slots. stackSize counts entries below the top, so -1 means
     * empty and 0 means one screen.
     */
    private static int stackTop = -1;
    private static int stackSize = -1;
    private static Widget[] stack;
    private static Image image = null;
    /**
     * Set only while paintPopup draws its option labels.
     */
    static boolean highlighting = false;
    static boolean popupVisible = false;
    private static String popupText;
    private static int optionA;
    private static int optionB;
    /**
     * Which of the two options is chosen, 0 or 1.
     */
    private static int selectedOption = 0;
    private static int popupId;
    private static CommandListener popupListener;
    private static short[] popupLines;
    /**
     * First wrapped line shown, counted in lines.
     */
    private static int scrollPos;
    static boolean animating = false;
    /**
     * Cleared by showPopup and set by paintPopup, so it tells whether the current popup has been
     * painted yet.
     */
    static boolean popupDrawn = false;

    static {
        Widget.spareTable = new int[][] { { 1, 0, 1, 0 } };
        Widget.stack = new Widget[10];
    }

    /**
     * Pushing the screen already on top only makes it current. From empty, the first push sets
     * stackTop 0 and stackSize 0. The eleventh push wraps stackTop to 0 and overwrites the oldest
     * entry, with stackSize held at 9.
     */
    public static void pushScreen(final Widget screen) {
        if (Widget.stackTop < 0 || Widget.stack[Widget.stackTop] != screen) {
            Widget.stackTop = (Widget.stackTop + 1) % 10;
            ++Widget.stackSize;
            Widget.stack[Widget.stackTop] = screen;
            if (Widget.stackSize >= 10) {
                Widget.stackSize = 9;
            }
        }
        Widget.current = screen;
    }

    public static void clearStack() {
        Widget.stackSize = -1;
        Widget.stackTop = -1;
    }

    /**
     * With one or no entry left, the given screen becomes current and the stack empties. Otherwise
     * the top moves back one slot; adding 10 before the modulo makes slot 0 wrap to 9.
     */
    public static void popScreen(final Widget screen) {
        if (Widget.stackSize <= 0) {
            Widget.current = screen;
            clearStack();
        }
        else {
            --Widget.stackSize;
            Widget.stackTop = (Widget.stackTop + 10 - 1) % 10;
            Widget.current = Widget.stack[Widget.stackTop];
        }
        ((Canvas) Main.canvas).repaint();
    }

    /**
     * Resets selection and scroll for every popup, but rewraps the text only when a different
     * String object is passed. The wrap width is screenWidth - 67 in font 1, and the previous font
     * is restored after.
     */
    public static void showPopup(final String text, final int optA, final int optB, final boolean b, final int id, final CommandListener listener) {
        Widget.popupVisible = true;
        Widget.optionA = optA;
        Widget.optionB = optB;
        Widget.animating = false;
        Widget.popupId = id;
        Widget.popupListener = listener;
        Widget.selectedOption = 0;
        Widget.scrollPos = 0;
        if (Widget.popupText != text) {
            Widget.popupText = text;
            final int savedFont = GameCanvas2.setFontIndex(1);
            Widget.popupLines = GameCanvas2.wrapText(GameCanvas2.screenWidth - 64 - 3, text);
            GameCanvas2.setFontIndex(savedFont);
        }
        Widget.popupDrawn = false;
        ((Canvas) Main.canvas).repaint();
    }

    public static void paintPopup(final Graphics graphics) {
        Widget.popupDrawn = true;
        final int savedFont = GameCanvas2.setFontIndex(1);
        final int screenWidth = GameCanvas2.screenWidth;
        final byte margin = 16;
        int panelWidth = screenWidth - margin - margin;
        // popupLines holds two entries per line. Height is 4 plus one lineHeight per line.
        int panelHeight = 4 + GameCanvas2.lineHeight * Widget.popupLines.length / 2;
        // With 16 off each side and another 16 off, panelWidth is screenWidth - 48. On a 240-wide
        // screen the panel is 192 wide at x 24.
        panelWidth -= 16;
        final int panelX = (GameCanvas2.screenWidth - panelWidth) / 2;
        // Any option adds two lines of room for the option row.
        if (Widget.optionA != -1 || Widget.optionB != -1) {
            panelHeight += GameCanvas2.lineHeight << 1;
        }
        // The panel starts at y 32 and must leave 32 below. On a 320-high screen its height is
        // capped at 260.
        if (panelHeight + 32 + 32 > GameCanvas2.screenHeight) {
            panelHeight = GameCanvas2.screenHeight - 32 - 32 + 4;
        }
        // textHeight is the height of the text area above the option row.
        int textHeight = panelHeight - 4;
        if (Widget.optionA != -1 || Widget.optionB != -1) {
            textHeight -= GameCanvas2.lineHeight << 1;
        }
        // This pulls scrollPos back when the tail of the text would leave the area underfilled.
        // With 10 lines, unit 16 and textHeight 100, any scrollPos of 5 or more becomes (176 - 100)
        // / 16 = 4. This also bounds the unchecked increment in handlePopupKey.
        if ((Widget.popupLines.length / 2 - Widget.scrollPos + 1) * GameCanvas2.lineHeight < textHeight) {
            Widget.scrollPos = ((Widget.popupLines.length / 2 + 1) * GameCanvas2.lineHeight - textHeight) / GameCanvas2.lineHeight;
        }
        GameCanvas2.drawPanel(graphics, panelX, 32, panelWidth, panelHeight);
        graphics.setClip(panelX, 32, panelWidth, textHeight);
        GameCanvas2.drawWrappedLines(graphics, Widget.popupText, Widget.popupLines, Widget.scrollPos, panelX + 5, 32, panelWidth - 10, false);
        graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        // Options sit one and a half lines above the panel bottom. Anchor 17 is HCENTER | TOP in
        // Graphics anchor bits.
        final int optionY = panelHeight + 32 - GameCanvas2.lineHeight * 3 / 2;
        graphics.setColor(12544269);
        Widget.highlighting = true;
        // Two options go at the quarter and three-quarter points, with animateText on the selected
        // one. A single option is always highlighted at the centre.
        if (Widget.optionA != -1 && Widget.optionB != -1) {
            GameCanvas2.animateText = (Widget.selectedOption == 0);
            GameCanvas2.drawText(graphics, GameCanvas2.labels[Widget.optionA], panelX + panelWidth / 4, optionY, 17);
            GameCanvas2.animateText = (Widget.selectedOption == 1);
            GameCanvas2.drawText(graphics, GameCanvas2.labels[Widget.optionB], panelX + panelWidth * 3 / 4, optionY, 17);
            GameCanvas2.animateText = false;
        }
        else if (Widget.optionA != -1) {
            GameCanvas2.animateText = true;
            GameCanvas2.drawText(graphics, GameCanvas2.labels[Widget.optionA], panelX + panelWidth / 2, optionY, 17);
            GameCanvas2.animateText = false;
        }
        Widget.highlighting = false;
        // The scroll bar appears only when the wrapped text is taller than the text area. Its
        // track is a 2-pixel strip 4 pixels inside the right edge.
        if (textHeight < Widget.popupLines.length / 2 * GameCanvas2.lineHeight) {
            graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            final int contentHeight = Widget.popupLines.length / 2 * GameCanvas2.lineHeight;
            // Thumb offset and length scale by textHeight / contentHeight. With textHeight = 100 and
            // contentHeight = 200, the thumb is 50 long and moves 8 pixels per step of 16.
            final int thumbOffset = Widget.scrollPos * GameCanvas2.lineHeight * textHeight / contentHeight;
            graphics.setColor(9474192);
            graphics.fillRect(panelX + panelWidth - 4, 34, 2, textHeight);
            graphics.setColor(0);
            graphics.fillRect(panelX + panelWidth - 4, 34 + thumbOffset, 2, textHeight * textHeight / contentHeight);
        }
        // A block panelWidth / 6 wide sweeps across a bar below the panel. The clip keeps it inside the
        // frame's inner edge.
        if (Widget.animating) {
            graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            final int blockWidth = panelWidth / 6;
            final int barHeight = GameCanvas2.lineHeight / 3;
            GameCanvas2.drawFramedBox(graphics, panelX, panelHeight + 32 + 4, panelWidth, barHeight + 4, 16767065, 16775643, 16767065, 16750877);
            graphics.setColor(0);
            graphics.setClip(panelX + 2, 0, panelWidth - 4, GameCanvas2.screenHeight);
            // Masking to 24 bits keeps the time product non-negative before the int cast. Taking
            // the modulo over panelWidth + blockWidth and subtracting blockWidth runs the block
            // from just left of the panel to its right edge. With panelWidth 192 the block is 32
            // wide and x goes from panelX - 32 to panelX + 191.
            graphics.fillRect(panelX - blockWidth + (int) (GameCanvas2.startTime * GameCanvas2.screenWidth & 0xFFFFFFL) / 2000 % (panelWidth + blockWidth), panelHeight + 32 + 6, blockWidth, barHeight);
        }
        GameCanvas2.setFontIndex(savedFont);
    }

    /**
     * Actions -3 and -4 flip the choice only when there are two options. Action -5 with an option
     * present confirms: a listener gets the popup id and choice while the popup stays visible, and
     * without a listener the popup just closes. -1 scrolls back, stopping at 0, and -2 scrolls
     * forward.
     */
    public static void handlePopupKey(final int action) {
        if (Widget.optionB != -1 && (action == -3 || action == -4)) {
            Widget.selectedOption ^= 0x1;
        }
        if (Widget.optionA == -1 || action != -5) {
            if (action == -1) {
                if (Widget.scrollPos > 0) {
                    --Widget.scrollPos;
                }
            }
            else if (action == -2) {
                ++Widget.scrollPos;
            }
            return;
        }
        if (Widget.popupListener != null) {
            Widget.popupListener.onPopupResult(Widget.popupId, Widget.selectedOption);
            return;
        }
        Widget.popupVisible = false;
    }

    /**
     * Width is 12 pixels of padding plus the type's content. That is the string in data[0] for
     * types 1, 2 and 6, the label plus the widest choice label for 3, ten half-line units for 4,
     * one and a half lines for 5 and 7, the image plus the string in data[1] for 9, and the label
     * for other types. Type 8 takes state[0] as its whole width.
     */
    private void computeSize() {
        final byte type = this.type;
        int width = 12;
        String s = null;
        switch (type) {
            case 1: {
                s = (String)this.data[0];
                break;
            }
            case 2: {
                s = (String)this.data[0];
                break;
            }
            case 3: {
                width = 12 + GameCanvas2.stringWidth(GameCanvas2.labels[this.textId]);
                final short[] array = (short[])this.data[0];
                int n = 0;
                for (int i = 0; i < array.length; ++i) {
                    final int stringWidth = GameCanvas2.stringWidth(GameCanvas2.labels[array[i]]);
                    if (stringWidth > n) {
                        n = stringWidth;
                    }
                }
                width += n;
                break;
            }
            case 4: {
                // With lineHeight 15 this adds 7 * 10 = 70, giving width 82.
                width += (GameCanvas2.lineHeight - 1) / 2 * 10;
                break;
            }
            case 8: {
                width = this.state[0];
                break;
            }
            case 5:
            case 7: {
                width += GameCanvas2.lineHeight * 3 / 2;
                break;
            }
            case 6: {
                s = (String)this.data[0];
                break;
            }
            case 9: {
                s = (String)this.data[1];
                final Image image = (Image)this.data[0];
                if (image != null) {
                    width += image.getWidth();
                    break;
                }
                break;
            }
            default: {
                if (this.textId != -1) {
                    width += GameCanvas2.stringWidth(GameCanvas2.labels[this.textId]);
                    break;
                }
                break;
            }
        }
        if (s != null) {
            width += GameCanvas2.stringWidth(s);
        }
        this.width = (short)width;
        short height = 0;
        // Type 1 starts at height 4 and grows in addChild. Type 4 is four thirds of a line. Type 8
        // is one line per entry pair in data[1], or one line if there is none. Type 9 takes the
        // taller of its image and a line, and other types one line.
        switch (this.type) {
            case 4: {
                height = (short)((GameCanvas2.lineHeight << 2) / 3);
                break;
            }
            case 1: {
                height = 4;
                break;
            }
            case 8: {
                final short[] array2 = (short[])this.data[1];
                if (array2 == null) {
                    height = GameCanvas2.lineHeight;
                }
                else {
                    height = (short)(GameCanvas2.lineHeight * (array2.length / 2));
                }
                break;
            }
            case 9: {
                final Image image2 = (Image)this.data[0];
                int n2 = 0;
                if (image2 != null) {
                    n2 = image2.getHeight();
                }
                if (n2 < GameCanvas2.lineHeight) {
                    n2 = GameCanvas2.lineHeight;
                }
                height = (short)n2;
                break;
            }
            default: {
                height = GameCanvas2.lineHeight;
                break;
            }
        }
        this.height = height;
    }

    /**
     * Allocates data and state only for types whose table size is positive, so a type-2 item, for
     * example, has no state array.
     */
    private Widget(final byte type, final short textId, final int commandId, final int commandParam, final CommandListener listener) {
        if (Widget.dataSizes[type] > 0) {
            this.data = new Object[Widget.dataSizes[type]];
        }
        if (Widget.stateSizes[type] > 0) {
            this.state = new int[Widget.stateSizes[type]];
        }
        this.type = type;
        this.textId = textId;
        this.commandId = commandId;
        this.commandParam = commandParam;
        this.listener = listener;
    }

    /**
     * The list starts selected, with an empty child Vector in data[1], null in data[2] and the
     * title label in data[0] when titleId is not -1. The selection index state[1] starts at the
     * array's default 0.
     */
    public static Widget createList(final int n, final short textId, final short titleId, final Widget widget, final int n3, final int n4, final CommandListener commandListener) {
        final Widget widgetInstance = new Widget((byte)1, textId, -1, -1, null);
        widgetInstance.state[0] = 0;
        if (titleId != -1) {
            widgetInstance.data[0] = GameCanvas2.labels[titleId];
        }
        widgetInstance.data[2] = null;
        widgetInstance.data[1] = new Vector();
        widgetInstance.selected = true;
        widgetInstance.computeSize();
        return widgetInstance;
    }

    /**
     * Type 6: activating it pushes the screen stored in data[1] and then sends its command.
     */
    public static Widget createLinkedItem(final short textId, final Widget screen, final int commandId, final int commandParam, final CommandListener commandListener) {
        final Widget widgetInstance = new Widget((byte)6, textId, commandId, commandParam, commandListener);
        widgetInstance.data[1] = screen;
        widgetInstance.data[0] = GameCanvas2.labels[textId];
        widgetInstance.computeSize();
        return widgetInstance;
    }

    public static Widget createTextItem(final short textId, final int commandId, final int commandParam, final CommandListener listener) {
        final Widget widgetInstance = new Widget((byte)2, textId, commandId, commandParam, listener);
        if (textId == 29) {
            System.out.println("__________________________" + GameCanvas2.labels[textId] + ";");
        }
        widgetInstance.data[0] = GameCanvas2.labels[textId];
        widgetInstance.computeSize();
        return widgetInstance;
    }

    /**
     * Uses the given string directly instead of a label, with textId 0.
     */
    public static Widget createStringItem(final String str, final int commandId, final int commandParam, final CommandListener listener) {
        final Widget widgetInstance = new Widget((byte)2, (short)0, commandId, commandParam, listener);
        widgetInstance.data[0] = str;
        widgetInstance.computeSize();
        return widgetInstance;
    }

    /**
     * The caller's int array itself is stored, so toggling writes element 0 of that same array.
     * commandParam is always -1.
     */
    public static Widget createToggleItem(final short textId, final int[] data, final int commandId, final int commandParam, final CommandListener listener) {
        final Widget widgetInstance = new Widget((byte)7, textId, commandId, -1, listener);
        widgetInstance.data[0] = data;
        widgetInstance.computeSize();
        return widgetInstance;
    }

    /**
     * Children stack vertically. Each starts gap pixels below the previous child's bottom, and the
     * list's height and width grow to fit.
     */
    public final void addChild(final Widget child, final boolean circular, final int alignment, final int gap, final int n2) {
        final Vector vector = (Vector)this.data[1];
        child.parent = this;
        child.circular = circular;
        // Every child is centred: 17 is HCENTER | TOP, which textX treats as centred.
        child.alignment = 17;
        boolean focusNew = false;
        if (vector.isEmpty()) {
            child.selected = true;
            child.offsetY = 0;
            // The first child takes focus, and its height in 16.16 form goes to state[4] and
            // state[5].
            this.state[5] = (this.state[4] = child.height << 16);
        }
        else {
            final Widget last = (Widget)vector.lastElement();
            child.offsetY = (short)(last.offsetY + last.height);
            // If focus sits on a circular last child, the new child takes it.
            if (last.circular && last.selected) {
                focusNew = true;
            }
        }
        child.offsetY += gap;
        child.offsetX = 0;
        vector.addElement(child);
        // With gap 2 and 15-high children, the list starts at height 4. The first child gets
        // offsetY 2 and the list becomes 21; the second gets offsetY 19 and the list becomes 38.
        this.height += child.height + gap;
        final short width = child.width;
        if (this.width < width) {
            this.width = width;
        }
        if (focusNew) {
            this.setSelected(this.state[1] + 1);
        }
    }

    /**
     * Focus moves delta steps with wraparound and skips children flagged circular.
     */
    private void moveFocus(final int delta) {
        int index = this.state[1];
        final Vector vector = (Vector)this.data[1];
        int triesLeft;
        final int size = triesLeft = vector.size();
        if (size == 0) {
            return;
        }
        while (true) {
            final int size3 = vector.size();
            // Adding size before the modulo keeps the index non-negative. With 4 children, index 0
            // and delta -1 give 3, and index 3 and delta 1 give 0.
            index = (short)((index + size3 + delta) % size3);
            // triesLeft bounds the loop so that a list of only circular children still ends.
            if (!((Widget)vector.elementAt(index)).circular || triesLeft-- < 0) {
                break;
            }
        }
        this.setSelected(index);
    }

    /**
     * Clears the old child's flag, then stores the new child's top and height as 16.16 values in
     * state[3] and state[5] of its parent, which paint reads to scroll it into view.
     */
    private void setSelected(final int index) {
        final Vector vector = (Vector)this.data[1];
        ((Widget)vector.elementAt(this.state[1])).selected = false;
        this.state[1] = (short)index;
        final Widget widget = (Widget)vector.elementAt(index);
        widget.selected = true;
        widget.parent.state[3] = widget.offsetY << 16;
        widget.parent.state[5] = widget.height << 16;
    }

    /**
     * Repaints only when the focused child is type 5 with a non-zero state[4].
     */
    public final void refresh() {
        final Widget widget = (Widget)((Vector)this.data[1]).elementAt(this.state[1]);
        if (widget != null && widget.type == 5 && widget.state[4] != 0) {
            ((Canvas) Main.canvas).repaint();
        }
    }

    /**
     * Stores the list's clip box in state[7..10]; paint copies it into the static clip fields.
     */
    public final void setClipBounds(final int x, final int y, final int width, final int height) {
        this.state[7] = x;
        this.state[8] = y;
        this.state[9] = width;
        this.state[10] = height;
    }

    /**
     * Adjusts the scroll offset state[6] so the focused child stays inside the clip and draws the
     * list translated by it. Unless a menu is active, it then draws two labels along the bottom
     * edge.
     */
    public final int paint(final Graphics graphics) {
        Widget.clipX = this.state[7];
        Widget.clipY = this.state[8];
        Widget.clipWidth = this.state[9];
        Widget.clipHeight = this.state[10];
        final int n = this.state[3];
        final int n2 = n + this.state[5] >> 16;
        // With clipHeight 100 and a child at offsetY 120 with height 15, the bottom is 135 > 96.
        // state[6] becomes -39, and the child draws from 81 to 96 pixels below clipY.
        if (n2 > Widget.clipHeight - 4) {
            final int n3 = Widget.clipHeight - 4 - n2;
            if (n3 < this.state[6]) {
                this.state[6] = (short)n3;
            }
        }
        // When the child's top is above the view, the offset grows so the child shows at the top.
        if (n >> 16 < -this.state[6]) {
            final int n4 = -(n >> 16);
            if (n4 > this.state[6]) {
                this.state[6] = (short)n4;
            }
        }
        if (this.state[6] != 0) {
            graphics.translate(0, this.state[6]);
        }
        final int paintItem = this.paintItem(graphics);
        if (this.state[6] != 0) {
            graphics.translate(0, -this.state[6]);
        }
        if (!GameCanvas2.menuActive) {
            GameCanvas2.effectsPlaying = true;
            final int savedFont = GameCanvas2.setFontIndex(1);
            final int n5 = GameCanvas2.screenHeight - 1 - GameCanvas2.lineHeight;
            // Anchors 20 and 24 are TOP | LEFT and TOP | RIGHT, so one label sits at each bottom
            // corner.
            GameCanvas2.drawText(graphics, GameCanvas2.labels[49], GameCanvas2.lineHeight / 3, n5, 20);
            if (GameCanvas2.currentLevel2 != 4) {
                int n6;
                // The right label depends on whether there is a screen below the top to go back
                // to.
                if (Widget.stackSize > 0) {
                    n6 = 1;
                }
                else {
                    n6 = 5;
                }
                GameCanvas2.drawText(graphics, GameCanvas2.labels[n6], GameCanvas2.screenWidth - GameCanvas2.lineHeight / 3, n5, 24);
            }
            GameCanvas2.setFontIndex(savedFont);
            GameCanvas2.effectsPlaying = false;
        }
        return paintItem;
    }

    /**
     * Draws at Widget.clipY plus offsetY, using the static clip fields set by paint. animateText
     * and dimText follow the selected and circular flags for the duration, and the method returns
     * clipY.
     */
    private int paintItem(final Graphics graphics) {
        GameCanvas2.animateText = this.selected;
        GameCanvas2.dimText = this.circular;
        final byte type = this.type;
        switch (type) {
            case 1: {
                final Vector vector = (Vector)this.data[1];
                final int state = this.state[6];
                // The translation is undone briefly so the narrowed clip is set in unscrolled
                // coordinates. The second setClip then shifts clipY by the scroll offset to cover
                // the same area in scrolled space.
                graphics.translate(0, -state);
                Widget.clipX += 2;
                Widget.clipWidth -= 4;
                graphics.setClip(Widget.clipX, Widget.clipY, Widget.clipWidth, Widget.clipHeight);
                graphics.translate(0, state);
                final int size = vector.size();
                Widget widget = null;
                graphics.setClip(Widget.clipX, Widget.clipY - state, Widget.clipWidth, Widget.clipHeight);
                int n4 = 0;
                while (true) {
                    if (n4 >= size) {
                        break;
                    }
                    widget = (Widget)vector.elementAt(n4);
                    // Children lying wholly above or below the visible band are not drawn.
                    if (widget.height + widget.offsetY >= -state) {
                        if (widget.offsetY < Widget.clipHeight - state) {
                            widget.paintItem(graphics);
                        }
                    }
                    ++n4;
                }
                if (widget != null) {
                    final int n5 = -state;
                    final short height = this.height;
                    if (height > Widget.clipHeight) {
                        graphics.translate(0, n5);
                        graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                        // Thumb length is clipHeight squared over height, and its offset scales
                        // -state over the scrollable range. With clipHeight 100, height 200 and
                        // offset -50, the thumb is 50 long at clipY + 25.
                        final int n6 = Widget.clipHeight * Widget.clipHeight / height;
                        final int n7 = Widget.clipY + (Widget.clipHeight - n6) * n5 / (height - Widget.clipHeight);
                        graphics.setColor(6780003);
                        graphics.fillRect(Widget.clipX + Widget.clipWidth - 4, Widget.clipY, 4, Widget.clipHeight);
                        graphics.setColor(12544269);
                        graphics.fillRect(Widget.clipX + Widget.clipWidth - 4, n7, 4, n6);
                        graphics.translate(0, state);
                    }
                    break;
                }
                break;
            }
            case 2:
            case 6: {
                GameCanvas2.drawText(graphics, (String)this.data[0], this.textX(), Widget.clipY + this.offsetY, this.alignment);
                break;
            }
            case 7: {
                final int n8 = GameCanvas2.lineHeight * 9 / 10;
                final int textX = this.textX();
                final int n9 = Widget.clipY + this.offsetY;
                // The box side is nine tenths of a line. Its x subtracts half of drawText's
                // returned value and one and a half box sides from the label's anchor.
                final int n10 = textX - GameCanvas2.drawText(graphics, GameCanvas2.labels[this.textId], textX, n9, this.alignment) / 2 - n8 * 3 / 2;
                final int n11 = n9 + (GameCanvas2.lineHeight - n8) / 2;
                GameCanvas2.drawFramedBox(graphics, n10, n11, n8, n8, -1, 11579568, 6316128, 0);
                // A value of 1 in the shared array draws the check mark, each line pair repeated
                // downward to thicken it.
                if (((int[])this.data[0])[0] == 1) {
                    graphics.setColor(65280);
                    for (int i = 0; i < n8 / 2; ++i) {
                        graphics.drawLine(n10, n11 + n8 / 3, n10 + n8 / 2, n11 + n8 / 2 + i);
                        graphics.drawLine(n10 + n8, n11, n10 + n8 / 2, n11 + n8 / 2 + i);
                    }
                    break;
                }
                break;
            }
        }
        GameCanvas2.dimText = false;
        GameCanvas2.animateText = false;
        return Widget.clipY;
    }

    /**
     * Alignment bit 8 (RIGHT) places text 4 pixels in from the right, bit 1 (HCENTER) at the
     * middle, and anything else 4 pixels in from the left.
     */
    private int textX() {
        int x = Widget.clipX + this.offsetX;
        if ((this.alignment & 0x8) != 0x0) {
            x += Widget.clipWidth - 4;
        }
        else if ((this.alignment & 0x1) != 0x0) {
            x += Widget.clipWidth / 2;
        }
        else {
            x += 4;
        }
        return x;
    }

    /**
     * Returns true when the key was consumed.
     */
    public final boolean handleKey(final int keyCode, final int action) {
        final byte type = this.type;
        switch (type) {
            case 1: {
                final Vector vector = (Vector)this.data[1];
                // The selected child gets the key first. Only if it declines does the list move
                // focus, with actions -1 and -2.
                if (!vector.isEmpty() && ((Widget)vector.elementAt(this.state[1])).handleKey(keyCode, action)) {
                    return true;
                }
                if (action == -1) {
                    this.moveFocus(-1);
                    return true;
                }
                if (action == -2) {
                    this.moveFocus(1);
                    return true;
                }
                return false;
            }
            case 2:
            case 8:
            case 9: {
                // action == -5 or keyCode == -6 triggers the item.
                if (action != -5 && keyCode != -6) {
                    return false;
                }
                System.out.println(11111189);
                if (this.listener != null) {
                    this.listener.onCommand(this.commandId, this.commandParam);
                }
                return true;
            }
            case 6: {
                if (action != -5 && keyCode != -6) {
                    return false;
                }
                System.out.println("11111222222211");
                // The target screen is pushed before the command runs, so the listener already
                // sees it as Widget.current.
                pushScreen((Widget)this.data[1]);
                if (this.listener != null) {
                    this.listener.onCommand(this.commandId, this.commandParam);
                }
                return true;
            }
            case 7: {
                if (action != -5 && keyCode != -6) {
                    return false;
                }
                System.out.println(111112346);
                final int[] array = (int[])this.data[0];
                // XOR flips the stored value between 0 and 1.
                array[0] ^= 0x1;
                if (this.listener != null) {
                    this.listener.onCommand(this.commandId, this.commandParam);
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }
}
