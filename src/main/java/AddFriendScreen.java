/**
 * 添加好友 (screen 52): a name and a send button that sends a friend request. Sent, it goes back
 * to the friends; refused, it stays.
 */
public final class AddFriendScreen extends BaseScreen {
	private Form form;
	public TextInput nameField;
	private Button sendButton;

	public AddFriendScreen() {
		super();
		title = "添加好友";
		menuMode = 2;
		form = new Form();
		form.setBounds(contentLeft, contentTop, contentWidth, contentHeight);
		form.drawBorder = false;
		form.itemGap = 6;
		form.rowGap = 8;
		nameField = new TextInput("名字", Util.normalFont, (form.width << 2) / 5);
		form.addItem(nameField);
		form.breakAfter(nameField);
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

	public final void onEvent(Object paramObject, int paramInt) {
		super.onEvent(paramObject, paramInt);
		if (paramObject != form) {
			return;
		}
		if (form.getSelectedItem() == nameField) {
			ScreenManager.getInputController().startInput(95);
		} else if (form.getSelectedItem() == sendButton) {
			if (nameField.text == null || nameField.text.length() == 0) {
				ScreenManager.showMessage("名字不能为空！");
			} else if (ScreenManager.send("/op/friends/add", "name=" + nameField.text)) {
				ScreenManager.showMessage("请求已发送");
				ScreenManager.controller.nextScreen = 51;
			} else {
				ScreenManager.showMessage("发送失败");
			}
		}
	}

	public final void onBack() {
		ScreenManager.controller.nextScreen = 51;
	}
}
