import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * The community part: the controller, a full-screen Canvas that runs one BaseScreen at a time and
 * is also the input controller, and the calls to the community server (base URL and game id from
 * the JAD). Screens: 0 home, 8 account settings, 9 message, 10 sharing, 11 and 12 rank boards, 13
 * rank, 51 friends, 52 add friend, 111 profile.
 */
public final class ScreenManager extends Canvas implements CommandListener {
	public static ScreenManager controller;
	public static String gameId;
	private static String server;
	/**
	 * The last friend or request page the server returned.
	 */
	public static int pageCount;
	public static int currentPage;
	/**
	 * dialogs[1] is the open confirm dialog. It gets the keys and paints over the screen.
	 */
	public static ConfirmDialog[] dialogs = new ConfirmDialog[2];
	static boolean loading;
	static String message;

	/**
	 * Set by a screen during a key's update, the current number included (that rebuilds the
	 * screen). The controller switches once the update returns.
	 */
	public int nextScreen = -1;
	BaseScreen screen;

	/**
	 * startInput codes: 90/91 account name/password, 92/93 sharing name/password, 94 the text of
	 * 发信息 or the name of 添加好友.
	 */
	private int inputCode;
	private TextBox textBox;
	private Command okCommand = new Command("确定", Command.OK, 1);
	private Command cancelCommand = new Command("取消", Command.CANCEL, 1);

	private ScreenManager() {
		setFullScreenMode(true);
		DisplayState.screenWidth = getWidth();
		DisplayState.screenHeight = getHeight();
	}

	/**
	 * Shows the community home on the controller's Canvas.
	 */
	public static void open() {
		MIDlet midlet = Main.midlet;
		if (controller == null) {
			server = midlet.getAppProperty("Community-Server");
			gameId = midlet.getAppProperty("Game-Id");
			controller = new ScreenManager();
		}
		controller.show(0);
		Display.getDisplay(midlet).setCurrent(controller);
	}

	/**
	 * Back to the game's canvas.
	 */
	public static void close() {
		Display.getDisplay(Main.midlet).setCurrent(Main.canvas);
	}

	private void show(int number) {
		switch (number) {
			case 0:
				screen = new HomeScreen();
				break;
			case 8:
				screen = new AccountSettingScreen();
				break;
			case 9:
				screen = new MessageScreen(MessageScreen.recipient);
				break;
			case 10:
				screen = new SharingScreen();
				break;
			case 11:
			case 12:
				screen = new RankBoardScreen(number == 12);
				break;
			case 13:
				screen = new RankScreen();
				break;
			case 51:
				screen = new FriendScreen();
				break;
			case 52:
				screen = new MessageScreen(null);
				break;
			case 111:
				screen = new ProfileScreen();
				break;
		}
	}

	protected void keyPressed(int keyCode) {
		if (loading) {
			return;
		}
		if (message != null) {
			message = null;
			repaint();
			return;
		}
		DisplayState.keyCode = keyCode;
		DisplayState.keyAction = getGameAction(keyCode);
		nextScreen = -1;
		if (dialogs[1] != null) {
			dialogs[1].update();
		} else {
			screen.update();
		}
		DisplayState.keyCode = 0;
		DisplayState.keyAction = 0;
		if (nextScreen != -1) {
			show(nextScreen);
		}
		repaint();
	}

	protected void pointerPressed(int x, int y) {
		pointer(x, y, true);
	}

	protected void pointerReleased(int x, int y) {
		pointer(x, y, false);
	}

	/**
	 * A touch goes to the screen (not while a box or dialog is up), as keyPressed's keys do.
	 */
	private void pointer(int x, int y, boolean pressed) {
		if (loading || message != null || dialogs[1] != null) {
			return;
		}
		nextScreen = -1;
		screen.pointer(x, y, pressed);
		DisplayState.keyAction = 0;
		if (nextScreen != -1) {
			show(nextScreen);
		}
		repaint();
	}

	protected void paint(Graphics g) {
		screen.paint(g);
		if (dialogs[1] != null) {
			dialogs[1].paint(g);
		}
		if (message != null) {
			drawBox(g, message);
		}
		if (loading) {
			drawBox(g, "加载中...");
		}
	}

