import javax.microedition.lcdui.Graphics;

/**
 * 查看 (screen 111): the friend's name and details. Back, labelled backTitle, goes to the friends.
 */
public final class ProfileScreen extends BaseScreen {
	public static Friend friend;
	public static String backTitle;

	public ProfileScreen() {
		super();
		title = "查看";
		FormItem name = new FormItem(0x59a9de, friend.name, Util.highlightFont);
		name.x = contentLeft + 8;
		name.y = contentTop + 8;
		addForm(name);
		FormItem detail = new FormItem(0, "成绩：" + friend.detail + friend.detailSuffix, Util.normalFont);
		detail.x = name.x;
		detail.y = name.y + name.height + 8;
		addForm(detail);
	}

	/**
	 * The right soft key shows backTitle in place of 返回.
	 */
	public final void paint(Graphics g) {
		super.paint(g);
		int screenHeight = DisplayState.screenHeight;
		g.setColor(0x59a9de);
		g.fillRect(screenWidth / 2, screenHeight - 20, screenWidth / 2, 20);
		g.setColor(0xffffff);
		g.drawString(backTitle, screenWidth - 4, screenHeight - 20 + (20 - Util.normalFont.getHeight()) / 2,
				Graphics.TOP | Graphics.RIGHT);
	}

	public final void onBack() {
		ScreenManager.controller.nextScreen = 51;
	}
}
