import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The community screens as a player uses them: keys into ScreenManager's canvas, the community
 * server stand-in behind it. Each test starts at the community home (好友, 排行, 分享, 账户设置).
 */
public class CommunityTest {
	private static final int U = Canvas.UP, D = Canvas.DOWN, L = Canvas.LEFT, R = Canvas.RIGHT, F = Canvas.FIRE;
	private static final int BACK = -7;

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.startServer();
		Emulator.start();
	}

	@Before
	public void openHome() throws Exception {
		Display.getDisplay(Main.midlet).callSerially(ScreenManager::open);
		Emulator.settle();
		press(L); // closes a message a test left open

	}

	/** Presses game actions, or raw key codes when negative, each once the last has been handled. */
	private static void press(int... keys) throws Exception {
		for (int key : keys) {
			if (key < 0) {
				Emulator.key(key);
			} else {
				Emulator.action(key);
			}
		}
	}

	/** Fills the open TextBox and chooses 确定. */
	private static void type(String text) throws Exception {
		((TextBox) Emulator.current()).setString(text);
		Emulator.command("确定");
		Emulator.settle();
	}

	private static BaseScreen screen() {
		return ScreenManager.controller.screen;
	}

	/** What the stand-in answers at path. */
	private static String server(String path) throws Exception {
		try (InputStream in = new URL("http://localhost:" + Emulator.port + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void homeOpensEachScreenAndBackLeavesForTheGame() throws Exception {
		Class<?>[] screens = { FriendScreen.class, RankScreen.class, SharingScreen.class, AccountSettingScreen.class };
		for (int index = 0; index < screens.length; index++) {
			for (int down = 0; down < index; down++) {
				press(D);
			}
			press(F);
			assertSame(screens[index], screen().getClass());
			press(BACK);
			assertSame(HomeScreen.class, screen().getClass());
		}
		press(BACK);
		assertSame(Main.canvas, Emulator.current());
	}

	@Test
	public void friendsPageBothWaysAndDeleteAfterTheConfirm() throws Exception {
		press(F, D);
		FriendScreen friends = (FriendScreen) screen();
		while (friends.friendMenu.getSelectedItem().kind != 1) {
			press(D);
		}
		assertEquals("下一页", links()); // the pager links only to pages that exist
		press(F);
		assertEquals(2, ScreenManager.currentPage);
		while (friends.friendMenu.getSelectedItem().kind != 1) {
			press(D);
		}
		assertEquals("上一页", links());
		press(F);
		assertEquals(1, ScreenManager.currentPage);
		Friend first = (Friend) friends.friendList.elementAt(0);
		press(R, R, F); // 删除 on the first row
		press(R, F); // 否 keeps it
		assertTrue(friends.friendList.contains(first));
		press(F);
		assertNotNull(ScreenManager.dialogs[1]);
		press(F); // 是
		assertFalse(friends.friendList.contains(first));
		assertFalse(server("/op/friends/friend_list?size=100").contains("id=\"" + first.id + "\""));
	}

	/** The link texts of the friend list's selected row. */
	private static String links() {
		String texts = "";
		for (Object link : ((TextAreaListItem) ((FriendScreen) screen()).friendMenu.getSelectedItem()).textArea.focusItems) {
			texts += ((FormItem) link).text;
		}
		return texts;
	}

	@Test
	public void requestsAcceptOneAndIgnoreOneAfterTheConfirm() throws Exception {
		press(F, R, D);
		press(F); // 添加 on the first request
		String accepted = FriendScreen.selectedFriend.id;
		assertTrue(server("/op/friends/friend_list?size=100").contains("id=\"" + accepted + "\""));
		press(R, F); // 拒绝 on the next one
		String ignored = FriendScreen.selectedFriend.id;
		assertNotNull(ScreenManager.dialogs[1]);
		press(F); // 是
		String requests = server("/op/friends/request_list");
		assertFalse(requests.contains("id=\"" + accepted + "\"") || requests.contains("id=\"" + ignored + "\""));
		assertEquals(1, ((FriendScreen) screen()).requestMenu.items.size() - 1); // one left, and the pager
	}

	@Test
	public void rankDrillsDownAndItsLeavesShowTheirBoards() throws Exception {
		press(D, F, F); // 排行, then 总排行
		press(F); // its leaf of id "0"
		assertSame(RankBoardScreen.class, screen().getClass());
		assertEquals("0", Session.id);
		int rows = server("/op/games/1/rank/board?id=0").split("<rank").length - 1;
		assertEquals(rows, Session.cachedData.size());
		assertEquals(rows, ((Form) screen().components.elementAt(0)).items.size());
		press(BACK, F, D, F); // back to the rank tree, then 总排行's other leaf
		assertEquals("11", Pending.id);
		assertEquals("最高分", screen().title);
		assertEquals(rows, ((Form) screen().components.elementAt(0)).items.size());
	}

	@Test
	public void sharingRefusesEmptyFieldsAndABadPasswordThenShares() throws Exception {
		press(D, D, F, F); // 分享, its first entry's form
		SharingScreen sharing = (SharingScreen) screen();
		press(D, D, F); // 分享 with nothing entered
		assertEquals("用户名或者密码不能为空！！", ScreenManager.message);
		press(L, U, U, F);
		type("player");
		press(D, F);
		type("123");
		press(D, F); // the stand-in wants 6 characters
		assertTrue(sharing.formView.active);
		press(U, F);
		type("123&456"); // the & stays in the password
		press(D, F);
		assertTrue(sharing.menuList.active);
	}

	@Test
	public void accountSettingsToggleAnEntryAndBind() throws Exception {
		press(D, D, D, F, F); // 账户设置, 隐私设置
		press(F); // 拒绝, the only choice of an allowed entry
		assertEquals("允许", ((FormItem) firstRow().textArea.focusItems.elementAt(0)).text);
		press(F);
		assertEquals("拒绝", ((FormItem) firstRow().textArea.focusItems.elementAt(0)).text);
		press(BACK, D, F, F); // 账号绑定, 允许 opens its form
		press(F);
		type("player");
		press(D, F);
		type("sec&ret1"); // the & stays in the password
		press(D, F); // 绑定
		assertTrue(((FormItem) firstRow().textArea.items.lastElement()).text.endsWith("已绑定"));
		press(BACK, BACK);
		assertSame(HomeScreen.class, screen().getClass());
	}

	private static TextAreaListItem firstRow() {
		return (TextAreaListItem) ((AccountSettingScreen) screen()).contentList.items.elementAt(0);
	}

	@Test
	public void messageRefusesAnEmptyTextThenSends() throws Exception {
		press(F, D, F); // 发信息 to the first friend
		assertSame(MessageScreen.class, screen().getClass());
		press(D, F);
		assertEquals("内容不能为空！", ScreenManager.message);
		press(L, U, F);
		type("你好");
		press(D, F);
		assertEquals("发送成功", ScreenManager.message);
		assertSame(FriendScreen.class, screen().getClass());
	}

	@Test
	public void profileShowsTheFriendAndGoesBackToTheFriends() throws Exception {
		press(F, D, R, F); // 查看 on the first row
		Friend friend = ProfileScreen.friend;
		assertEquals(friend.name, ((FormItem) screen().components.elementAt(0)).text);
		assertEquals("好友首页", ProfileScreen.backTitle);
		press(BACK);
		assertSame(FriendScreen.class, screen().getClass());
	}

	@Test
	public void aTapOnARowsLinkActsAsFireOnIt() throws Exception {
		press(F);
		FriendScreen friends = (FriendScreen) screen();
		TextItem row = ((TextAreaListItem) friends.friendMenu.items.elementAt(1)).textArea;
		FormItem link = (FormItem) row.focusItems.elementAt(1); // 查看 on the second row
		int x = row.left + link.x + 1, y = row.top + link.y + 1;
		Emulator.display().pointerPressed(x, y);
		Emulator.display().pointerReleased(x, y);
		Emulator.settle();
		assertSame(ProfileScreen.class, screen().getClass());
		assertSame(friends.friendList.elementAt(1), ProfileScreen.friend);
	}

	@Test
	public void addFriendSendsARequestTheServerKeeps() throws Exception {
		press(F, U, F, F); // 添加好友, its name field
		type("新朋友");
		press(D, F);
		assertEquals("请求已发送", ScreenManager.message);
		assertTrue(server("/op/friends/sent_list").contains("name=\"新朋友\""));
	}
}
