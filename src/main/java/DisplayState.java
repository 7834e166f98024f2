/**
 * The key of the current frame and the screen size. The controller (ScreenManager) sets them: the
 * sizes before it builds any screen, the key before a screen's update, cleared to 0 after it.
 */
public final class DisplayState {
	/**
	 * MIDP game action of the key pressed (1 up, 2 left, 5 right, 6 down, 8 fire), 0 for none.
	 */
	public static int keyAction;
	/**
	 * Raw code of that key (-6 left soft key, -7 right soft key), 0 for none.
	 */
	public static int keyCode;
	public static int screenWidth;
	public static int screenHeight;
}
