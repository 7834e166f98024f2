import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The community toolkit (lists, rows, tabs, pager, confirm dialog) as FriendScreen uses it against
 * the server stand-in, each key handed over the way ScreenManager does: keyAction set, then the
 * open dialog's update or else the screen's.
 */
public class ToolkitTest {
	@BeforeClass
	public static void open() throws Exception {
		Emulator.startServer();
		Emulator.start();
		ScreenManager.open();
	}

	private static void press(BaseScreen screen, int action) {
		DisplayState.keyAction = action;
		if (ScreenManager.dialogs[1] != null) {
			ScreenManager.dialogs[1].update();
		} else {
			screen.update();
		}
		DisplayState.keyAction = 0;
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	private static String links(TextAreaListItem row) {
		StringBuilder texts = new StringBuilder();
		for (Object link : row.textArea.focusItems) {
			texts.append(((FormItem) link).text);
		}
		return texts.toString();
	}

	@Test
	public void downMovesThroughTheListAndFireReportsTheRow() {
		FriendScreen screen = new FriendScreen();
		press(screen, Canvas.DOWN); // from the tabs into the list
		press(screen, Canvas.DOWN);
		press(screen, Canvas.FIRE); // 发信息 on the second row
		assertEquals(1, screen.friendMenu.selectedIndex);
		assertSame(screen.friendList.elementAt(1), MessageScreen.recipient);
		assertEquals(9, ScreenManager.controller.nextScreen);
	}

	@Test
	public void leftAndRightMoveBetweenTheRowsLinks() {
		FriendScreen screen = new FriendScreen();
		press(screen, Canvas.DOWN);
		press(screen, Canvas.RIGHT);
		press(screen, Canvas.RIGHT);
		press(screen, Canvas.RIGHT); // stays on 删除, the last link
		press(screen, Canvas.LEFT);
		press(screen, Canvas.FIRE); // 查看
		assertSame(screen.friendList.elementAt(0), ProfileScreen.friend);
		assertEquals(111, ScreenManager.controller.nextScreen);
	}

	@Test
	public void theTabsSwitchBetweenFriendsAndRequests() throws Exception {
		FriendScreen screen = new FriendScreen();
		press(screen, Canvas.RIGHT); // the requests load on a thread
		waitFor(() -> screen.requestMenu != null && screen.requestMenu.selectedIndex == 0);
		assertTrue(screen.components.contains(screen.requestMenu));
		assertFalse(screen.components.contains(screen.friendMenu));
		press(screen, Canvas.LEFT);
		assertTrue(screen.components.contains(screen.friendMenu));
		assertFalse(screen.components.contains(screen.requestMenu));
	}

	@Test
	public void thePagerLinksOnlyToPagesThatExist() throws Exception {
		FriendScreen screen = new FriendScreen(); // page 1 of 2
		for (int i = 0; i <= screen.friendList.size(); i++) {
			press(screen, Canvas.DOWN);
		}
		TextAreaListItem pager = (TextAreaListItem) screen.friendMenu.getSelectedItem();
		assertEquals(1, pager.kind);
		assertEquals("下一页", links(pager));
		Form firstPage = screen.friendMenu;
		press(screen, Canvas.FIRE);
		waitFor(() -> screen.friendMenu != firstPage && screen.friendMenu.selectedIndex == 0);
		assertEquals(2, ScreenManager.currentPage);
		assertEquals("上一页", links((TextAreaListItem) screen.friendMenu.items.lastElement()));
	}

	@Test
	public void theDeleteDialogDeletesOnlyOnYes() {
		FriendScreen screen = new FriendScreen();
		Object friend = screen.friendList.elementAt(0);
		press(screen, Canvas.DOWN);
		press(screen, Canvas.RIGHT);
		press(screen, Canvas.RIGHT);
		press(screen, Canvas.FIRE); // 删除
		ConfirmDialog dialog = ScreenManager.dialogs[1];
		press(screen, Canvas.RIGHT); // 否
		press(screen, Canvas.FIRE);
		assertEquals(0, dialog.result);
		assertNull(ScreenManager.dialogs[1]);
		assertSame(friend, screen.friendList.elementAt(0));

		press(screen, Canvas.FIRE); // 删除 again, 是 this time
		dialog = ScreenManager.dialogs[1];
		Image image = Image.createImage(DisplayState.screenWidth, DisplayState.screenHeight);
		screen.paint(image.getGraphics());
		dialog.paint(image.getGraphics());
		press(screen, Canvas.FIRE);
		assertEquals(1, dialog.result);
		assertNull(ScreenManager.dialogs[1]);
		assertFalse(screen.friendList.contains(friend));
	}
}
