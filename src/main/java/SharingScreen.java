/*
 * Lists sharing menu entries fetched once from the game's sharing menu url and, when one is
 * picked, replaces the list with a name and password form built from that entry's field
 * definitions. MenuLoadThread shows the form, FormLoadThread brings back the list, and
 * SharingSubmitThread posts credentials and brings the list back on success. pendingAction records
 * which view is showing so onBack leaves to screen 0 from the list or to screen 10 from the form.
 */
import java.io.ByteArrayInputStream;
import java.util.Vector;

public final class SharingScreen extends BaseScreen {
	
	/***************************数据**********************************/
	/*
	 * 菜单信息列表
	 * 一条记录为一行
	 */
	private Vector menuItems;
	/*
	 * 表单页面数据表单
	 */
	private Vector fieldDefs;
	private int titleOffset = contentTop;
	
	private TextItem currentRow; 
	
	//在下一次进来BaseScreen时，自动刷新数据。
	private int pendingAction = 0;
	
	/**
	 * One row per element of menuItems in order, so onEvent can index menuItems with
	 * selectedIndex.
	 */
	Form menuList;
	private String menuUrl;

	
	private String sourceValue;
	Form formView;
	public TextInput nameField;
	public TextInput passwordField;
	public String password;
	private Button submitButton;
	private Button backButton;
	/**
	 * 记录保存成功
	 */
	public boolean saved = false;
	
	
	public SharingScreen() {
		super();
		title = "分享";
		menuMode = 2;
		//加载数据
		menuItems = loadMenuItems();
		buildMenuList();
		addForm(menuList);
		menuList.active = true;
		menuList.refresh();
	}

	/**
	 * Makes a new list object each call; FormLoadThread removes the old one from components before
	 * calling it.
	 */
	public final void buildMenuList() {
		menuList = new ItemList();
		menuList.setScreenWidth(screenWidth);
		menuList.highlightSelection = true;
		menuList.drawBorder = false;
		menuList.setBounds(contentLeft, contentTop, contentWidth, contentHeight + 25 - titleOffset);
		for (int index = 0; index < menuItems.size(); ++index) {
			SettingEntry menuEntry = (SettingEntry) menuItems.elementAt(index);
			TextAreaListItem listItem = new TextAreaListItem();
			listItem.width = menuList.width;
			listItem.y = contentTop;
			listItem.font = Util.normalFont;
			// 当前正在编辑的一行
			currentRow = new TextItem();
			currentRow.marginLeft = 2;
			currentRow.marginRight = (byte) (screenWidth/60);
			currentRow.lineGap = 2;
			currentRow.itemGap = 2;
			// The name text itself is switched to highlightFont below.
			currentRow.textFont = Util.menuFont;
			currentRow.focusable = false;
			currentRow.active = false;
			currentRow.select(0);
			currentRow.addText(menuEntry.name, 0x59a9de).font = Util.highlightFont;
			currentRow.focusItems.addElement(currentRow.items.lastElement());
			listItem.attach(currentRow);
			menuList.addItem(listItem);
		}
	}
	
	/**
	 * Builds formView from fieldDefs set by onEvent; only name, password, submit and button types
	 * create controls, and the form is filled only when all four exist.
	 */
	public final void buildFormFields() {
		formView = new Form();
		formView.setBounds(contentLeft, contentTop, contentWidth, contentHeight);
        formView.drawBorder = false;
        formView.itemGap = 6;
        formView.rowGap = 8;
		
		screenFont = Util.normalFont;
		
		int inputWidth = (formView.width << 2) / 5;
		for (int index = 0; index < fieldDefs.size(); ++index) {
			FieldDef fieldDef = (FieldDef) fieldDefs.elementAt(index);
			if(fieldDef.type != null && fieldDef.type.equals("name")){
				nameField = new TextInput(fieldDef.label, screenFont, inputWidth);
				nameField.setLabelWidth(screenFont.stringWidth("啊啊啊啊啊啊"));
			} else if(fieldDef.type != null && fieldDef.type.equals("password")){
				passwordField = new TextInput(fieldDef.label, screenFont, inputWidth);
				passwordField.setInputMode(passwordField.passwordMode);
				passwordField.setLabelWidth(screenFont.stringWidth("啊啊啊啊啊啊"));

			} else if(fieldDef.type != null && fieldDef.type.equals("source")){
				//来源字段不需要控件
			} else if(fieldDef.type != null && fieldDef.type.equals("submit")){
				submitButton = new Button(fieldDef.label, screenFont);

			} else if(fieldDef.type != null && fieldDef.type.equals("button")){
				backButton = new Button(fieldDef.label, screenFont);
			}
		}
		if(nameField != null 
				&& passwordField != null
				&& submitButton != null 
				&& backButton != null){
			formView.addItem(nameField);
			formView.breakAfter(nameField);
			formView.addItem(passwordField);
			formView.breakAfter(passwordField);
			formView.addItem(submitButton);
			// Submit's right edge sits 10 pixels left of screen center; back goes inline, 20
			// pixels further right.
			submitButton.x  = screenWidth / 2 - 10 - submitButton.width;
			formView.addInline(backButton);
			backButton.x = backButton.x + 20;
		}
	}
	
	/**
	 * FormLoadThread rebuilds and shows the menu list and sets pendingAction to 0.
	 */
	public final void startRefresh(){
		ScreenManager.showLoading();
		//启动专门进程加载列表
		new FormLoadThread(this).start();
	}
	
