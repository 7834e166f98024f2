/**
 * Puts the sharing screen's menu list back on its own thread: removes and deactivates any list or
 * form, rebuilds and activates the list, sets pendingAction to 0 and hides loading.
 */
final class FormLoadThread extends Thread {
	private SharingScreen owner;
	
	FormLoadThread(SharingScreen owner) {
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
		owner.buildMenuList();
		owner.addForm(owner.menuList);
		owner.menuList.active = true;
		owner.menuList.refresh();
		SharingScreen.setPendingAction(owner, 0);
		ScreenManager.hideLoading();
	}
}
