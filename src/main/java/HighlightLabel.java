/*
 * FormItem that draws its text horizontally centered in a box whose left edge is at half the
 * screen width; the screen reference is used only for that width. Vertical placement uses (height
 * - font height) >> 1, so height 20 with a 14-high font gives an offset of 3.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class HighlightLabel extends FormItem
{
	private BaseScreen screen;

	HighlightLabel(BaseScreen screen, String text, Font font)
	{
		super(0, text, font);
		this.screen = screen;
	}

	public final void paint(Graphics g)
	{
		// the selected label gets a filled background, blue while its list has focus
		if (parent.getSelectedItem() == this)
		{
			if (parent.active)
			{
				g.setColor(0x3296D4);
				g.fillRect(screen.screenWidth / 2, y + 1, width, height - 1);
				g.setColor(16777215);
				g.drawString(text, screen.screenWidth / 2 + width / 2, y + (height - g.getFont().getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
				// Returning here skips the black text drawn below, which is used in every other
				// case.
				return;
			}
			else
			{
				g.setColor(16777215);
				g.fillRect(screen.screenWidth / 2, y + 1, width, height - 1);
			}
		}
		g.setColor(0);
		g.drawString(text, screen.screenWidth / 2 + width / 2, y + (height - g.getFont().getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
	}

	public final void paintOverlay(Graphics g, int k)
	{
	}
}
