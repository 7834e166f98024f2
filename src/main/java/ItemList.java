/**
 * A scrolling Form of list rows, one item a row. Left and right move between the focus items of
 * the selected row's text (a TextAreaListItem's textArea), which is active while its row is.
 */
public class ItemList extends Form {
	public ItemList() {
		scrollable = true;
	}

	public void addItem(FormItem item) {
		if (items.size() > 0) {
			breakAfter((FormItem) items.lastElement());
		}
		super.addItem(item);
	}

	public void refresh() {
		super.refresh();
		for (int index = 0; index < items.size(); ++index) {
			if (items.elementAt(index) instanceof TextAreaListItem) {
				TextAreaListItem row = (TextAreaListItem) items.elementAt(index);
				row.textArea.active = row.active;
				if (row.active && row.textArea.selectedIndex < 0) {
					row.textArea.select(0);
				}
			}
		}
	}

	/**
	 * A touch at (x, y) on the screen: a press selects the row under it, and the row gets the press
	 * and, while still selected, the release, with the point in DisplayState (in the rows'
	 * coordinates). A row that leaves keyAction 8 (fire) fires as the key does.
	 */
	public void pointer(int x, int y, boolean pressed) {
		DisplayState.pointerX = x;
		DisplayState.pointerY = y + scrollY;
		for (int index = 0; index < items.size(); ++index) {
			FormItem row = (FormItem) items.elementAt(index);
			if (row.contains(x, y + scrollY)) {
				if (pressed) {
					select(index);
					row.onPointerPressed();
				} else if (index == selectedIndex) {
					row.onPointerReleased();
					handleInput();
				}
				return;
			}
		}
	}

	public void handleInput() {
		if ((DisplayState.keyAction == 2 || DisplayState.keyAction == 5) && getSelectedItem() instanceof TextAreaListItem) {
			((TextAreaListItem) getSelectedItem()).textArea.handleInput();
		} else {
			super.handleInput();
		}
	}
}
