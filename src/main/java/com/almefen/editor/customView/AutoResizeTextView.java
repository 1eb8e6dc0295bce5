/*
 * Fits the text by trying sizes one pixel apart, starting from the largest size given. It keeps
 * the first size whose laid-out text fits the available width, height and maximum line count. A
 * change of size or text, or a call to setTextSize, runs the fit again, and only setTextSize moves
 * the starting size.
 */
package com.almefen.editor.customView;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text size, from the size it was given down to MIN_TEXT_SIZE_PX, until
 * the text fits its bounds and its line limit.
 */
public class AutoResizeTextView extends TextView {
    private static final float MIN_TEXT_SIZE_PX = 8;
    private float maxTextSize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // The size just set becomes the upper bound for later fits.
        maxTextSize = getTextSize();
        fitText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitText();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        fitText();
    }

    private void fitText() {
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        CharSequence text = getText();
        // Before the first layout the view has no size, so fitting waits for onSizeChanged.
        if (maxTextSize == 0 || width <= 0 || height <= 0 || text.length() == 0) return;
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        while (size > MIN_TEXT_SIZE_PX) {
            paint.setTextSize(size);
            StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
                    .setIncludePad(getIncludeFontPadding())
                    .build();
            // With the default unlimited maxLines only the height limits. Text set at 48 px that
            // first fits at 40 px builds nine layouts.
            if (layout.getLineCount() <= getMaxLines() && layout.getHeight() <= height) break;
            size--;
        }
        // Calls super so the fitted size doesn't replace maxTextSize; when nothing above the
        // minimum fits, the text ends at MIN_TEXT_SIZE_PX.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, MIN_TEXT_SIZE_PX));
    }
}
