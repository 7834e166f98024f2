/**
 * The rank leaf that screen 11 shows.
 */
public final class Pending {
	public static String id;
	public static String value;
	public static String name;
}
