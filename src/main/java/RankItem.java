/**
 * A node of the rank tree (a rank element). A rank board row uses it too: id place, name, value score.
 */
public final class RankItem {
	public String id;
	public String parentId;
	public String name;
	public String value;
}
