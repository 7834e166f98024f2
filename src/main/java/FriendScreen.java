/*
 * Friends screen made of an add button, a two-tab strip and, below it, either a paged friend list
 * or a paged list of incoming requests. Each list is an ItemList rebuilt from a cached Vector by
 * buildFriendMenu or buildRequestMenu and swapped into components. Page data comes from
 * ScreenManager, and its pageCount and currentPage statics are copied right after each load.
 * update moves focus by toggling active flags, and onEvent turns selections into screen changes,
 * confirm dialogs or page reloads run on loader threads. selectedFriend is shared with the confirm
 * dialogs.
 */
import java.util.Vector;

public final class FriendScreen extends BaseScreen
{
	/**
	 * Page asked of the server. After each load it is replaced by the page actually returned, and
	 * the pager steps it by one from there.
	 */
	private int pageIndex = 1;
	private int pageSize = 10;
	/**
	 * Friend pager totals, copied from ScreenManager right after loadFriends because the next load
	 * of either list overwrites those statics.
	 */
	private int pageCount;
	private int currentPage;
	/**
	 * Request-list counterparts of the four friend paging fields, updated by initRequestData.
	 */
	private int requestPageIndex = 1;
	private int requestPageSize = 10;
	private int requestPageCount;
	private int requestCurrentPage;
	public Form friendMenu;
    public Vector friendList;
    public Form requestMenu;
    private Vector requestList;
    private Button addButton;
    private Form listTabs;
    /**
     * Running layout cursor. The constructor advances it past the button and tabs, and both list
     * builders place their lists at its final value.
     */
    private int contentY;
    /**
     * Row picked in either list. It is set before a dialog opens and read by DeleteConfirm and
     * IgnoreConfirm on confirm; being static, one value serves every instance.
     */
    public static Friend selectedFriend = null;

	public FriendScreen()
	{
		title = "\u597d\u53cb";
		menuMode = 2;
		// The first friend page loads synchronously here, because buildFriendMenu below reads
		// friendList.
		loadFriendPage();
		screenFont = Util.normalFont;
		contentY = contentTop;
		contentY += 2;
		addButton = new Button("\u6dfb\u52a0\u597d\u53cb", Util.buttonFont, Util.buttonFont.stringWidth("\u6dfb\u52a0\u597d\u53cb"));
		addButton.x = contentLeft + (contentWidth - addButton.width) / 2;
		addButton.y = contentY;
		addButton.height = 21;
		addButton.active = false;
        addButton.align = 1;
		addButton.font = Util.buttonFont;
		addForm(addButton);
		// Lists start 50 below contentTop: 2 of padding, 21 for the button, 2 more and 25 for the
		// tabs. With contentTop 30 they start at 80.
		contentY += addButton.height;
		contentY += 2;
		listTabs = createTabs("\u597d\u53cb\u5217\u8868", "\u597d\u53cb\u8bf7\u6c42", contentLeft, contentY, contentWidth, 25, 6);
		// Focus starts on the tabs. requestMenu stays null until the request tab is first chosen.
		listTabs.active = true;
        listTabs.refresh();
		contentY += 25;
		buildFriendMenu();
		addForm(friendMenu);
		friendMenu.active = false;
	}

	private void loadFriendPage()
	{
		friendList = ScreenManager.loadFriends(pageIndex, pageSize);
		// These are copied before any other load can overwrite ScreenManager's shared page
		// statics.
		pageCount = ScreenManager.pageCount;
		currentPage = ScreenManager.currentPage;
		// If the server returns a page other than the one requested, the next prev or next step
		// starts from the returned page.
		pageIndex = currentPage;
	}

