/**
 * Loads entries off the input thread, then replaces every view with a rebuilt contentList and sets
 * the back flag.
 */
final class SettingsLoadThread extends Thread {
	private AccountSettingScreen owner;
	
	SettingsLoadThread(AccountSettingScreen owner) {
        this.owner = owner;
    } 

	public final void run() {
		// The network load runs before any view is removed, so the old view stays until data
		// arrives.
		AccountSettingScreen.loadEntries(owner);
		if(owner.contentList != null) {
			owner.components.removeElement(owner.contentList);
			owner.contentList.active = false;
		}
		if(owner.settingList != null) {
			owner.components.removeElement(owner.settingList);
			owner.settingList.active = false;
		}
		if(owner.loginForm != null) {
			owner.components.removeElement(owner.loginForm);
			owner.loginForm.active = false;
		}
		AccountSettingScreen.buildEntryItems(owner);
		owner.addForm(owner.contentList);
		owner.contentList.active = true;
		owner.contentList.refresh();
		AccountSettingScreen.setReloadFlag();
		ScreenManager.hideLoading();
	}
}
