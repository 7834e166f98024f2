/**
 * 发信息 (screen 9): the recipient, a text to send and a send button. Sent, it goes back to the
 * friends; refused, it stays.
 */
public final class MessageScreen extends BaseScreen {
	public static Friend recipient;

	private Form form;
	public TextInput textField;
	private Button sendButton;

	public MessageScreen() {
		super();
		title = "发信息";
		menuMode = 2;
		FormItem to = new FormItem(0, "收信人：" + recipient.name, Util.normalFont);
		to.x = contentLeft + 2;
		to.y = contentTop + 8;
		addForm(to);
		form = new Form();
		form.setBounds(contentLeft, to.y + to.height, contentWidth, contentBottom - to.y - to.height);
		form.drawBorder = false;
		form.itemGap = 6;
		form.rowGap = 8;
		textField = new TextInput("内容", Util.normalFont, (form.width << 2) / 5);
		form.addItem(textField);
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

	public final void onEvent(Object paramObject, int paramInt) {
		super.onEvent(paramObject, paramInt);
		if (paramObject != form) {
			return;
		}
		if (form.getSelectedItem() == textField) {
			ScreenManager.getInputController().startInput(94);
		} else if (form.getSelectedItem() == sendButton) {
			if (textField.text == null || textField.text.length() == 0) {
				ScreenManager.showMessage("内容不能为空！");
			} else if (ScreenManager.send("/op/messages/send", "to=" + recipient.id + "&text=" + textField.text)) {
				ScreenManager.showMessage("发送成功");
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
