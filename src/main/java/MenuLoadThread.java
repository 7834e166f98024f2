/**
 * Shows the sharing screen's credential form on its own thread: removes and deactivates any list
 * or form, builds the form from fieldDefs, sets pendingAction to 1 and hides loading.
 */
final class MenuLoadThread extends Thread {
	private SharingScreen owner;
	
	MenuLoadThread(SharingScreen owner) {
        this.owner = owner;
    } 

	public final void run() {
		if(owner.menuList != null) {
			owner.components.removeElement(owner.menuList);
			owner.menuList.active = false;
		}
		if(owner.formView != null) {
			owner.components.removeElement(owner.formView);
			owner.formView.active = false;
		}
		owner.buildFormFields();
		owner.addForm(owner.formView);
		owner.formView.active = true;
		owner.formView.refresh();
		SharingScreen.setPendingAction(owner, 1);
		ScreenManager.hideLoading();
	}
}
