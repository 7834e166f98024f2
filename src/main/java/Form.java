import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Items the selection moves through with up and down; fire tells the screen
 * (listener.onEvent(this, selectedIndex)). Items are placed as they are added: addItem puts an
 * item after the last one if it fits in width and no break was asked for, otherwise on a new row;
 * addInline always puts it after the last one.
 */
public class Form extends FormItem {
	public Vector items = new Vector();
	/**
	 * -1 while nothing is selected.
	 */
	public int selectedIndex = -1;
	public boolean drawBorder = true;
	/**
	 * Fills the selected item's box, in blue while the form is active.
	 */
	public boolean highlightSelection;
	/**
	 * Scrolls the selected item into view.
	 */
	public boolean scrollable;
	public int itemGap = 2;
	public int rowGap = 2;
	int scrollY;
	/**
	 * Height taken by the rows so far, from the form's top.
	 */
	private int usedHeight;
	private boolean lineBreak;

	/**
	 * Items placed before keep their place in the form.
	 */
	public void setBounds(int x, int y, int width, int height) {
		for (int index = 0; index < items.size(); ++index) {
			FormItem item = (FormItem) items.elementAt(index);
			item.x += x - this.x;
			item.y += y - this.y;
		}
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * The width rows are laid out in before setBounds.
	 */
	public void setScreenWidth(int width) {
		this.width = width;
	}

	public void addItem(FormItem item) {
		FormItem last = items.size() == 0 ? null : (FormItem) items.lastElement();
		if (last == null || lineBreak || last.x + last.width + itemGap + item.width > x + width) {
			item.x = x;
			item.y = y + usedHeight + rowGap;
			place(item);
		} else {
			addInline(item);
		}
	}

	public void addInline(FormItem item) {
		FormItem last = (FormItem) items.lastElement();
		item.x = last.x + last.width + itemGap;
		item.y = last.y;
		place(item);
	}

	private void place(FormItem item) {
		item.parent = this;
		items.addElement(item);
		if (item.y - y + item.height > usedHeight) {
			usedHeight = item.y - y + item.height;
		}
		lineBreak = false;
	}

	/**
	 * The next addItem starts a new row; item is the last one added.
	 */
	public void breakAfter(FormItem item) {
		lineBreak = true;
	}

	/**
	 * Drops the selected item; the rows below move up into its place.
	 */
	public void removeSelected() {
		FormItem removed = getSelectedItem();
		items.removeElementAt(selectedIndex);
		for (int index = selectedIndex; index < items.size(); ++index) {
			((FormItem) items.elementAt(index)).y -= removed.height + rowGap;
		}
		usedHeight -= removed.height + rowGap;
		if (selectedIndex >= items.size()) {
			selectedIndex = items.size() - 1;
		}
		refresh();
	}

	public FormItem getSelectedItem() {
		return selectedIndex < 0 || selectedIndex >= items.size() ? null : (FormItem) items.elementAt(selectedIndex);
	}

	public void select(int index) {
		selectedIndex = index;
		refresh();
	}

	/**
	 * Brings the items' focus in line with active and selectedIndex (an active form with nothing
	 * selected selects its first item) and scrolls the selected item into view.
	 */
	public void refresh() {
		if (active && selectedIndex < 0 && items.size() > 0) {
			selectedIndex = 0;
		}
		for (int index = 0; index < items.size(); ++index) {
			((FormItem) items.elementAt(index)).active = active && index == selectedIndex;
		}
		FormItem item = getSelectedItem();
		if (scrollable && item != null) {
			if (item.y + item.height - scrollY > y + height) {
				scrollY = item.y + item.height - y - height;
			}
			if (item.y - scrollY < y) {
				scrollY = item.y - y - rowGap;
			}
		}
	}

	public void handleInput() {
		switch (DisplayState.keyAction) {
			case 1:
				if (selectedIndex > 0) {
					select(selectedIndex - 1);
				}
				break;
			case 6:
				if (selectedIndex < items.size() - 1) {
					select(selectedIndex + 1);
				}
				break;
			case 8:
				if (selectedIndex >= 0) {
					listener.onEvent(this, selectedIndex);
				}
				break;
		}
	}

	public void paint(Graphics g) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(x, y, width, height);
		g.translate(0, -scrollY);
		for (int index = 0; index < items.size(); ++index) {
			FormItem item = (FormItem) items.elementAt(index);
			if (highlightSelection && index == selectedIndex) {
				g.setColor(active ? 0xc6e2f5 : 0xeeeeee);
				g.fillRect(item.x, item.y, item.width, item.height);
			}
			item.paint(g);
		}
		g.translate(0, scrollY);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		if (drawBorder) {
			g.setColor(0x59a9de);
			g.drawRect(x, y, width - 1, height - 1);
		}
	}
}
