/*
 * Runs a three-step account settings flow on one screen: a list of setting groups, the entries of
 * the chosen group with 允许 (allow) and 拒绝 (deny) options, and a name and password form for entries
 * that need an account bound. Slow steps and view swaps run on worker threads: SettingsLoadThread
 * fetches and shows entries, EntryLoadThread shows the form, and SubmitThread posts credentials
 * and reloads on success. The two loading threads remove and deactivate all three forms before
 * adding their own, then set the static pendingAction that onBack reads. update and onEvent act on
 * whichever form is active, and the threads read private fields through static accessors.
 */
import java.io.ByteArrayInputStream;
import java.util.Vector;

public final class AccountSettingScreen extends BaseScreen {
	/***************************数据**********************************/
			/*
	 * 权限设置列表
	 * 一条记录为一行
	 */
	private static Vector settingItems;

	/**
	 * Takes contentTop's value when instance fields initialize, after the BaseScreen constructor;
	 * lists are contentHeight + 25 - titleOffset tall, e.g. 280 + 25 - 30 = 275.
	 */
	private int titleOffset = contentTop;

	/**
	 * Reassigned for every row built, so after a build it refers only to the last row's text.
	 */
	private TextItem currentRow; 
	

	private SettingEntry selectedItem = null;
	
	//在下一次进来BaseScreen时，自动刷新数据。
	private static int pendingAction;
	

	Form settingList;
	/**
	 * Url of the group last picked; loadEntries reads it on SettingsLoadThread, so it must be set
	 * before reloadSettings starts that thread.
	 */
	private String selectedUrl;
	
/*************************相关子页面******************************/
	/**
	 * 子页面数据
	 */
	private Vector entries;
	/**
	 * Entry list for the picked group; buildEntryItems adds one row per element of entries in the
	 * same order, so a row index is also an index into entries.
	 */
	Form contentList;
	
/***********************************登陆表单****************************/
	/**
	 * 表单页面数据表单
	 */
	private Vector fieldDefs;
	/**
	 * Post url of the entry being bound, kept with its source and config_id values below; onEvent
	 * sets them, with fieldDefs, before EntryLoadThread starts, and SubmitThread reads them
	 * through the static getters.
	 */
	private String configKey;
	private String sourceValue;
	private String configId;
	Form loginForm;
	public TextInput nameField;
	public TextInput passwordField;
    public String password;
	private Button submitButton;
	private Button backButton;
    /**
     * 记录保存成功
     */
    public boolean saved = false;

	public AccountSettingScreen() {
		super();
		title = "账户设置";
		menuMode = 2;
		//加载数据
		settingItems = ScreenManager.loadSettingItems();
		Util.log("aaaa" + settingItems.size());
		buildSettingItems();
		addForm(settingList);
		settingList.active = true;
		settingList.refresh();
	}
	
	/**
	 * Builds settingList with one non-focusable TextItem row per group, showing only the group
	 * name; that name item is the row's single focus item.
	 */
	private void buildSettingItems(){
		settingList = new ItemList();
		settingList.setScreenWidth(screenWidth);
		settingList.highlightSelection = true;
		settingList.setBounds(contentLeft, contentTop, contentWidth, contentHeight + 25 - titleOffset);
		for (int index = 0; index < settingItems.size(); ++index) {
			SettingEntry settingEntry = (SettingEntry) settingItems.elementAt(index);
			TextAreaListItem listItem = new TextAreaListItem();
			listItem.width = settingList.width;
			listItem.y = contentTop;
			listItem.font = Util.normalFont;
			// 当前正在编辑的一行
			currentRow = new TextItem();
			currentRow.marginLeft = 2;
			// Right margin scales with screen width, e.g. 240 / 60 = 4; the byte cast keeps it
			// positive below 7680 pixels.
			currentRow.marginRight = (byte) (screenWidth/60);
			currentRow.lineGap = 2;
			currentRow.itemGap = 2;
			currentRow.textFont = Util.highlightFont;
			currentRow.focusable = false;
			currentRow.active = false;
			currentRow.select(0);
			currentRow.addText(settingEntry.name, 0x59a9de).font = Util.highlightFont;
			currentRow.focusItems.addElement(currentRow.items.lastElement());
			listItem.attach(currentRow);
			settingList.addItem(listItem);
		}
	}
	
