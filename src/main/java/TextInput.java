import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A labelled text field: the label, then a box with text (null until something is entered; the
 * controller's input box fills it), shown as stars in password mode. width includes the label.
 */
public final class TextInput extends FormItem {
	public static final int passwordMode = 1;
	public String label;
	private int labelWidth;
	private int inputMode;

	public TextInput(String label, Font font, int width) {
		this.label = label;
		this.font = font;
		this.width = width;
		height = font.getHeight() + 6;
		labelWidth = font.stringWidth(label) + 4;
	}

	public void setLabelWidth(int labelWidth) {
		this.labelWidth = labelWidth;
	}

	public void setInputMode(int inputMode) {
		this.inputMode = inputMode;
	}

	public void paint(Graphics g) {
		g.setFont(font);
		g.setColor(0);
		g.drawString(label, x, y + 3, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xffffff);
		g.fillRect(x + labelWidth, y, width - labelWidth, height);
		g.setColor(active ? 0x3296d4 : 0xadadad);
		g.drawRect(x + labelWidth, y, width - labelWidth - 1, height - 1);
		if (text != null) {
			String shown = text;
			if (inputMode == passwordMode) {
				StringBuffer stars = new StringBuffer();
				for (int index = 0; index < text.length(); ++index) {
					stars.append('*');
				}
				shown = stars.toString();
			}
			g.setColor(0);
			g.drawString(shown, x + labelWidth + 3, y + 3, Graphics.TOP | Graphics.LEFT);
		}
	}
}
