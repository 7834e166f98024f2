import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A labelled button (the label is its text). In a Form the form reports fire; a button added to
 * a screen on its own reports press to that screen.
 */
public final class Button extends FormItem {
	public Button(String label, Font font) {
		this(label, font, font.stringWidth(label) + 16);
	}

	public Button(String label, Font font, int width) {
		super(0, label, font);
		this.width = width;
		height = font.getHeight() + 6;
		align = 1;
	}

	public void press() {
		listener.onEvent(this, 0);
	}

	public void paint(Graphics g) {
		g.setColor(active ? 0x3296d4 : 0xe8f2fa);
		g.fillRect(x, y, width, height);
		g.setColor(0x59a9de);
		g.drawRect(x, y, width - 1, height - 1);
		color = active ? 0xffffff : 0;
		super.paint(g);
	}
}
