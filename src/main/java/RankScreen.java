/*
 * Shows rank items as a drill-down list, starting with those whose parentId is "-1". Picking a
 * row's name either rebuilds the list in place with that item's children or, for a leaf, fills
 * Session or Pending and sets nextScreen. The list is built only when the static settings is
 * non-null, and update skips input otherwise.
 */
import java.util.Vector;

public final class RankScreen extends BaseScreen {
	
	private Form contentForm; 
	
	public static Vector settings;
	//RankItem
	private Vector rankItems;
	
    public RankScreen(){
        
        title = "排行";
        menuMode = 2;
        // 加载失败时重试一次
        try {
        	// A throw here leads to one more attempt; a second failure is only printed.
        	ScreenManager.loadRankList();
        } catch (Exception e) {
        	try {
        		ScreenManager.loadRankList();
        	} catch (Exception e1) {
        		e1.printStackTrace();
        	}
        }
        if(settings!=null){
        	rankItems = filterItems("-1");
        }
        if(settings!=null){
	        buildItems();
	        addForm(contentForm);
			contentForm.active = true;
			contentForm.select(0);
		}
    }
    
    private void buildItems(){
    	contentForm = new ItemList();
		contentForm.setScreenWidth(screenWidth);
		contentForm.highlightSelection = false;
		contentForm.setBounds(contentLeft, contentTop, contentWidth, contentHeight);
		
		for (int index = 0, size = rankItems.size();
			index < size; ++index) {
			RankItem settingEntry = (RankItem) rankItems.elementAt(index);
			TextAreaListItem listItem = new TextAreaListItem();
			listItem.width = contentForm.width;
			TextItem textItem = new TextItem();
			textItem.marginLeft = 10;
			// Right margin is screenWidth / 40, e.g. 240 / 40 = 6.
			textItem.marginRight = (byte) (screenWidth/40);
			textItem.lineGap = 3;
			textItem.itemGap = 3;
			textItem.textFont = Util.highlightFont;
			textItem.focusable = false;
			listItem.attach(textItem);
			textItem.addText(settingEntry.name, 0x59a9de).font = Util.highlightFont;
			
			textItem.focusItems.addElement(textItem.items.lastElement());
			listItem.attach(textItem);
			contentForm.addItem(listItem);
			listItem.attach(textItem);
		}
	}
    
	/**
	 * Linear scan keeping items whose parentId equals parentId, in settings order; the result is
	 * empty when none match.
	 */
	private static Vector filterItems(String parentId){
    	Vector v = new Vector();
    	for (int index = 0, size = settings.size();
    			index < size; ++index) {
    		RankItem settingEntry = (RankItem) settings.elementAt(index);
    		if(settingEntry.parentId.equals(parentId)){
    			v.addElement(settingEntry);
    		}
    	}    
    	return v;
    }

	public final void update() {
		super.update();
		
		if(settings == null) {
			return;
		}
		contentForm.handleInput();
	}
	
	public final void onEvent(Object sender, int eventCode) {
		super.onEvent(sender, eventCode);
		
		if(sender == contentForm){
			FormItem selected = contentForm.getSelectedItem();
			if(!(selected instanceof TextAreaListItem)){
				return;
			}
			TextAreaListItem listItem = (TextAreaListItem)selected;
			// Acts only when the row's first focus item, the name, is selected.
			if(listItem.textArea.selectedIndex != 0){
				return;
			}
			RankItem settingEntry = (RankItem) rankItems.elementAt(
				contentForm.selectedIndex);
			final Vector v = filterItems(settingEntry.id);
			// A leaf with id "0" goes to screen 12 through Session; other leaves go to screen 11
			// through Pending.
			if(v.size() == 0){
				if(settingEntry.id.equals("0")){
					Session.name = settingEntry.name;
					Session.cachedData = null;
					Session.id = settingEntry.id;
					ScreenManager.controller.nextScreen = 12;
				} else {
					Pending.id = settingEntry.id;
					Pending.value = settingEntry.value;
					Pending.name = settingEntry.name;
					ScreenManager.controller.nextScreen = 11;
				}
				return;
			}
			
			rankItems = v;
        	// The old form is removed before buildItems replaces the contentForm reference, which
        	// would otherwise leave it in components.
        	components.removeElement(contentForm);
	        buildItems();
			contentForm.active = true;
			contentForm.refresh();
			addForm(contentForm);
		}
    }
	
	/**
	 * 菜单返回
	 */
	public final void onBack() {
		
		ScreenManager.controller.nextScreen = 0;
	}
}
