/*
 * Builds a rank board as a scrolling ItemList from a server reply. The constructor takes its rows
 * from Session.cachedData for screen 12, loading them only once, or loads them afresh from
 * Pending's id and type for screen 11. Each RankItem becomes a TextAreaListItem holding place and
 * name, with the score inline. update passes each key to the board.
 */
import java.util.Vector;

/**
 * A rank leaf's board: place, name and score a row. Screen 11 shows Pending's board; screen 12
 * shows Session's and keeps its rows in Session.cachedData. Back goes to the rank tree.
 */
public final class RankBoardScreen extends BaseScreen {
	private Form board;

	public RankBoardScreen(boolean session) {
		super();
		String path = "/op/games/" + ScreenManager.gameId + "/rank/board?id=";
		Vector rows;
		if (session) {
			title = Session.name;
			// A failed load caches an empty Vector, and later visits reuse whatever is cached.
			if (Session.cachedData == null) {
				Session.cachedData = ScreenManager.load(path + Session.id);
			}
			rows = Session.cachedData;
		} else {
			title = Pending.name;
			rows = ScreenManager.load(path + Pending.id + "&type=" + Pending.value);
		}
		board = new ItemList();
		board.setScreenWidth(screenWidth);
		board.highlightSelection = true;
		board.setBounds(contentLeft, contentTop, contentWidth, contentHeight);
		// load returns an empty Vector on failure, so this loop then builds an empty board rather
		// than failing.
		for (int index = 0; index < rows.size(); ++index) {
			RankItem row = (RankItem) rows.elementAt(index);
			TextAreaListItem listItem = new TextAreaListItem();
			listItem.width = board.width;
			TextItem textItem = new TextItem();
			textItem.marginLeft = 10;
			textItem.textFont = Util.normalFont;
			textItem.focusable = false;
			textItem.addText(row.id + ". " + row.name, 0);
			FormItem score = new FormItem(0x59a9de, row.value, Util.normalFont);
			textItem.addInline(score);
			// The score sits at two thirds of the board width, e.g. 160 on a 240-wide board.
			score.x = board.width * 2 / 3;
			listItem.attach(textItem);
			board.addItem(listItem);
		}
		addForm(board);
		board.active = true;
		board.select(0);
	}

	public final void update() {
		super.update();
		board.handleInput();
	}

	public final void onBack() {
		ScreenManager.controller.nextScreen = 13;
	}
}
