/**
 * Worker thread that loads the friend page named by FriendScreen.pageIndex. It swaps a rebuilt,
 * focused friend menu into the screen's components, then hides the loading indicator.
 */
final class FriendListLoader
    extends Thread
{
	private FriendScreen screen;

	FriendListLoader(FriendScreen screen)
	{
		this.screen = screen;
	}

	@Override
    public final void run()
	{
        FriendScreen.initFriendData(screen);
		screen.components.removeElement(screen.friendMenu);
		screen.components.removeElement(screen.requestMenu);
		screen.buildFriendMenu();
		screen.addForm(screen.friendMenu);
		screen.friendMenu.active = true;
		if (screen.requestMenu != null)
			screen.requestMenu.active = false;
		screen.friendMenu.refresh();
		ScreenManager.hideLoading();
	}
}
