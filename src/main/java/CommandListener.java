/**
 * Receives the commands of Widget's menu items and the answers of its popups.
 */
public interface CommandListener
{
	public void onCommand(int commandId, int param);

	public void onPopupResult(int popupId, int option);
}
