/**
 * Confirmation dialog for deleting FriendScreen.selectedFriend. The row is removed locally only
 * when the result is 1 and the server delete succeeds.
 */
final class DeleteConfirm extends ConfirmDialog
{
	private FriendScreen parent;

	DeleteConfirm(FriendScreen parent)
	{
		this.parent = parent;
	}

	@Override
    public final void onConfirm()
	{
		if (result == 1 && ScreenManager.deleteFriend(FriendScreen.selectedFriend.id))
		{
			// Both removals use the same selectedIndex, which keeps friendList and the menu rows
			// aligned.
			parent.friendList.removeElementAt(parent.friendMenu.selectedIndex);
			parent.friendMenu.removeSelected();
			if (parent.friendList.size() == 0)
			{
                // This calls run() directly, so the reload happens on the current thread.
                new FriendListLoader(parent).run();
			}
		}
	}
}
