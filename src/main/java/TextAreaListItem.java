/*
 * List row wrapping one TextItem: it sizes itself to the text's height plus padding, centers the
 * text vertically when painted, and hands pointer presses and releases straight to that text.
 */
import javax.microedition.lcdui.Graphics;

/*
 * 事项列表项
 */
public final class TextAreaListItem extends FormItem {
    /*
     * 文本列表控件
     */
    public TextItem textArea;
    public int gapTop = 9;
    public int gapBottom = 4;
    public int padding = 3;
    

	public final void attach(TextItem textItem) {
        textArea = textItem;
    	// Height is the text's totalHeight plus padding on both sides, e.g. 40 + 3 + 3 = 46.
    	height = (textArea == null ? 0 : textArea.totalHeight) + padding + padding;
        textItem.setVisibleHeight(height);
        // gapTop is the text's left offset and, with gapBottom, is trimmed from its width; the y
        // offset is half the spare height, since the shift applies after the subtraction.
        textItem.setBounds(gapTop, y + (height - textItem.height >> 1), width - gapTop - gapBottom, height);
    }
    
    /**
     * 绘制内容
     */
    public final void paint(Graphics g) {
        super.paint(g);
        // Recomputed from the current y at each paint, so the text follows any later move of the
        // row.
        textArea.top = y + (height - textArea.height >> 1);
        textArea.draw(g);
    }
    
    /**
     * 只需要本身处理
     */
    public final void onPointerPressed() {
        Util.log(">>>>>>>>>>>>>>>>>>>>>>>CM_TextAreaListItem pointerPressed>>>>>>>>>>>");
        if(textArea != null){
        	textArea.pointerPressed();
        }
    }
    
    /**
     * 只需要本身处理
     */
    public final void onPointerReleased() {
        Util.log(">>>>>>>>>>>>>>>>>>>>>>>CM_TextAreaListItem pointerReleased>>>>>>>>>>>");
        if(textArea != null){
        	textArea.pointerReleased();
        }
    }
}
