/*
 * Paints the insetForeground drawable over the window-inset strips, on top of a RelativeLayout's
 * children, reading the attributes declared for the frame variant. When fitSystemWindows delivers
 * insets, they are copied, drawing is enabled if a drawable exists, and a redraw is posted. draw
 * lays the top and bottom strips across the full width and the left and right strips only between
 * them, so no corner is painted twice. The drawable's callback follows the view's attach and
 * detach.
 */
package id.pritafen.bethariasonata;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(Rect)}, i.e. the area above UI chrome (status and navigation bars,
 * overlay action bars).
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
    /**
     * The drawable painted over the system-window insets. Nothing is drawn until
     * fitSystemWindows has supplied insets.
     */
    private Drawable scrim;
    private Rect insets;
    /**
     * Reused by all four strips, so draw makes no new objects.
     */
    private Rect tempBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        readAttributes(context, attributeSet, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);

        readAttributes(context, attributeSet, defaultStyle);
    }

    private void readAttributes(Context context, AttributeSet attributeSet, int defaultStyle) {
        final TypedArray typedArray = context.obtainStyledAttributes(
            attributeSet, R.styleable.ScrimInsetsFrameLayout, defaultStyle, 0
        );
        if (typedArray == null) {
            return;
        }

        scrim = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        typedArray.recycle();
        // Drawing begins off; fitSystemWindows enables it once insets exist and a drawable was
        // read.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Children draw first, leaving the scrim on top.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        if (insets != null && scrim != null) {
            int count = canvas.save();

            // Moving by the scroll offsets keeps the strips at the visible edges while content
            // scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top insets
            tempBounds.set(0, 0, width, insets.top);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Bottom insets
            tempBounds.set(0, height - insets.bottom, width, height);
            // Example: a height of 1920 and insets of top 63 and bottom 126 place this strip at y
            // 1794 to 1920, and the side strips between y 63 and 1794.
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Left insets
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Right insets
            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Returns the canvas to its state before the translation.
            canvas.restoreToCount(count);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so the stored insets stay fixed if the caller reuses the Rect.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, keeping them from the children.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (scrim != null) {
            // Lets a changing or animated drawable invalidate this view.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (scrim != null) {
            // Cleared so the drawable no longer calls back into the detached view.
            scrim.setCallback(null);
        }
    }

    public interface InsetsCallback {
    }

    public void setOnInsetsCallback(InsetsCallback callback) {
        this.insetsCallback = callback;
    }
}