	/**
	 * 加载分享菜单列表
	 * @return
	 */
	private static Vector loadMenuItems(){
		// GETs the game's sharing menu list and parses the raw bytes; the decoded string is only
		// logged, and any failure gives an empty Vector, so the list shows no rows.
		Vector store = null;
		byte[] data;
		try {
			String url = "/op/games/" + ScreenManager.gameId+"/sharing/sharing_menu_list";
			data = ScreenManager.get(url);
            String xmlStr = new String(data, "UTF-8");
			Util.log("getSharing" + xmlStr);
			store =  ScreenManager.parseXml(new ByteArrayInputStream(data));
		} catch (Exception e) {
			e.printStackTrace();
			store = new Vector();
		}
		return store;

	}

	/**
	 * The active menu list takes all input. On the form, indexes 0, 2 and 3 map listed actions to
	 * focus moves or handleInput and drop the rest; every other index passes all actions to
	 * handleInput.
	 */
	public final void update() {
		super.update();
		
		if (menuList != null && menuList.active) {
			menuList.handleInput();
			return;
		}
		if (formView != null && formView.active) {
	        if (formView.selectedIndex == 0) {
	            switch (DisplayState.keyAction) {
		            case 1:
		            return;
	
		            case 6:
		            formView.select(1);
		            return;
	
		            case 8:
		            formView.handleInput();
		            break;
	            }
	        } else if (formView.selectedIndex == 2) {
	            switch (DisplayState.keyAction) {
		            case 1:
		            formView.select(1);
		            return;
	
		            case 5:
		            formView.select(3);
		            return;
	
		            case 8:
		            formView.handleInput();
		            break;
	            }
	        } else if (formView.selectedIndex == 3) {
	            switch (DisplayState.keyAction) {
	            case 1:
	                formView.select(1);
	                return;
	
	            case 2:
	                formView.select(2);
	                return;
	
	            case 8:
	                formView.handleInput();
	                break;
	            }
	        } else {
					formView.handleInput();
	        }
			return;
		}
		
		return;
	}
	
	public final void onEvent(Object sender, int eventCode) {
		super.onEvent(sender, eventCode);
		
		if(sender == menuList){
			// The entry's fields, url and last source value are copied before MenuLoadThread
			// starts, since that thread builds the form from fieldDefs.
			SettingEntry menuEntry = (SettingEntry) menuItems.elementAt(
				menuList.selectedIndex);
			fieldDefs = menuEntry.fields;
			menuUrl = menuEntry.url;
			for (int index = 0; index < menuEntry.fields.size(); ++index) {
				if(((FieldDef)menuEntry.fields.elementAt(index)).type.equals("source")){
					sourceValue = ((FieldDef)menuEntry.fields.elementAt(index)).value;
				}
			}
			ScreenManager.showLoading();
			//启动专门进程加载表单
			new MenuLoadThread(this).start();
		} else if(sender == formView){
			FormItem focusItem = formView.getSelectedItem();
			// Each field def matching the focused control by label and type acts; name and
			// password inputs open the input controller with codes 92 and 93.
			for (int index = 0; index < fieldDefs.size(); ++index) {
				FieldDef fieldDef = (FieldDef) fieldDefs.elementAt(index);
				if(focusItem instanceof TextInput) {
					if(((TextInput)focusItem).label.equals(fieldDef.label) && fieldDef.type.equals("name")){
						ScreenManager.getInputController().startInput(92);
					} else if(((TextInput)focusItem).label.equals(fieldDef.label) && fieldDef.type.equals("password")){
						ScreenManager.getInputController().startInput(93);
					}
				} else if(focusItem instanceof Button) {
					if(((Button)focusItem).text.equals(fieldDef.label) && fieldDef.type.equals("submit")){
						 //判断用户是否已经输入用户名和密码
						if (nameField.text != null && passwordField.text != null && nameField.text.length() != 0 && password.length() != 0) {
							ScreenManager.showLoading();
							new SharingSubmitThread(this).start();
						} else if (nameField.text == null || passwordField.text == null || nameField.text.length() == 0 || passwordField.text.length() == 0) {
							ScreenManager.showMessage("用户名或者密码不能为空！！");
						}
			        } else if(((Button)focusItem).text.equals(fieldDef.label) && fieldDef.type.equals("button")){
						// The form's back button returns to the menu list.
						startRefresh();
			        }
				}
			}
			return;
		}
		return;
    }
	
	/**
	 * Splits key at "@" and posts to part one, then the game id, then part three, dropping part
	 * two, e.g. "a@b@c" targets "a" + gameId + "c". Only name and password are encoded; returns
	 * true only for result code "0", false on any exception.
	 */
	public static boolean submitSharing(String key, String name, String password, String source){
		byte[] data;
		try {		
			String[] temp = Util.split(key, "@");
			data = ScreenManager.post(temp[0]+ ScreenManager.gameId+temp[2], "name="+Util.encode(name)+"&password="+Util.encode(password) +"&source="+source);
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
	 * 设置返回
	 */
	public final void onBack() {
		// 0 on the menu list, 1 once MenuLoadThread shows the form; from the form, back goes to
		// screen 10 and resets the flag.
		switch(pendingAction){
			case 0:
				ScreenManager.controller.nextScreen = 0;
				break;
			case 1:
				ScreenManager.controller.nextScreen = 10;
				pendingAction = 0;
				break;
		}
    }

	static void setPendingAction(SharingScreen screen, int action) {
		screen.pendingAction = action;
	}

	static String getMenuUrl(SharingScreen screen) {
		return screen.menuUrl;
	}

	static String getSourceValue(SharingScreen screen) {
		return screen.sourceValue;
	}
}