	private void drawBox(Graphics g, String text) {
		Font font = Util.normalFont;
		int width = font.stringWidth(text) + 16;
		int height = font.getHeight() + 16;
		int x = (getWidth() - width) / 2;
		int y = (getHeight() - height) / 2;
		g.setFont(font);
		drawFrame(g, x, y, width, height);
		g.drawString(text, x + 8, y + 8, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The white, blue-framed box of the message, loading and confirm boxes; leaves the colour black.
	 */
	static void drawFrame(Graphics g, int x, int y, int width, int height) {
		g.setColor(0xffffff);
		g.fillRect(x, y, width, height);
		g.setColor(0x59a9de);
		g.drawRect(x, y, width - 1, height - 1);
		g.setColor(0);
	}

	public static void showLoading() {
		loading = true;
		controller.repaint();
	}

	public static void hideLoading() {
		loading = false;
		controller.repaint();
	}

	/**
	 * A message box over the screen; the next key closes it.
	 */
	public static void showMessage(String text) {
		message = text;
		controller.repaint();
	}

	public static ScreenManager getInputController() {
		return controller;
	}

	/**
	 * Opens a TextBox for the field that code names. OK puts its text into that field (and into
	 * the screen's password for 91 and 93), cancel leaves it; both return here.
	 */
	public void startInput(int code) {
		inputCode = code;
		TextInput field = inputField();
		textBox = new TextBox(field.label, field.text, 100,
				code == 91 || code == 93 ? TextField.PASSWORD : TextField.ANY);
		textBox.addCommand(okCommand);
		textBox.addCommand(cancelCommand);
		textBox.setCommandListener(this);
		Display.getDisplay(Main.midlet).setCurrent(textBox);
	}

	private TextInput inputField() {
		switch (inputCode) {
			case 90:
				return ((AccountSettingScreen) screen).nameField;
			case 91:
				return ((AccountSettingScreen) screen).passwordField;
			case 92:
				return ((SharingScreen) screen).nameField;
			case 93:
				return ((SharingScreen) screen).passwordField;
			default:
				return ((MessageScreen) screen).textField;
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == okCommand) {
			String text = textBox.getString();
			inputField().text = text;
			if (inputCode == 91) {
				((AccountSettingScreen) screen).password = text;
			} else if (inputCode == 93) {
				((SharingScreen) screen).password = text;
			}
		}
		Display.getDisplay(Main.midlet).setCurrent(this);
	}

	/*************************** server ***************************/

	public static byte[] get(String path) throws IOException {
		return request(path, null);
	}

	/**
	 * Posts body (form fields, name=value&...) to path.
	 */
	public static byte[] post(String path, String body) throws IOException {
		return request(path, body);
	}

	private static byte[] request(String path, String body) throws IOException {
		HttpConnection connection = (HttpConnection) Connector.open(server + path);
		try {
			if (body != null) {
				connection.setRequestMethod(HttpConnection.POST);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.openOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			InputStream in = connection.openInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			for (int count; (count = in.read(buffer)) > 0;) {
				data.write(buffer, 0, count);
			}
			in.close();
			return data.toByteArray();
		} finally {
			connection.close();
		}
	}

	/**
	 * Reads the server's reply: item elements become SettingEntry (their field children go into
	 * its fields as FieldDef), friend elements Friend, rank elements RankItem, in document order.
	 */
	public static Vector parseXml(InputStream in) throws Exception {
		KXmlParser parser = new KXmlParser();
		parser.setInput(in, "UTF-8");
		Vector store = new Vector();
		SettingEntry entry = null;
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			String tag = parser.getName();
			if (tag.equals("item")) {
				entry = new SettingEntry();
				entry.id = parser.getAttributeValue(null, "id");
				entry.name = parser.getAttributeValue(null, "name");
				entry.url = parser.getAttributeValue(null, "url");
				entry.type = parser.getAttributeValue(null, "type");
				entry.status = parser.getAttributeValue(null, "status");
				entry.description = parser.getAttributeValue(null, "description");
				entry.postUrl = parser.getAttributeValue(null, "postUrl");
				store.addElement(entry);
			} else if (tag.equals("field")) {
				FieldDef fieldDef = new FieldDef();
				fieldDef.type = parser.getAttributeValue(null, "type");
				fieldDef.label = parser.getAttributeValue(null, "label");
				fieldDef.value = parser.getAttributeValue(null, "value");
				if (entry.fields == null) {
					entry.fields = new Vector();
				}
				entry.fields.addElement(fieldDef);
			} else if (tag.equals("friend")) {
				Friend friend = new Friend();
				friend.id = parser.getAttributeValue(null, "id");
				friend.name = parser.getAttributeValue(null, "name");
				friend.detail = parser.getAttributeValue(null, "detail");
				friend.detailSuffix = parser.getAttributeValue(null, "detailSuffix");
				store.addElement(friend);
			} else if (tag.equals("rank")) {
				RankItem rankItem = new RankItem();
				rankItem.id = parser.getAttributeValue(null, "id");
				rankItem.parentId = parser.getAttributeValue(null, "parentId");
				rankItem.name = parser.getAttributeValue(null, "name");
				rankItem.value = parser.getAttributeValue(null, "value");
				store.addElement(rankItem);
			}
		}
		return store;
	}

	/**
	 * Throws unless the reply is a result document.
	 */
	public static void checkResponse(String xml) throws IOException {
		if (xml.indexOf("<result") == -1) {
			throw new IOException(xml);
		}
	}

	/**
	 * The result's code attribute: "0" is success.
	 */
	public static String getResultCode(String xml) {
		return attribute(xml, "code");
	}

	private static String attribute(String xml, String name) {
		int start = xml.indexOf(" " + name + "=\"") + name.length() + 3;
		return xml.substring(start, xml.indexOf('"', start));
	}

	/**
	 * Posts and tells whether the result code is "0".
	 */
	static boolean send(String path, String body) {
		try {
			String xml = new String(post(path, body), "UTF-8");
			Util.log(path + " " + xml);
			checkResponse(xml);
			return getResultCode(xml).equals("0");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Gets a list; an empty one when that fails.
	 */
	static Vector load(String path) {
		try {
			byte[] data = get(path);
			Util.log(path + " " + new String(data, "UTF-8"));
			return parseXml(new ByteArrayInputStream(data));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new Vector();
	}

	public static Vector loadSettingItems() {
		return load("/op/games/" + gameId + "/settings/setting_list");
	}

	public static boolean updateSetting(String id, String status) {
		return send("/op/settings/update", "id=" + id + "&status=" + status);
	}

	public static Vector loadFriends(int page, int size) {
		return loadPage("/op/friends/friend_list?page=" + page + "&size=" + size);
	}

	public static Vector loadFriendRequests(int page, int size) {
		return loadPage("/op/friends/request_list?page=" + page + "&size=" + size);
	}

	/**
	 * Sets pageCount and currentPage from the reply; the server keeps the page in range.
	 */
	private static Vector loadPage(String path) {
		try {
			byte[] data = get(path);
			String xml = new String(data, "UTF-8");
			Util.log(path + " " + xml);
			pageCount = Integer.parseInt(attribute(xml, "pageCount"));
			currentPage = Integer.parseInt(attribute(xml, "currentPage"));
			return parseXml(new ByteArrayInputStream(data));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new Vector();
	}

	public static boolean deleteFriend(String id) {
		return send("/op/friends/delete", "id=" + id);
	}

	public static boolean acceptFriend(String id) {
		return send("/op/friends/accept", "id=" + id);
	}

	public static boolean ignoreFriendRequest(String id) {
		return send("/op/friends/ignore", "id=" + id);
	}

	/**
	 * Fills RankScreen.settings with the rank tree.
	 */
	public static void loadRankList() throws Exception {
		byte[] data = get("/op/games/" + gameId + "/rank/rank_list");
		checkResponse(new String(data, "UTF-8"));
		RankScreen.settings = parseXml(new ByteArrayInputStream(data));
	}
}
