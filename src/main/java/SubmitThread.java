/**
 * Posts the account credentials with the entry's key, source and config id on its own thread,
 * stores the outcome in saved, hides loading, and on success reloads the entry list.
 */
final class SubmitThread extends Thread {
	private AccountSettingScreen owner;
	
	SubmitThread(AccountSettingScreen owner) {
        this.owner = owner;
    } 

	public final void run() {
		owner.saved = AccountSettingScreen.updateUserSetting(AccountSettingScreen.getConfigKey(owner), owner.nameField.text, 
			owner.password, AccountSettingScreen.getSourceValue(owner), 
			AccountSettingScreen.getConfigId(owner));
		ScreenManager.hideLoading();
		if(owner.saved) {
        	AccountSettingScreen.reloadFromThread(owner);
		}
	}
}
