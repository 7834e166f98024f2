import java.util.Vector;

/**
 * The rank leaf of id "0" (screen 12). cachedData keeps its loaded rows, so a return shows them
 * without a reload.
 */
public final class Session {
	public static String name;
	public static String id;
	public static Vector cachedData;
}
