/**
 * Swaps the account screen to its login form on a separate thread: removes and deactivates any
 * existing list or form, builds the form from fieldDefs, activates it, sets the reload flag so
 * back goes to screen 8, and hides loading.
 */
final class EntryLoadThread extends Thread {
	private AccountSettingScreen owner;
	
	EntryLoadThread(AccountSettingScreen owner) {
        this.owner = owner;
    } 

	public final void run() {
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
		AccountSettingScreen.buildLoginForm(owner);
		owner.addForm(owner.loginForm);
		owner.loginForm.active = true;
		owner.loginForm.refresh();
		AccountSettingScreen.setReloadFlag();
		ScreenManager.hideLoading();
	}
}