	/**
	 * 启动专门进程加载列表
	 * */
	private void reloadSettings(){
		ScreenManager.showLoading();
		//启动专门进程加载列表
		new SettingsLoadThread(this).start();
	}

	/**
	 * Routes input to the first active form in the order settingList, contentList, loginForm; the
	 * loading threads deactivate the other two when swapping.
	 */
	public final void update() {
		super.update();
		if (settingList != null && settingList.active) {
			settingList.handleInput();
			return;
		}
		if (contentList != null && contentList.active) {
			contentList.handleInput();
			return;
		}
		if (loginForm != null && loginForm.active) {
	        // On the form, indexes 0, 2 and 3 handle only listed actions: at 0, action 1 is
	        // swallowed and 6 moves to index 1; at 2, 1 goes to 1 and 5 to 3; at 3, 1 goes to 1
	        // and 2 to 2. Action 8 reaches handleInput, any other action is dropped, and every
	        // other index passes all actions to handleInput.
	        if (loginForm.selectedIndex == 0) {
	            switch (DisplayState.keyAction) {
		            case 1:
		            return;
	
		            case 6:
		            loginForm.select(1);
		            return;
	
		            case 8:
		            loginForm.handleInput();
		            break;
	            }
	        } else if (loginForm.selectedIndex == 2) {
	            switch (DisplayState.keyAction) {
		            case 1:
		            loginForm.select(1);
		            return;
	
		            case 5:
		            loginForm.select(3);
		            return;
	
		            case 8:
		            loginForm.handleInput();
		            break;
	            }
	        } else if (loginForm.selectedIndex == 3) {
	            switch (DisplayState.keyAction) {
	            case 1:
	                loginForm.select(1);
	                return;
	
	            case 2:
	                loginForm.select(2);
	                return;
	
	            case 8:
	                loginForm.handleInput();
	                break;
	            }
	        } else {
					loginForm.handleInput();
	        }
			return;
		}
		
		return;
	}
	
	public final void onEvent(Object sender, int eventCode) {
		super.onEvent(sender, eventCode);
		
		if(sender == contentList){
			TextAreaListItem listItem = (TextAreaListItem)contentList.getSelectedItem();
    		selectedItem= (SettingEntry) entries.elementAt(
				contentList.selectedIndex);
			
			if(listItem.textArea.selectedIndex == -1){
				return;
			}
			// buildEntryItems puts at most one option in focusItems, the one opposite the entry's
			// status, so the clicked text is that option.
			FormItem clickedItem = (FormItem) listItem.textArea.focusItems.elementAt(listItem.textArea.selectedIndex);
			// Type "0" entries change status directly: allow posts "1", deny posts "0", then the
			// entries are fetched again to show the new state.
			if(selectedItem.type.equals("0")){
				if("允许".equals(clickedItem.text)) {
					ScreenManager.updateSetting(selectedItem.id, "1");
					//重新加载列表
	    			reloadSettings();
					return;
				}
				if("拒绝".equals(clickedItem.text)) {
					//更新
					ScreenManager.updateSetting(selectedItem.id, "0");
					//重新加载列表
	    			reloadSettings();
					return;
				}
			} else {
				// Other types need credentials before allowing: fields, postUrl and the source and
				// config_id values are copied for buildLoginForm and SubmitThread; if a type
				// repeats, its last value wins.
				if("允许".equals(clickedItem.text)) {
					fieldDefs = selectedItem.fields;
					configKey = selectedItem.postUrl;
					for (int index = 0; index < selectedItem.fields.size(); ++index) {
						if(((FieldDef)selectedItem.fields.elementAt(index)).type.equals("source")){
							sourceValue = ((FieldDef)selectedItem.fields.elementAt(index)).value;
						} else if(((FieldDef)selectedItem.fields.elementAt(index)).type.equals("config_id")){
							configId = ((FieldDef)selectedItem.fields.elementAt(index)).value;
						}
					}
	    			ScreenManager.showLoading();
					//启动专门进程加载表单
					new EntryLoadThread(this).start();
					return;
				}
				if("拒绝".equals(clickedItem.text)) {
					//更新
					ScreenManager.updateSetting(selectedItem.id, "0");
					//重新加载列表
	    			reloadSettings();
					return;
				}				
			}
		} else if(sender == settingList){
			SettingEntry settingEntry = (SettingEntry) settingItems.elementAt(
				settingList.selectedIndex);
			selectedUrl= settingEntry.url;
			//重新加载列表
			reloadSettings();
		} else if(sender == loginForm){
			// Every field def whose label equals the focused control's label or button text, and
			// whose type fits, is acted on, so duplicate labels trigger more than one action.
			FormItem focusItem = loginForm.getSelectedItem();
			for (int index = 0; index < fieldDefs.size(); ++index) {
				FieldDef fieldDef = (FieldDef) fieldDefs.elementAt(index);
				if(focusItem instanceof TextInput) {
					if(((TextInput)focusItem).label.equals(fieldDef.label) && fieldDef.type.equals("name")){
						ScreenManager.getInputController().startInput(90);
					} else if(((TextInput)focusItem).label.equals(fieldDef.label) && fieldDef.type.equals("password")){
						ScreenManager.getInputController().startInput(91);
					}
				} else if(focusItem instanceof Button) {
					if(((Button)focusItem).text.equals(fieldDef.label) && fieldDef.type.equals("submit")){
						 //判断用户是否已经输入用户名和密码
						if (nameField.text != null && passwordField.text != null && nameField.text.length() != 0 && password.length() != 0) {
							ScreenManager.showLoading();
							new SubmitThread(this).start();
						} else if (nameField.text == null || passwordField.text == null || nameField.text.length() == 0 || passwordField.text.length() == 0) {
							ScreenManager.showMessage("用户名或者密码不能为空！！");
						}
			        } else if(((Button)focusItem).text.equals(fieldDef.label) && fieldDef.type.equals("button")){
						reloadSettings();
			        }
				}
			}
		}
		return;
    }

