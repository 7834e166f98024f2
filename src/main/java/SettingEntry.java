import java.util.Vector;

/**
 * One menu, setting or sharing record: an item element read by ScreenManager.parseXml.
 */
public final class SettingEntry {
	public String id;
	public String name;
	public String url;
	public String type;
	public String status;
	public String description;
	/**
	 * FieldDef elements; null when the item has no field children.
	 */
	public Vector fields;
	public String postUrl;
}