	/**
	 * Routes the key action to the first active area in the order add button, tabs, friend list,
	 * request list, so only one area handles each key.
	 */
	@Override
    public final void update()
	{
		super.update();
		if (addButton.active)
			switch (DisplayState.keyAction)
			{
			// Action 6 passes focus from the button down to the tabs, and action 8 presses the
			// button.
			case 6:
				addButton.active = false;
				listTabs.active = true;
				break;
			case 8:
				addButton.press();
				break;
			default:
				break;
			}
		else
		if (listTabs.active)
		{
			listTabs.handleInput();
			switch (DisplayState.keyAction)
			{
			// Action 1 moves focus up to the add button. Action 6 moves it into the list of the
			// selected tab.
			case 1:
				addButton.active = true;
				listTabs.active = false;
				break;
			case 6:
				if (listTabs.selectedIndex == 0)
				{
					addButton.active = false;
					listTabs.active = false;
					friendMenu.active = true;
					friendMenu.refresh();
				}
				else
				if (listTabs.selectedIndex == 1)
				{
					addButton.active = false;
					listTabs.active = false;
					requestMenu.active = true;
					requestMenu.refresh();
				}
				break;
			default:
				break;
			}
		}
		else
		if (friendMenu != null && friendMenu.active)
			if (DisplayState.keyAction == 1 && (friendMenu.selectedIndex == 0 || friendMenu.items.size() == 0))
			{
				// Action 1 on the first row or on an empty list hands focus back to the tabs. It
				// also clears the row's inner selection and sets the list selection to -1.
				listTabs.active = true;
				friendMenu.active = false;
                ((TextAreaListItem)friendMenu.getSelectedItem()).textArea.active = false;
				friendMenu.selectedIndex = -1;
				friendMenu.refresh();
			}
			else
			{
				friendMenu.handleInput();
			}
		else
		if (requestMenu != null && requestMenu.active)
			if (DisplayState.keyAction == 1 && (requestMenu.selectedIndex == 0 || requestMenu.items.size() == 0))
			{
				listTabs.active = true;
				requestMenu.active = false;
                ((TextAreaListItem)requestMenu.getSelectedItem()).textArea.active = false;
				requestMenu.selectedIndex = -1;
				requestMenu.refresh();
			}
			else
			{
				requestMenu.handleInput();
			}
	}

	/**
	 * Handles activation by the add button, the tabs or either list. Screens are switched by
	 * setting controller.nextScreen.
	 */
	@Override
    public final void onEvent(Object sender, int eventCode)
	{
		super.onEvent(sender, eventCode);
		if (sender == addButton)
		{
			ScreenManager.controller.nextScreen = 52;
		}
		else
		if (sender == listTabs)
		{
			// Tab 0 rebuilds the friend menu from the cached friendList without reloading. Both
			// lists stay inactive, so focus remains on the tabs.
			if (listTabs.selectedIndex == 0)
			{
				components.removeElement(requestMenu);
				components.removeElement(friendMenu);
				buildFriendMenu();
				components.addElement(friendMenu);
				friendMenu.active = false;
				if (requestMenu != null)
					requestMenu.active = false;
			}
			else
			if (listTabs.selectedIndex == 1)
				if (requestMenu == null)
				{
					// The first visit to the request tab loads a page on a thread. Later visits
					// rebuild the menu from the cached requestList.
					reloadRequestPage();
				}
				else
				{
					components.removeElement(friendMenu);
					components.removeElement(requestMenu);
					buildRequestMenu();
					components.addElement(requestMenu);
					friendMenu.active = false;
					requestMenu.active = false;
				}
		}
		else
		if (sender == friendMenu)
		{
			// Kind 0 rows act on one friend, and kind 1 rows act as the pager.
			FormItem item = friendMenu.getSelectedItem();
			switch (item.kind)
			{
			default:
				break;
			case 0:
				// friendMenu.selectedIndex indexes friendList directly. This holds because
				// buildFriendMenu adds one row per friend, in list order, before the pager or
				// empty row.
				selectedFriend = (Friend) friendList.elementAt(friendMenu.selectedIndex);
				TextAreaListItem selectedRow = (TextAreaListItem) friendMenu.getSelectedItem();
				if (selectedRow.textArea.selectedIndex == 0)
				{
					MessageScreen.recipient = (Friend) friendList.elementAt(friendMenu.selectedIndex);
					ScreenManager.controller.nextScreen = 9;
				}
				else
				if (selectedRow.textArea.selectedIndex == 1)
				{
					Util.log("...............xiang xi ye............");
					ProfileScreen.friend = (Friend) friendList.elementAt(friendMenu.selectedIndex);
					ProfileScreen.backTitle = "\u597d\u53cb\u9996\u9875";
					ScreenManager.controller.nextScreen = 111;
					Util.log("...............xiang xi ye............");
				}
				else
				if (selectedRow.textArea.selectedIndex == 2)
				{
					selectedFriend = (Friend) friendList.elementAt(friendMenu.selectedIndex);
					DeleteConfirm confirm = new DeleteConfirm(this);
					confirm.setMessage("\u786e\u8ba4\u5220\u9664?");
					ScreenManager.dialogs[1] = confirm;
				}
				break;
			case 1:
				TextAreaListItem pagerRow = (TextAreaListItem) item;
				// -1 means no label inside the pager row is selected, so nothing happens.
				if (pagerRow.textArea.selectedIndex != -1)
				{
					// Only the label logged as prePage steps back; any other selected label steps
					// forward.
					if (((FormItem) pagerRow.textArea.focusItems.elementAt(pagerRow.textArea.selectedIndex)).text.equals("\u4e0a\u4e00\u9875"))
					{
						Util.log("...prePage");
						// The index changes before the reload thread starts, and initFriendData
						// then replaces it with the page actually returned.
						pageIndex--;
						reloadFriendPage();
					}
					else
					{
						Util.log("...nextPage");
						pageIndex++;
						reloadFriendPage();
					}
				}
				break;
			}
		}
		else
		if (sender == requestMenu)
		{
			FormItem item = requestMenu.getSelectedItem();
			switch (item.kind)
			{
			default:
				break;
			case 0:
				selectedFriend = (Friend) requestList.elementAt(requestMenu.selectedIndex);
				TextAreaListItem selectedRow = (TextAreaListItem) requestMenu.getSelectedItem();
				if (selectedRow.textArea.selectedIndex == 0)
				{
					// Accepting needs no dialog; the page is reloaded so it reflects the change.
					ScreenManager.acceptFriend(selectedFriend.id);
					reloadRequestPage();
				}
				else
				if (selectedRow.textArea.selectedIndex == 1)
				{
					// IgnoreConfirm acts on selectedFriend, which was set just above.
					IgnoreConfirm confirm = new IgnoreConfirm(this);
					confirm.setMessage("\u786e\u8ba4\u5ffd\u7565?");
					ScreenManager.dialogs[1] = confirm;
				}
				break;
			case 1:
				TextAreaListItem pagerRow = (TextAreaListItem) item;
				if (pagerRow.textArea.selectedIndex != -1)
				{
					if (((FormItem) pagerRow.textArea.focusItems.elementAt(pagerRow.textArea.selectedIndex)).text.equals("\u4e0a\u4e00\u9875"))
					{
						Util.log("...prePage");
						requestPageIndex--;
						reloadRequestPage();
					}
					else
					{
						Util.log("...nextPage");
						requestPageIndex++;
						reloadRequestPage();
					}
				}
				break;
			}
		}
	}

