/**
 * The community home (screen 0): one label per community screen. Back leaves the community for the
 * game.
 */
public final class HomeScreen extends BaseScreen {
	private static final String[] NAMES = { "好友", "排行", "分享", "账户设置" };
	private static final int[] SCREENS = { 51, 13, 10, 8 };

	private Form menuList;

	public HomeScreen() {
		super();
		title = "社区";
		menuMode = 2;
		menuList = new ItemList();
		menuList.setScreenWidth(screenWidth);
		menuList.setBounds(contentLeft, contentTop, contentWidth, contentHeight);
		for (int index = 0; index < NAMES.length; ++index) {
			// HighlightLabel paints itself from mid-screen, so it takes the right half.
			HighlightLabel label = new HighlightLabel(this, NAMES[index], screenFont);
			label.width = screenWidth / 2 - 2 * contentLeft;
			label.height += 10;
			menuList.addItem(label);
		}
		addForm(menuList);
		menuList.active = true;
		menuList.select(0);
	}

	public final void update() {
		super.update();
		menuList.handleInput();
	}

	public final void onEvent(Object sender, int eventCode) {
		super.onEvent(sender, eventCode);
		if (sender == menuList) {
			ScreenManager.controller.nextScreen = SCREENS[menuList.selectedIndex];
		}
	}

	public final void onBack() {
		ScreenManager.close();
	}
}
