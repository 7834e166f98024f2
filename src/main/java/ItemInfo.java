/**
 * Plain data holder; its three string fields default to empty strings.
 */
public final class ItemInfo
{
    public String name = "";
    public String text = "";
    public int count;
    public boolean flag;
    public String label = "";
}