	/**
	 * Replaces friendMenu with a new inactive ItemList. It holds one TextAreaListItem per friend,
	 * each wrapping a TextItem with name, detail and three actions, followed by an empty-row
	 * placeholder or the pager. Callers must remove the old menu from components and add the new
	 * one.
	 */
	public final void buildFriendMenu()
	{
		friendMenu = new ItemList();
		friendMenu.setScreenWidth(contentWidth);
		friendMenu.scrollable = true;
		friendMenu.active = false;
		friendMenu.listener = this;
		for (int i = 0; i < friendList.size(); i++)
		{
			Friend friend = (Friend) friendList.elementAt(i);
			TextAreaListItem div = new TextAreaListItem();
			div.width = friendMenu.width;
			TextItem layout = new TextItem();
			layout.marginLeft = 5;
			layout.lineGap = 2;
			layout.itemGap = 2;
			layout.textFont = Util.normalFont;
			layout.focusable = false;
			div.attach(layout);
			// At screenWidth 240, a name 110 or more wide puts the detail on its own line. A
			// shorter name shares the line, with the detail starting at half the list width.
			layout.addText(friend.name, 0);
			// long names push the detail text onto its own line
			if (Util.normalFont.stringWidth(friend.name) >= screenWidth / 2 - 10)
				layout.addText((new StringBuffer(String.valueOf(friend.detail))).append(friend.detailSuffix).toString(), 0);
			else
				layout.addInline((new StringBuffer(String.valueOf(friend.detail))).append(friend.detailSuffix).toString(), 0).x = friendMenu.width / 2;
			// Selectable order gives indexes 0, 1 and 2, which onEvent maps to message,
			// profile and delete. Keep the two in step.
			FormItem baseItem = layout.addText("\u53d1\u4fe1\u606f", 0x59A9DE);
			layout.focusItems.addElement(baseItem);
			baseItem = new FormItem(0x59A9DE, "\u67e5\u770b", layout.textFont);
			layout.addInline(baseItem);
			// The gap before each later action is 5 on screens narrower than 200 and 10 otherwise.
			if (screenWidth < 200)
				baseItem.x += 5;
			else
				baseItem.x += 10;
			layout.focusItems.addElement(layout.items.lastElement());
			baseItem = new FormItem(0x59A9DE, "\u5220\u9664", layout.textFont);
			layout.addInline(baseItem);
			if (screenWidth < 200)
				baseItem.x += 5;
			else
				baseItem.x += 10;
			layout.focusItems.addElement(layout.items.lastElement());
			layout.active = false;
			// Preselects the first action, so a row that gains focus already points at index 0.
			layout.select(0);
			div.attach(layout);
			friendMenu.addItem(div);
			div.attach(layout);
		}

		// An empty page gets a single placeholder row instead of a pager. Its byte argument is
		// screenWidth / 40, for example 6 at width 240.
		if (friendList.size() == 0)
			friendMenu.addItem(Util.emptyRow(friendMenu.width, (byte) (screenWidth / 40)));
		else
			Util.addPager(friendMenu, screenWidth, pageCount, currentPage);
		// The height runs from contentY to 25 below contentBottom; contentY 80 and contentBottom
		// 300 give 245.
		friendMenu.setBounds(contentLeft, contentY, contentWidth, (contentBottom + 25) - contentY);
		friendMenu.active = false;
	}

