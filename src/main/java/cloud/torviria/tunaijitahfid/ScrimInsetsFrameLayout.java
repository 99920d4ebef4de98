/*
 * Frame layout that remembers the system window insets it is handed and, after its children draw,
 * paints its insetForeground drawable over the four inset strips along its edges. Drawing starts
 * switched off in initAttributes and is switched on in fitSystemWindows only when a drawable
 * exists, so a layout without one skips draw work. The drawable's callback points at this view
 * only while it is attached.
 */
package cloud.torviria.tunaijitahfid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A custom {@link FrameLayout} which draws a scrim drawable over the system window insets.
 */
public class ScrimInsetsFrameLayout extends FrameLayout
{
    /**
     * Taken from the insetForeground attribute; when null, fitSystemWindows leaves drawing off and
     * draw paints no strips.
     */
    private Drawable scrimDrawable;
    // System window insets from the last fitSystemWindows call
    private Rect insets;
    private Rect tempBounds = new Rect(); // Reused bounds for drawing the scrim
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    /**
     * Reads attributes with defStyleAttr and no default style resource, and recycles the
     * TypedArray once the drawable is taken.
     */
    private void initAttributes(Context context, AttributeSet attributeSet, int defStyleAttr)
    {
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);

        if (typedArray == null)
        {
            return;
        }
        scrimDrawable = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        typedArray.recycle();

        setWillNotDraw(true); // There is no need to draw by default
    }

    @Override
    public void draw(Canvas canvas)
    {
        // Children are drawn first so the scrim lies on top of them.
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();

        if (insets != null && scrimDrawable != null)
        {
            int restoreCount = canvas.save();
            // Translating by the scroll offset keeps the strips on the visible edges rather than
            // moving with scrolled content.
            canvas.translate(getScrollX(), getScrollY());

            tempBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            tempBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Side strips span insets.top to height - insets.bottom, so corners are painted once;
            // a 1080×1920 view with top 63 and bottom 126 gets side strips from y 63 to y 1794.
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(restoreCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets)
    {
        // Copied into a new Rect so later changes to the caller's object do not alter the stored
        // insets.
        this.insets = new Rect(insets);
        // Only draw when there is a scrim drawable
        setWillNotDraw(scrimDrawable == null);
        // Trigger a redraw
        android.support.v4.view.r.c(this);

        return true; // Consume the insets
    }

    // Let the drawable invalidate this view
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        if (scrimDrawable != null)
        {
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        if (scrimDrawable != null)
        {
            // Cleared on detach so the drawable no longer refers to this view.
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback callback)
    {
        insetsCallback = callback;
    }

    public interface OnInsetsCallback
    {
    }
}
