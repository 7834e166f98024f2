import java.util.Vector;

public final class FriendScreen extends BaseScreen
{
	private int pageIndex = 1;
	private int pageSize = 10;
	private int selectedRow;
	private int selectedCol;
	private int requestPageIndex = 1;
	private int requestPageSize = 10;
	private int requestSelectedRow;
	private int requestSelectedCol;
	public MenuPanel friendMenu;
    public Vector friendList;
    public MenuPanel requestMenu;
    private Vector requestList;
    private Button addButton;
    private MenuPanel listTabs;
    private int contentY;
    public static Friend selectedFriend = null;

	public FriendScreen()
	{
		title = "\u597d\u53cb";
		style = 2;
		// Loads synchronously because the constructor builds the friend menu from friendList.
		loadFriendPage();
		font = UiKit.normalFont;
		// contentY is a layout cursor: a 2 gap, the 21-high button, a 2 gap, then the 25-high
		// tabs. The menus start at its final value.
		contentY = contentTop;
		contentY += 2;
		addButton = new Button("\u6dfb\u52a0\u597d\u53cb", UiKit.buttonFont, UiKit.buttonFont.stringWidth("\u6dfb\u52a0\u597d\u53cb"));
		addButton.x = contentLeft + (contentWidth - addButton.width) / 2;
		addButton.y = contentY;
		addButton.height = 21;
		addButton.focused = false;
        addButton.align = 1;
		addButton.font = UiKit.buttonFont;
		addComponent(addButton);
		contentY += addButton.height;
		contentY += 2;
		listTabs = createTabs("\u597d\u53cb\u5217\u8868", "\u597d\u53cb\u8bf7\u6c42", contentLeft, contentY, contentWidth, 25, 6);
		listTabs.focused = true;
        listTabs.activate();
		contentY += 25;
		buildFriendMenu();
		addComponent(friendMenu);
		friendMenu.focused = false;
	}

	private void loadFriendPage()
	{
		friendList = ScreenManager.loadFriends(pageIndex, pageSize);
		// The server's page count and current page feed the pager. pageIndex takes the page
		// actually returned, so an out-of-range request is corrected here.
		selectedRow = ScreenManager.pageCount;
		selectedCol = ScreenManager.currentPage;
		pageIndex = selectedCol;
	}

	@Override
    public final void update()
	{
		super.update();
		if (addButton.focused)
			switch (Input.keyAction)
			{
			case 6:
				addButton.focused = false;
				listTabs.focused = true;
				break;
			case 8:
				addButton.press();
				break;
			default:
				break;
			}
		else
		if (listTabs.focused)
		{
			listTabs.update();
			switch (Input.menuAction)
			{
			case 1:
				addButton.focused = true;
				listTabs.focused = false;
				break;
			case 6:
				if (listTabs.selectedIndex == 0)
				{
					addButton.focused = false;
					listTabs.focused = false;
					friendMenu.focused = true;
					friendMenu.activate();
				}
				else
				if (listTabs.selectedIndex == 1)
				{
					addButton.focused = false;
					listTabs.focused = false;
					requestMenu.focused = true;
					requestMenu.activate();
				}
				break;
			default:
				break;
			}
		}
		else
		if (friendMenu != null && friendMenu.focused)
			if (Input.menuAction == 1 && (friendMenu.selectedIndex == 0 || friendMenu.items.size() == 0))
			{
				listTabs.focused = true;
				friendMenu.focused = false;
                ((MenuRow)friendMenu.getSelected()).textArea.focused = false;
				// Clears the selection so no row stays highlighted after leaving the menu.
				friendMenu.selectedIndex = -1;
				friendMenu.refresh();
			}
			else
			{
				friendMenu.update();
			}
		else
		if (requestMenu != null && requestMenu.focused)
			if (Input.menuAction == 1 && (requestMenu.selectedIndex == 0 || requestMenu.items.size() == 0))
			{
				listTabs.focused = true;
				requestMenu.focused = false;
                ((MenuRow)requestMenu.getSelected()).textArea.focused = false;
				requestMenu.selectedIndex = -1;
				requestMenu.refresh();
			}
			else
			{
				requestMenu.update();
			}
	}

