/**
 * A friend or a friend request: a friend element.
 */
public final class Friend {
	public String id;
	public String name;
	public String detail;
	public String detailSuffix;
}
