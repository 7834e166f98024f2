import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A yes/no question over the screen, open while it is ScreenManager.dialogs[1] (the controller
 * then gives it the keys and paints it last). Left and right highlight 是 or 否, fire or the left
 * soft key takes the highlighted one, the right soft key means 否. Then it closes, sets result and
 * calls onConfirm.
 */
public abstract class ConfirmDialog {
	/**
	 * 1 for yes, 0 for no.
	 */
	public int result;
	public String message;
	/**
	 * The highlighted option: 0 是, 1 否.
	 */
	private int option;

	public void setMessage(String message) {
		this.message = message;
	}

	public abstract void onConfirm();

	public void update() {
		if (DisplayState.keyAction == 2 || DisplayState.keyAction == 5) {
			option = DisplayState.keyAction == 2 ? 0 : 1;
		} else if (DisplayState.keyAction == 8 || DisplayState.keyCode == -6) {
			close(1 - option);
		} else if (DisplayState.keyCode == -7) {
			close(0);
		}
	}

	private void close(int result) {
		this.result = result;
		ScreenManager.dialogs[1] = null;
		onConfirm();
	}

	public void paint(Graphics g) {
		Font font = Util.normalFont;
		int width = DisplayState.screenWidth * 4 / 5;
		int height = font.getHeight() * 2 + 24;
		int x = (DisplayState.screenWidth - width) / 2;
		int y = (DisplayState.screenHeight - height) / 2;
		g.setFont(font);
		ScreenManager.drawFrame(g, x, y, width, height);
		g.drawString(message, x + width / 2, y + 8, Graphics.TOP | Graphics.HCENTER);
		int top = y + height - font.getHeight() - 8;
		for (int index = 0; index < 2; ++index) {
			// 是 centred in the left half, 否 in the right half
			int centre = x + width * (1 + 2 * index) / 4;
			g.setColor(0x3296d4);
			if (index == option) {
				g.fillRect(centre - 20, top - 2, 40, font.getHeight() + 4);
				g.setColor(0xffffff);
			}
			g.drawString(index == 0 ? "是" : "否", centre, top, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