	@Override
    public final void handleEvent(Object sender, int eventCode)
	{
		super.handleEvent(sender, eventCode);
		if (sender == addButton)
		{
			ScreenManager.app.nextScreen = 52;
		}
		else
		if (sender == listTabs)
		{
			if (listTabs.selectedIndex == 0)
			{
				// Switching tabs rebuilds from the lists already held, with no reload. The only
				// exception is the first visit to requests.
				components.removeElement(requestMenu);
				components.removeElement(friendMenu);
				buildFriendMenu();
				components.addElement(friendMenu);
				friendMenu.focused = false;
				if (requestMenu != null)
					requestMenu.focused = false;
			}
			else
			if (listTabs.selectedIndex == 1)
				if (requestMenu == null)
				{
					reloadRequestPage();
				}
				else
				{
					components.removeElement(friendMenu);
					components.removeElement(requestMenu);
					buildRequestMenu();
					components.addElement(requestMenu);
					friendMenu.focused = false;
					requestMenu.focused = false;
				}
		}
		else
		if (sender == friendMenu)
		{
			Widget item = friendMenu.getSelected();
			switch (item.kind)
			{
			default:
				break;
			case 0:
				// Row indexes line up with friendList because rows are added in list order. The
				// pager row comes last and is kind 1.
				selectedFriend = (Friend) friendList.elementAt(friendMenu.selectedIndex);
				MenuRow selectedRow = (MenuRow) friendMenu.getSelected();
				if (selectedRow.textArea.selectedIndex == 0)
				{
					MessageScreen.recipient = (Friend) friendList.elementAt(friendMenu.selectedIndex);
					ScreenManager.app.nextScreen = 9;
				}
				else
				if (selectedRow.textArea.selectedIndex == 1)
				{
					UiKit.log("...............xiang xi ye............");
					ProfileScreen.friend = (Friend) friendList.elementAt(friendMenu.selectedIndex);
					ProfileScreen.backTitle = "\u597d\u53cb\u9996\u9875";
					ScreenManager.app.nextScreen = 111;
					UiKit.log("...............xiang xi ye............");
				}
				else
				if (selectedRow.textArea.selectedIndex == 2)
				{
					selectedFriend = (Friend) friendList.elementAt(friendMenu.selectedIndex);
					DeleteConfirm confirm = new DeleteConfirm(this);
					confirm.setMessage("\u786e\u8ba4\u5220\u9664?");
					// The dialog acts later on selectedFriend and on the menu's current selection,
					// so neither may change while it is open.
					ScreenManager.dialogs[1] = confirm;
				}
				break;
			case 1:
				MenuRow selectedRow2 = (MenuRow) item;
				if (selectedRow2.textArea.selectedIndex != -1)
				{
					// The selected link's text decides direction: a match steps back a page,
					// anything else steps forward. The loader then resets pageIndex to what the
					// server returned.
					if (((Widget) selectedRow2.textArea.selectable.elementAt(selectedRow2.textArea.selectedIndex)).text.equals("\u4e0a\u4e00\u9875"))
					{
						UiKit.log("...prePage");
						pageIndex--;
						reloadFriendPage();
					}
					else
					{
						UiKit.log("...nextPage");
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
			Widget item2 = requestMenu.getSelected();
			switch (item2.kind)
			{
			default:
				break;
			case 0:
				selectedFriend = (Friend) requestList.elementAt(requestMenu.selectedIndex);
				MenuRow selectedRow3 = (MenuRow) requestMenu.getSelected();
				if (selectedRow3.textArea.selectedIndex == 0)
				{
					ScreenManager.acceptFriend(selectedFriend.id);
					reloadRequestPage();
				}
				else
				if (selectedRow3.textArea.selectedIndex == 1)
				{
					IgnoreConfirm confirm = new IgnoreConfirm(this);
					confirm.setMessage("\u786e\u8ba4\u5ffd\u7565?");
					ScreenManager.dialogs[1] = confirm;
				}
				break;
			case 1:
				MenuRow selectedRow4 = (MenuRow) item2;
				if (selectedRow4.textArea.selectedIndex != -1)
				{
					if (((Widget) selectedRow4.textArea.selectable.elementAt(selectedRow4.textArea.selectedIndex)).text.equals("\u4e0a\u4e00\u9875"))
					{
						UiKit.log("...prePage");
						requestPageIndex--;
						reloadRequestPage();
					}
					else
					{
						UiKit.log("...nextPage");
						requestPageIndex++;
						reloadRequestPage();
					}
				}
				break;
			}
		}
	}

	public final void buildFriendMenu()
	{
		friendMenu = new ListPanel();
		friendMenu.setWidth(contentWidth);
		friendMenu.scrollable = true;
		friendMenu.focused = false;
		friendMenu.listener = this;
		for (int i = 0; i < friendList.size(); i++)
		{
			Friend cl = (Friend) friendList.elementAt(i);
			MenuRow div = new MenuRow();
			div.width = friendMenu.innerWidth;
			RowLayout layout = new RowLayout();
			layout.padding = 5;
			layout.rowSpacing = 2;
			layout.columnSpacing = 2;
			layout.font = UiKit.normalFont;
			layout.bordered = false;
			div.attach(layout);
			layout.addLine(cl.name, 0);
			// long names push the detail text onto its own line
			if (UiKit.normalFont.stringWidth(cl.name) >= screenWidth / 2 - 10)
				layout.addLine((new StringBuffer(String.valueOf(cl.detail))).append(cl.detailSuffix).toString(), 0);
			else
				layout.addInline((new StringBuffer(String.valueOf(cl.detail))).append(cl.detailSuffix).toString(), 0).x = friendMenu.innerWidth / 2;
			// Selectable order gives indexes 0, 1 and 2, which handleEvent maps to message,
			// profile and delete. Keep the two in step.
			Widget baseItem = layout.addLine("\u53d1\u4fe1\u606f", 0x59A9DE);
			layout.selectable.addElement(baseItem);
			baseItem = new Widget(0x59A9DE, "\u67e5\u770b", layout.font);
			layout.addChild(baseItem);
			if (screenWidth < 200)
				baseItem.x += 5;
			else
				baseItem.x += 10;
			layout.selectable.addElement(layout.children.lastElement());
			baseItem = new Widget(0x59A9DE, "\u5220\u9664", layout.font);
			layout.addChild(baseItem);
			if (screenWidth < 200)
				baseItem.x += 5;
			else
				baseItem.x += 10;
			layout.selectable.addElement(layout.children.lastElement());
			layout.focused = false;
			layout.select(0);
			div.attach(layout);
			friendMenu.addItem(div);
			div.attach(layout);
		}

		if (friendList.size() == 0)
			friendMenu.addItem(UiKit.emptyRow(friendMenu.innerWidth, (byte) (screenWidth / 40)));
		else
			UiKit.addPager(friendMenu, screenWidth, selectedRow, selectedCol);
		// The menu reaches 25 pixels below contentBottom.
		friendMenu.setBounds(contentLeft, contentY, contentWidth, (contentBottom + 25) - contentY);
		friendMenu.focused = false;
	}

	public final void buildRequestMenu()
	{
		requestMenu = new ListPanel();
		requestMenu.setWidth(contentWidth);
		requestMenu.scrollable = true;
		requestMenu.focused = false;
		requestMenu.listener = this;
		for (int i = 0; i < requestList.size(); i++)
		{
			Friend cl = (Friend) requestList.elementAt(i);
			MenuRow div = new MenuRow();
			// Uses friendMenu's inner width, so friendMenu must already exist. The constructor
			// guarantees that.
			div.width = friendMenu.innerWidth;
			RowLayout layout = new RowLayout();
			layout.padding = 5;
			layout.rowSpacing = 2;
			layout.columnSpacing = 2;
			layout.font = UiKit.normalFont;
			layout.bordered = false;
			div.attach(layout);
			layout.addLine(cl.name, 0);
			layout.addInline((new StringBuffer(String.valueOf(cl.detail))).append(cl.detailSuffix).toString(), 0).x = friendMenu.innerWidth / 2;
			// Index 0 accepts and index 1 opens the ignore dialog, matching handleEvent.
			Widget baseItem = layout.addLine("\u6dfb\u52a0", 0x59A9DE);
			layout.selectable.addElement(baseItem);
			baseItem = new Widget(0x59A9DE, "\u62d2\u7edd", layout.font);
			layout.addChild(baseItem);
			baseItem.x = requestMenu.innerWidth / 2;
			layout.selectable.addElement(layout.children.lastElement());
			layout.focused = false;
			layout.select(0);
			div.attach(layout);
			requestMenu.addItem(div);
			div.attach(layout);
		}

		if (requestList.size() == 0)
			requestMenu.addItem(UiKit.emptyRow(requestMenu.innerWidth, (byte) (screenWidth / 40)));
		else
			UiKit.addPager(requestMenu, screenWidth, requestSelectedRow, requestSelectedCol);
		requestMenu.setBounds(contentLeft, contentY, contentWidth, (contentBottom + 25) - contentY);
		requestMenu.focused = false;
	}

	private void reloadFriendPage()
	{
		// The loading indicator is hidden by the loader thread once the menu is rebuilt.
		ScreenManager.showLoading();
		(new FriendListLoader(this)).start();
	}

	private void reloadRequestPage()
	{
		ScreenManager.showLoading();
		(new RequestListLoader(this)).start();
	}

	@Override
    public final void goBack()
	{
		ScreenManager.app.nextScreen = 0;
	}

    /**
     * Despite its name, this ignores a friend request and reloads the request page. IgnoreConfirm
     * calls it.
     */
    static void deleteFriend(FriendScreen fs, Friend friend)
	{
		FriendScreen listScreen = fs;
		Friend request = friend;
		ScreenManager.ignoreFriendRequest(request.id);
		listScreen.reloadRequestPage();
	}

    static void initFriendData(FriendScreen fs)
    {
        fs.loadFriendPage();
    }

    static void initRequestData(FriendScreen fs)
    {
		FriendScreen listScreen = fs;
        // Mirrors loadFriendPage for the request list, including taking the page index back from
        // the server.
        listScreen.requestList = ScreenManager.loadFriendRequests(listScreen.requestPageIndex, listScreen.requestPageSize);
        listScreen.requestSelectedRow = ScreenManager.pageCount;
        listScreen.requestSelectedCol = ScreenManager.currentPage;
        listScreen.requestPageIndex = listScreen.requestSelectedCol;
    }
}
