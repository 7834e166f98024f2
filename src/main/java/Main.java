import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it creates the game canvas once, shows it and runs its loop while the application is
 * active.
 */
public class Main extends MIDlet
{
	public static Main midlet;
	public static GameCanvas2 canvas;

	protected void startApp()
	{
		midlet = this;
		if (canvas == null)
		{
			canvas = new GameCanvas2();
		}
		Display.getDisplay(this).setCurrent(canvas);
		canvas.start();
	}

	protected void pauseApp()
	{
		canvas.stop();
	}

	protected void destroyApp(boolean unconditional)
	{
		canvas.stop();
	}
}
