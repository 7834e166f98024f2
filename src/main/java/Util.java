import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Fonts and helpers shared by the community screens.
 */
public final class Util {
	public static final Font normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final Font highlightFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static final Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	public static final Font buttonFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static void log(String text) {
		System.out.println(text);
	}

	/**
	 * text as a form value: its UTF-8 bytes, all but letters, digits and -_.* as %XX, so that an & or
	 * = in it stays in the value.
	 */
	public static String encode(String text) {
		StringBuffer out = new StringBuffer();
		try {
			byte[] bytes = text.getBytes("UTF-8");
			for (int i = 0; i < bytes.length; i++) {
				int b = bytes[i] & 0xff;
				if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.*".indexOf(b) != -1) {
					out.append((char) b);
				} else {
					out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
				}
			}
		} catch (UnsupportedEncodingException e) {
			// every CLDC 1.1 device has UTF-8
			throw new RuntimeException(e.getMessage());
		}
		return out.toString();
	}

	/**
	 * The parts of text between separators, e.g. "a?b" and "?" give {"a", "b"}.
	 */
	public static String[] split(String text, String separator) {
		Vector parts = new Vector();
		int start = 0;
		for (int end; (end = text.indexOf(separator, start)) != -1; start = end + separator.length()) {
			parts.addElement(text.substring(start, end));
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * Adds text to textItem as lines of at most width px in its textFont, broken anywhere (the
	 * texts are Chinese, without spaces).
	 */
	public static void addWrappedText(TextItem textItem, String text, int width, int color) {
		Font font = textItem.textFont;
		for (int start = 0, end; start < text.length(); start = end) {
			end = start + 1;
			while (end < text.length() && font.substringWidth(text, start, end + 1 - start) <= width) {
				++end;
			}
			textItem.addText(text.substring(start, end), color);
		}
	}

	/**
	 * The row an empty list shows. Its kind is 2, so it is neither an entry nor the pager.
	 */
	public static TextAreaListItem emptyRow(int width, int margin) {
		TextAreaListItem row = new TextAreaListItem();
		row.width = width;
		row.kind = 2;
		TextItem textItem = new TextItem();
		textItem.marginLeft = margin;
		textItem.addText("暂无记录", 0);
		row.attach(textItem);
		return row;
	}

	/**
	 * Adds the pager row (kind 1) to list: the page number, then 上一页 if a page comes before
	 * and 下一页 if one comes after, the links being its focus items.
	 */
	public static void addPager(Form list, int screenWidth, int pageCount, int currentPage) {
		TextAreaListItem row = new TextAreaListItem();
		row.width = list.width;
		row.kind = 1;
		TextItem textItem = new TextItem();
		textItem.marginLeft = 2;
		textItem.itemGap = screenWidth / 24;
		textItem.focusable = false;
		textItem.addText(currentPage + "/" + pageCount, 0);
		if (currentPage > 1) {
			textItem.focusItems.addElement(textItem.addInline("上一页", 0x59a9de));
		}
		if (currentPage < pageCount) {
			textItem.focusItems.addElement(textItem.addInline("下一页", 0x59a9de));
		}
		row.attach(textItem);
		list.addItem(row);
	}
}
