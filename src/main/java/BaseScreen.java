import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A community screen: the title bar, the components (Forms and Buttons, painted in the order
 * added) and the soft-key bar (left 确定 acts as fire, right 返回 calls onBack). The controller
 * (ScreenManager) calls update once per key press, then paint.
 */
public abstract class BaseScreen {
	public String title;
	/**
	 * 2 shows both soft keys, anything else only 返回.
	 */
	public int menuMode;
	/**
	 * The title's font, and the one the screen's own controls take.
	 */
	public Font screenFont = Util.menuFont;
	public Vector components = new Vector();
	public int screenWidth = DisplayState.screenWidth;
	/**
	 * The content area lies between the 26 px title bar and the 20 px soft-key bar, less 25 px at
	 * the bottom that lists may still take.
	 */
	public int contentLeft = 2;
	public int contentTop = 30;
	public int contentWidth = screenWidth - 4;
	public int contentBottom = DisplayState.screenHeight - 45;
	public int contentHeight = contentBottom - contentTop;

	/**
	 * Adds a component and makes this screen its listener.
	 */
	public void addForm(FormItem component) {
		components.addElement(component);
		component.listener = this;
	}

	/**
	 * Adds a two-tab bar. Left and right switch tabs, and a switch or fire reports the selected
	 * tab to onEvent.
	 */
	public Form createTabs(String first, String second, int left, int top, int width, int height, int gap) {
		Form tabs = new Form() {
			public void handleInput() {
				if ((DisplayState.keyAction == 2 && selectedIndex == 1) || (DisplayState.keyAction == 5 && selectedIndex == 0)) {
					select(1 - selectedIndex);
					listener.onEvent(this, selectedIndex);
				} else if (DisplayState.keyAction == 8) {
					listener.onEvent(this, selectedIndex);
				}
			}
		};
		tabs.setBounds(left, top, width, height);
		tabs.itemGap = gap;
		tabs.rowGap = 0;
		tabs.highlightSelection = true;
		for (int index = 0; index < 2; ++index) {
			FormItem tab = new FormItem(0, index == 0 ? first : second, screenFont);
			tab.width = (width - gap) / 2;
			tab.height = height;
			tab.align = 1;
			tabs.addItem(tab);
		}
		addForm(tabs);
		return tabs;
	}

	public void update() {
		if (DisplayState.keyCode == -6) {
			DisplayState.keyAction = 8;
		} else if (DisplayState.keyCode == -7) {
			onBack();
		}
	}

	/**
	 * A touch at (x, y), pressed or released, goes to the list whose bounds hold the point.
	 */
	public void pointer(int x, int y, boolean pressed) {
		for (int index = 0; index < components.size(); ++index) {
			if (components.elementAt(index) instanceof ItemList && ((ItemList) components.elementAt(index)).contains(x, y)) {
				((ItemList) components.elementAt(index)).pointer(x, y, pressed);
				return;
			}
		}
	}

	public void onEvent(Object sender, int eventCode) {
	}

	public void onBack() {
	}

	public void paint(Graphics g) {
		int screenHeight = DisplayState.screenHeight;
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0x59a9de);
		g.fillRect(0, 0, screenWidth, 26);
		g.fillRect(0, screenHeight - 20, screenWidth, 20);
		g.setColor(0xffffff);
		g.setFont(screenFont);
		g.drawString(title, screenWidth / 2, (26 - screenFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
		// the load threads swap the lists while the screen paints
		synchronized (components) {
			for (int index = 0; index < components.size(); ++index) {
				((FormItem) components.elementAt(index)).paint(g);
			}
		}
		g.setColor(0xffffff);
		g.setFont(Util.normalFont);
		int top = screenHeight - 20 + (20 - Util.normalFont.getHeight()) / 2;
		if (menuMode == 2) {
			g.drawString("确定", 4, top, Graphics.TOP | Graphics.LEFT);
		}
		g.drawString("返回", screenWidth - 4, top, Graphics.TOP | Graphics.RIGHT);
	}
}
