/**
 * One form field definition: a field element.
 */
public final class FieldDef {
	public String type;
	public String label;
	public String value;
}
