/**
 * Worker thread that loads the request page named by requestPageIndex. It swaps a rebuilt, focused
 * request menu into the screen's components, then hides the loading indicator.
 */
final class RequestListLoader extends Thread
{
	private FriendScreen screen;

	RequestListLoader(FriendScreen screen)
	{
		this.screen = screen;
	}

	@Override
    public final void run()
	{
		FriendScreen.initRequestData(screen);
		screen.components.removeElement(screen.friendMenu);
		screen.components.removeElement(screen.requestMenu);
		screen.buildRequestMenu();
		screen.addForm(screen.requestMenu);
		screen.requestMenu.active = true;
		if (screen.friendMenu != null)
			screen.friendMenu.active = false;
		screen.requestMenu.refresh();
		ScreenManager.hideLoading();
	}
}
