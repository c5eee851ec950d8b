package streamplayer.common;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Text view that shrinks its text, in sp between the min and max sizes, until it fits the view.
 * The max size starts as the size the view is inflated with.
 */
public class AutoResizeTextView extends TextView {

    public float minTextSize = 8;
    public float maxTextSize;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize() / getResources().getDisplayMetrics().scaledDensity;
    }

    public void setMinTextSize(float size) {
        minTextSize = size;
        resizeText();
    }

    public void setMaxTextSize(float size) {
        maxTextSize = size;
        resizeText();
    }

    /** Back to the max size, then fit. */
    public void resetTextSize() {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, maxTextSize);
        resizeText();
    }

    /** Fits again after the compound drawables changed the room left for the text. */
    public void applyDrawables() {
        resizeText();
    }

    /** The largest size from max down to min, in steps of 1sp, at which the text fits. */
    public void resizeText() {
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // A wrap-content view grows with its text, so only its width and line count limit it.
        int height = getLayoutParams() != null && getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT
                ? Integer.MAX_VALUE : getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (width <= 0 || height <= 0) return;
        float size = maxTextSize;
        while (size > minTextSize && !fits(size, width, height)) size--;
        setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.max(size, minTextSize));
    }

    public boolean fits(float size, int width, int height) {
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
        StaticLayout layout = new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), true);
        int maxLines = getMaxLines();
        return layout.getHeight() <= height && (maxLines < 0 || layout.getLineCount() <= maxLines)
                && (maxLines != 1 || paint.measureText(getText().toString()) <= width);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resizeText();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        resizeText();
    }
}
