/**
 * The key of the current frame, the last touch and the screen size. The controller (ScreenManager)
 * sets the sizes before it builds any screen, and the key before a screen's update, cleared to 0
 * after it; the list a touch falls in sets its point.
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
	/**
	 * The point of the last touch, in the coordinates of the rows of the list it fell in.
	 */
	public static int pointerX;
	public static int pointerY;
	public static int screenWidth;
	public static int screenHeight;
}
