import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The text of a list row: lines of FormItems (texts and links) placed as they are added, their x
 * and y relative to the corner (left, top). Left and right move between focusItems while active;
 * selectedIndex indexes them, -1 when there is none to select.
 */
public class TextItem {
	public Vector items = new Vector();
	public Vector focusItems = new Vector();
	public int selectedIndex = -1;
	public boolean active;
	/**
	 * Frames the whole text while active.
	 */
	public boolean focusable = true;
	public Font textFont = Util.normalFont;
	public int marginLeft;
	public int marginRight;
	public int lineGap;
	public int itemGap;
	public int left;
	public int top;
	public int width;
	/**
	 * The height shown: totalHeight, at most the visible height.
	 */
	public int height;
	public int totalHeight;

	public void select(int index) {
		selectedIndex = index >= 0 && index < focusItems.size() ? index : -1;
	}

	public void handleInput() {
		if (DisplayState.keyAction == 2 && selectedIndex > 0) {
			select(selectedIndex - 1);
		} else if (DisplayState.keyAction == 5 && selectedIndex < focusItems.size() - 1) {
			select(selectedIndex + 1);
		}
	}

	/**
	 * Adds text in textFont on a new line.
	 */
	public FormItem addText(String text, int color) {
		return addItem(new FormItem(color, text, textFont));
	}

	/**
	 * Adds text in textFont after the last item.
	 */
	public FormItem addInline(String text, int color) {
		return addInline(new FormItem(color, text, textFont));
	}

	public FormItem addItem(FormItem item) {
		item.x = marginLeft;
		item.y = items.size() == 0 ? 0 : totalHeight + lineGap;
		return place(item);
	}

	public FormItem addInline(FormItem item) {
		FormItem last = (FormItem) items.lastElement();
		item.x = last.x + last.width + itemGap;
		item.y = last.y;
		return place(item);
	}

	private FormItem place(FormItem item) {
		items.addElement(item);
		if (item.y + item.height > totalHeight) {
			totalHeight = item.y + item.height;
		}
		return item;
	}

	public void setVisibleHeight(int visibleHeight) {
		height = totalHeight < visibleHeight ? totalHeight : visibleHeight;
	}

	public void setBounds(int left, int top, int width, int visibleHeight) {
		this.left = left;
		this.top = top;
		this.width = width;
		setVisibleHeight(visibleHeight);
	}

	public void draw(Graphics g) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(left, top, width, height);
		g.translate(left, top);
		for (int index = 0; index < items.size(); ++index) {
			FormItem item = (FormItem) items.elementAt(index);
			item.paint(g);
			if (active && selectedIndex >= 0 && focusItems.elementAt(selectedIndex) == item) {
				g.setColor(0x3296d4);
				g.drawRect(item.x - 1, item.y, item.width + 1, item.height - 1);
			}
		}
		g.translate(-left, -top);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		if (active && focusable) {
			g.setColor(0x3296d4);
			g.drawRect(left - 2, top - 2, width + 3, height + 3);
		}
	}

	/**
	 * Selects the focus item under the touch (DisplayState.pointerX and pointerY), -1 for none.
	 */
	public void pointerPressed() {
		select(linkAt());
	}

	/**
	 * A release on the selected focus item leaves keyAction 8, so the list fires it as the key does.
	 */
	public void pointerReleased() {
		if (selectedIndex >= 0 && linkAt() == selectedIndex) {
			DisplayState.keyAction = 8;
		}
	}

	private int linkAt() {
		for (int index = 0; index < focusItems.size(); ++index) {
			if (((FormItem) focusItems.elementAt(index)).contains(DisplayState.pointerX - left, DisplayState.pointerY - top)) {
				return index;
			}
		}
		return -1;
	}
}
