/**
 * Confirmation dialog that, on result 1, ignores the request held in FriendScreen.selectedFriend.
 */
final class IgnoreConfirm extends ConfirmDialog
{
	private FriendScreen parent;

	IgnoreConfirm(FriendScreen parent)
	{
		this.parent = parent;
	}

	@Override
    public final void onConfirm()
	{
		if (result == 1)
			FriendScreen.ignoreRequest(parent, FriendScreen.selectedFriend);
	}
}