	/**
	 * Same construction as buildFriendMenu, for requestList, with the detail always inline and two
	 * actions per row.
	 */
	public final void buildRequestMenu()
	{
		requestMenu = new ItemList();
		requestMenu.setScreenWidth(contentWidth);
		requestMenu.scrollable = true;
		requestMenu.active = false;
		requestMenu.listener = this;
		for (int i = 0; i < requestList.size(); i++)
		{
			Friend request = (Friend) requestList.elementAt(i);
			TextAreaListItem div = new TextAreaListItem();
			// This reads friendMenu.width, so friendMenu must already exist; the constructor
			// builds it before any request menu is made.
			div.width = friendMenu.width;
			TextItem layout = new TextItem();
			layout.marginLeft = 5;
			layout.lineGap = 2;
			layout.itemGap = 2;
			layout.textFont = Util.normalFont;
			layout.focusable = false;
			div.attach(layout);
			layout.addText(request.name, 0);
			layout.addInline((new StringBuffer(String.valueOf(request.detail))).append(request.detailSuffix).toString(), 0).x = friendMenu.width / 2;
			// Index 0 accepts and index 1 opens the ignore dialog, matching onEvent.
			FormItem baseItem = layout.addText("\u6dfb\u52a0", 0x59A9DE);
			layout.focusItems.addElement(baseItem);
			baseItem = new FormItem(0x59A9DE, "\u62d2\u7edd", layout.textFont);
			layout.addInline(baseItem);
			// The second action is placed at half the list width rather than after a fixed gap.
			baseItem.x = requestMenu.width / 2;
			layout.focusItems.addElement(layout.items.lastElement());
			layout.active = false;
			layout.select(0);
			div.attach(layout);
			requestMenu.addItem(div);
			div.attach(layout);
		}

		if (requestList.size() == 0)
			requestMenu.addItem(Util.emptyRow(requestMenu.width, (byte) (screenWidth / 40)));
		else
			Util.addPager(requestMenu, screenWidth, requestPageCount, requestCurrentPage);
		requestMenu.setBounds(contentLeft, contentY, contentWidth, (contentBottom + 25) - contentY);
		requestMenu.active = false;
	}

	/**
	 * Shows the loading indicator, then reloads on a new FriendListLoader thread, which hides the
	 * indicator when it finishes.
	 */
	private void reloadFriendPage()
	{
		ScreenManager.showLoading();
		(new FriendListLoader(this)).start();
	}

	private void reloadRequestPage()
	{
		ScreenManager.showLoading();
		(new RequestListLoader(this)).start();
	}

	@Override
    public final void onBack()
	{
		ScreenManager.controller.nextScreen = 0;
	}

    /**
     * Ignores a friend request and reloads the request page. IgnoreConfirm calls it.
     */
    static void ignoreRequest(FriendScreen listScreen, Friend request)
	{
		ScreenManager.ignoreFriendRequest(request.id);
		listScreen.reloadRequestPage();
	}

    /**
     * Static bridge that lets FriendListLoader call the private loadFriendPage.
     */
    static void initFriendData(FriendScreen fs)
    {
        fs.loadFriendPage();
    }

    /**
     * Loads the request page for requestPageIndex and copies ScreenManager's page statics at once,
     * mirroring loadFriendPage.
     */
    static void initRequestData(FriendScreen listScreen)
    {
        listScreen.requestList = ScreenManager.loadFriendRequests(listScreen.requestPageIndex, listScreen.requestPageSize);
        listScreen.requestPageCount = ScreenManager.pageCount;
        listScreen.requestCurrentPage = ScreenManager.currentPage;
        listScreen.requestPageIndex = listScreen.requestCurrentPage;
    }
}
