/**
 * 发信息 (screen 9): the recipient, a text to send and a send button; with no recipient it is 添加好友
 * (screen 52): a name that a friend request is sent to. Sent, it goes back to the friends; refused,
 * it stays.
 */
public final class MessageScreen extends BaseScreen {
	/**
	 * Read by ScreenManager.show when it builds screen 9, so set it before switching there; screen
	 * 52 passes null instead.
	 */
	public static Friend recipient;

	private Friend to;
	private Form form;
	public TextInput textField;
	private Button sendButton;

	public MessageScreen(Friend to) {
		super();
		this.to = to;
		// A null recipient selects 添加好友 mode, and every later branch tests to the same way to pick
		// labels, messages and the server path.
		title = to != null ? "发信息" : "添加好友";
		menuMode = 2;
		int top = contentTop;
		if (to != null) {
			FormItem toItem = new FormItem(0, "收信人：" + to.name, Util.normalFont);
			toItem.x = contentLeft + 2;
			toItem.y = contentTop + 8;
			addForm(toItem);
			// The form starts under the recipient label so the two do not overlap; without a
			// recipient it starts at contentTop.
			top = toItem.y + toItem.height;
		}
		form = new Form();
		form.setBounds(contentLeft, top, contentWidth, contentBottom - top);
		form.drawBorder = false;
		form.itemGap = 6;
		form.rowGap = 8;
		textField = new TextInput(to != null ? "内容" : "名字", Util.normalFont, form.width * 4 / 5);
		form.addItem(textField);
		// Breaking after the text field puts the send button on its own row.
		form.breakAfter(textField);
		sendButton = new Button("发送", Util.normalFont);
		form.addItem(sendButton);
		addForm(form);
		form.active = true;
		form.select(0);
	}

	public final void update() {
		super.update();
		form.handleInput();
	}

	public final void onEvent(Object sender, int eventCode) {
		super.onEvent(sender, eventCode);
		if (sender != form) {
			return;
		}
		if (form.getSelectedItem() == textField) {
			// Code 94 makes ScreenManager's inputField fall through to this textField, so OK in
			// the TextBox writes its text straight back here.
			ScreenManager.getInputController().startInput(94);
		} else if (form.getSelectedItem() == sendButton) {
			// Null or empty text only shows a message; nothing is posted.
			if (textField.text == null || textField.text.length() == 0) {
				ScreenManager.showMessage(to != null ? "内容不能为空！" : "名字不能为空！");
			} else if (to != null ? ScreenManager.send("/op/messages/send", "to=" + to.id + "&text=" + Util.encode(textField.text))
					: ScreenManager.send("/op/friends/add", "name=" + Util.encode(textField.text))) {
				// nextScreen 51 rebuilds the friends screen once update returns, and this static
				// message box stays drawn over it until the next key.
				ScreenManager.showMessage(to != null ? "发送成功" : "请求已发送");
				ScreenManager.controller.nextScreen = 51;
			} else {
				// send returns false both for a network or parse exception and for a non-zero
				// result code, so either way the screen stays for a retry.
				ScreenManager.showMessage("发送失败");
			}
		}
	}

	public final void onBack() {
		ScreenManager.controller.nextScreen = 51;
	}
}
