import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One item of a Form or of a TextItem: a text in a colour, on an optional background. In a Form,
 * x and y are screen coordinates (before the form scrolls); in a TextItem they are offsets from
 * its corner.
 */
public class FormItem {
	public int x;
	public int y;
	public int width;
	public int height;
	public int color;
	public String text;
	public Font font;
	/**
	 * Fill behind the text, -1 for none.
	 */
	public int bgColor = -1;
	/**
	 * A list row's kind: 0 an entry, 1 the pager, 2 the empty-list row (see Util).
	 */
	public int kind;
	/**
	 * 0 draws the text at x, 1 centres it in width.
	 */
	public int align;
	/**
	 * Has the focus. A Form sets it on its selected item while the form is active.
	 */
	public boolean active;
	/**
	 * The Form holding it.
	 */
	public Form parent;
	/**
	 * The screen told of its events (BaseScreen.addForm).
	 */
	public BaseScreen listener;

	public FormItem() {
	}

	public FormItem(int color, String text, Font font) {
		this.color = color;
		this.text = text;
		this.font = font;
		width = font.stringWidth(text);
		height = font.getHeight();
	}

	public boolean contains(int px, int py) {
		return px >= x && px < x + width && py >= y && py < y + height;
	}

	/**
	 * A touch on the item, handed on by its ItemList; a plain item takes none.
	 */
	public void onPointerPressed() {
	}

	public void onPointerReleased() {
	}

	public void paint(Graphics g) {
		if (bgColor != -1) {
			g.setColor(bgColor);
			g.fillRect(x, y, width, height);
		}
		if (text != null) {
			g.setColor(color);
			g.setFont(font);
			int top = y + (height - font.getHeight()) / 2;
			if (align == 1) {
				g.drawString(text, x + width / 2, top, Graphics.TOP | Graphics.HCENTER);
			} else {
				g.drawString(text, x, top, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
