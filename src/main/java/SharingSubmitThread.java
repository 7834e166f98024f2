/**
 * Posts the sharing credentials on its own thread, stores the outcome in saved, hides loading, and
 * on success brings back the menu list.
 */
final class SharingSubmitThread extends Thread {
	private SharingScreen owner;
	
	SharingSubmitThread(SharingScreen owner) {
        this.owner = owner;
    } 

	public final void run() {
		owner.saved = SharingScreen.submitSharing(SharingScreen.getMenuUrl(owner),
				owner.nameField.text, owner.password, SharingScreen.getSourceValue(owner));
		ScreenManager.hideLoading();
		if(owner.saved) {
        	owner.startRefresh();
		}
	}
}
