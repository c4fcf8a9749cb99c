/*
 * Text view that draws a white outline around its text. It keeps a hidden second TextView painted
 * with a 4 px stroke and mirrors its text, layout params, measure and layout onto that view.
 * onDraw paints the stroked copy first and the normal text over it. The copy is built from the
 * same attributes, so its size and font match.
 */
package com.evralia.vivo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

public class StorkeTextView extends TextView {
    /**
     * This view is never added to a parent; it is only measured, laid out and drawn by hand from
     * this view's callbacks.
     */
    private TextView outlineTextView = null;

    public StorkeTextView(Context context) {
        super(context);
        outlineTextView = new TextView(context);
        init();
    }

    public StorkeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        outlineTextView = new TextView(context,attrs);
        init();
    }

    public StorkeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        outlineTextView = new TextView(context,attrs,defStyleAttr);
        init();
    }

    /**
     * The stroke is centred on the glyph edges, so the fill drawn later covers its inner half and
     * leaves a white rim about 2 px wide.
     */
    public void init() {
        TextPaint outlinePaint = outlineTextView.getPaint();
        outlinePaint.setStrokeWidth(4);  //设置描边宽度
        outlinePaint.setStyle(Paint.Style.STROKE);   //对文字只描边
        outlineTextView.setTextColor(Color.parseColor("#ffffff"));  //设置描边颜色
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        outlineTextView.setLayoutParams(params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        CharSequence outlineText = outlineTextView.getText();

        // The text is copied only during measure, so a text change reaches the outline on the next
        // measure pass, followed by a redraw.
        if (outlineText == null || !outlineText.equals(this.getText())) {
            outlineTextView.setText(getText());
            postInvalidate();
        }
        outlineTextView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        outlineTextView.layout(left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The outline is drawn first and the normal text over it; reversing the order would hide
        // the coloured fill under the stroke.
        outlineTextView.draw(canvas);
        super.onDraw(canvas);
    }
}