	/**
	 * 加载权限列表
	 * @param url
	 * @return
	 */
	private static Vector loadSettings(String url){
		// Passes the parts before and after "?" to ScreenManager.post and parses the raw response
		// bytes; the decoded string is only logged. Any exception from the split, the post or
		// parsing gives an empty Vector, so the list shows no rows.
		Vector store = null;
		byte[] data;
		try {
			String hostName = null;
			String xmlUrl = null;
			String[] temp = Util.split(url, "?");
			hostName = temp[0];
			xmlUrl = temp[1];
			
			data = ScreenManager.post(hostName, xmlUrl);
            String xmlStr = new String(data, "UTF-8");
			Util.log("getSettingList" + xmlStr);
			store =  ScreenManager.parseXml(new ByteArrayInputStream(data));
		} catch (Exception e) {
			e.printStackTrace();
			store = new Vector();
		}
		return store;
	}

	/**
	 * 更新用户设置
	 * @return 保存是否成功
	 */
	public static boolean updateUserSetting(String key, String name, String password, String source, String configId){
		// Body pairs are name, password, source and config_id, with only name and password run
		// through Util.encode. Success means result code "0"; any exception, including a null
		// result code, returns false.
		byte[] data;
		try {			
			data = ScreenManager.post(key, "name="+Util.encode(name)+"&password="+Util.encode(password) +"&source="+
					source +"&config_id="+configId);
            String xmlStr = new String(data, "UTF-8");
            Util.log("updateUserSetting" + xmlStr);
            ScreenManager.checkResponse(xmlStr);
            String result = ScreenManager.getResultCode(xmlStr);
    		return result.equals("0");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 菜单返回
	 */
	public final void onBack() {
		// pendingAction starts at 0 and becomes 1 through setReloadFlag once a loading thread
		// swaps in a sub-page; then back goes to screen 8 and resets it. Being static, it outlives
		// this instance, and other values change nothing.
		switch(pendingAction){
			case 0:
				ScreenManager.controller.nextScreen = 0;
				break;
			case 1:
				ScreenManager.controller.nextScreen = 8;
				pendingAction = 0;
				break;
		}
	}

	/**
	 * 加载数据
	 */
	static void loadEntries(AccountSettingScreen accountSettingScreen) {
		accountSettingScreen.entries = loadSettings(accountSettingScreen.selectedUrl);
	}

	/**
	 * 加建显示菜单选项的列表
	 */
	static void buildEntryItems(AccountSettingScreen accountSettingScreen) {
		// Static so SettingsLoadThread can build the list for its screen; each row holds the
		// wrapped description, then allow and deny options, and for bound entries a label.
		accountSettingScreen.contentList = new ItemList();
		accountSettingScreen.contentList.setScreenWidth(accountSettingScreen.screenWidth);
		accountSettingScreen.contentList.highlightSelection = true;
		accountSettingScreen.contentList.setBounds(accountSettingScreen.contentLeft, accountSettingScreen.contentTop, 
			accountSettingScreen.contentWidth, accountSettingScreen.contentHeight + 25 - accountSettingScreen.titleOffset);
		for (int index = 0; index < accountSettingScreen.entries.size(); ++index) {
			SettingEntry settingEntry = (SettingEntry) accountSettingScreen.entries.elementAt(index);
			TextAreaListItem listItem = new TextAreaListItem();
			listItem.width = accountSettingScreen.contentList.width;
			listItem.y = accountSettingScreen.contentTop;
			listItem.font = Util.normalFont;
			// 当前正在编辑的一行
			accountSettingScreen.currentRow = new TextItem();
			accountSettingScreen.currentRow.marginLeft = 2;
			accountSettingScreen.currentRow.marginRight = (byte) (accountSettingScreen.screenWidth/60);
			accountSettingScreen.currentRow.lineGap = 2;
			accountSettingScreen.currentRow.itemGap = 2;
			accountSettingScreen.currentRow.textFont = Util.normalFont;
			accountSettingScreen.currentRow.focusable = false;
			accountSettingScreen.currentRow.active = false;
			accountSettingScreen.currentRow.select(0);
			// Text wraps to the row width minus both margins and both list-item gaps, e.g. 230 - 2
			// - 4 - 4 - 9 = 211.
			int textWidth = listItem.width - accountSettingScreen.currentRow.marginLeft 
					- accountSettingScreen.currentRow.marginRight 
					- listItem.gapBottom 
					- listItem.gapTop;
			Util.addWrappedText(accountSettingScreen.currentRow, settingEntry.description, textWidth, 0);
						
			// 当前正在编辑的一行的操作按钮
			FormItem actionItem = new FormItem(0x59a9de, "允许", Util.normalFont);
			// Allow starts at the left margin; deny goes inline after it, shifted 20 more pixels.
			actionItem.x = accountSettingScreen.currentRow.marginLeft;
			accountSettingScreen.currentRow.addItem(actionItem);
			FormItem actionItemDeny = new FormItem(0x59a9de, "拒绝", Util.normalFont);
			accountSettingScreen.currentRow.addInline(actionItemDeny);
			actionItemDeny.x = actionItemDeny.x + 20;
			// Status "1" leaves only deny focusable and gives allow the 0xadadad background;
			// status "0" does the reverse; any other status adds neither option.
			if(settingEntry.status.equals("1") 
					|| (settingEntry.fields != null && settingEntry.status.equals("1"))){
				accountSettingScreen.currentRow.focusItems.addElement(actionItemDeny);
				actionItem.bgColor = 0xadadad;
			} else if(settingEntry.status.equals("0")) {
				accountSettingScreen.currentRow.focusItems.addElement(actionItem);
				actionItemDeny.bgColor = 0xadadad;
			}
			// Entries with fields and status "1" get an extra non-focusable label, shortened below
			// 240 pixels of screen width.
			if (settingEntry.fields != null && settingEntry.status.equals("1")){
				FormItem actionItemBind;
				if (DisplayState.screenWidth < 240) {
					actionItemBind = new FormItem(0x59a9de, "已绑定", Util.normalFont);
				} else {
					actionItemBind = new FormItem(0x59a9de, "账号已绑定", Util.normalFont);
				}
				actionItemBind.bgColor = 0xadadad;
				accountSettingScreen.currentRow.addInline(actionItemBind);
				actionItemBind.x = actionItemBind.x + 20;
			}
			listItem.attach(accountSettingScreen.currentRow);
			
			accountSettingScreen.contentList.addItem(listItem);
		}
	}

	static void setReloadFlag() {
		pendingAction = 1;
	}

	/**
	 * Builds loginForm from fieldDefs, set by onEvent before EntryLoadThread calls this; null,
	 * unknown and source types create no control.
	 */
	static void buildLoginForm(AccountSettingScreen accountSettingScreen) {
		accountSettingScreen.loginForm = new Form();
		accountSettingScreen.loginForm.setBounds(accountSettingScreen.contentLeft, 
			accountSettingScreen.contentTop, accountSettingScreen.contentWidth, accountSettingScreen.contentHeight);
        accountSettingScreen.loginForm.drawBorder = false;
        accountSettingScreen.loginForm.itemGap = 6;
        accountSettingScreen.loginForm.rowGap = 8;
		
		accountSettingScreen.screenFont = Util.normalFont;

		// Inputs take four fifths of the form width, e.g. 200 << 2 = 800, / 5 = 160.
		int inputWidth = (accountSettingScreen.loginForm.width << 2) / 5;
		for (int index = 0; index < accountSettingScreen.fieldDefs.size(); ++index) {
			FieldDef fieldDef = (FieldDef) accountSettingScreen.fieldDefs.elementAt(index);
			if(fieldDef.type != null && fieldDef.type.equals("name")){
				accountSettingScreen.nameField = new TextInput(fieldDef.label, accountSettingScreen.screenFont, inputWidth);
				accountSettingScreen.nameField.setLabelWidth(accountSettingScreen.screenFont.stringWidth("啊啊啊啊啊啊"));
			} else if(fieldDef.type != null && fieldDef.type.equals("password")){
				accountSettingScreen.passwordField = new TextInput(fieldDef.label, accountSettingScreen.screenFont, inputWidth);
				accountSettingScreen.passwordField.setInputMode(accountSettingScreen.passwordField.passwordMode);
				accountSettingScreen.passwordField.setLabelWidth(accountSettingScreen.screenFont.stringWidth("啊啊啊啊啊啊"));

			} else if(fieldDef.type != null && fieldDef.type.equals("source")){
				//来源字段不需要控件
			} else if(fieldDef.type != null && fieldDef.type.equals("submit")){
				accountSettingScreen.submitButton = new Button(fieldDef.label, accountSettingScreen.screenFont);

			} else if(fieldDef.type != null && fieldDef.type.equals("button")){
				accountSettingScreen.backButton = new Button(fieldDef.label, accountSettingScreen.screenFont);
			}
		}
		// Controls are added only when all four exist; otherwise the form stays empty.
		if(accountSettingScreen.nameField != null 
			&& accountSettingScreen.passwordField != null
			&& accountSettingScreen.submitButton != null 
			&& accountSettingScreen.backButton != null){
	        accountSettingScreen.loginForm.addItem(accountSettingScreen.nameField);
			accountSettingScreen.loginForm.breakAfter(accountSettingScreen.nameField);
	        accountSettingScreen.loginForm.addItem(accountSettingScreen.passwordField);
			accountSettingScreen.loginForm.breakAfter(accountSettingScreen.passwordField);
	        accountSettingScreen.loginForm.addItem(accountSettingScreen.submitButton);
			// Puts submit's right edge 10 pixels left of screen center, e.g. 240 / 2 - 10 - 60 =
			// 50; back follows inline, 20 pixels further right.
			accountSettingScreen.submitButton.x  = accountSettingScreen.screenWidth / 2 - 10 - accountSettingScreen.submitButton.width;
			accountSettingScreen.loginForm.addInline(accountSettingScreen.backButton);
			accountSettingScreen.backButton.x = accountSettingScreen.backButton.x + 20;
		}
	}

	static String getConfigKey(AccountSettingScreen accountSettingScreen) {
		return accountSettingScreen.configKey;
	}

	static String getSourceValue(AccountSettingScreen accountSettingScreen) {
		return accountSettingScreen.sourceValue;
	}

	static String getConfigId(AccountSettingScreen accountSettingScreen) {
		return accountSettingScreen.configId;
	}

	/**
	 * Lets SubmitThread start the private reloadSettings after a successful save.
	 */
	static void reloadFromThread(AccountSettingScreen accountSettingScreen) {
		accountSettingScreen.reloadSettings();
	}
}
