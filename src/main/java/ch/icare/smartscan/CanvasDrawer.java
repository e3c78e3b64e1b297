/*
 * Draws a translucent overlay with a transparent window outlined by a stroke at the region of
 * interest. CameraScanner feeds that window through RegionOfInterestListener. Stroke colour and
 * width come from theme attributes, with built-in defaults when these are absent or fail to load.
 */
package ch.icare.smartscan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class CanvasDrawer extends ViewGroup implements RegionOfInterestListener {
    private static final int OVERLAY_COLOR = Color.parseColor("#60ffffff");
    private static final int HIGHLIGHT_COLOR = Color.parseColor("#ff009ee0");
    private Paint strokePaint;
    private Paint clearPaint;
    private Rect regionOfInterest;

    public CanvasDrawer(Context context, AttributeSet attributes) {
        this(context, attributes, 0);
    }

    public CanvasDrawer(Context context, AttributeSet attributes, int defaultStyleAttribute) {
        super(context, attributes, defaultStyleAttribute);
        // Reads the colour resource and stroke width at the positions given by StyleAttrs indices.
        TypedArray style = context.getTheme().obtainStyledAttributes(attributes, StyleAttrs.ATTRIBUTES, 0, 0);
        try {
            int colorResourceId = style.getResourceId(StyleAttrs.REGION_COLOR_INDEX, 0);
            int strokeWidth = style.getDimensionPixelSize(StyleAttrs.STROKE_WIDTH_INDEX, 8);
            // A resource id of 0 means no colour attribute was set, so the built-in highlight
            // colour is used; the width defaults to 8 px.
            initPaints(colorResourceId == 0 ? HIGHLIGHT_COLOR : context.getResources().getColor(colorResourceId), strokeWidth);
        } catch (Exception e) {
            initPaints(HIGHLIGHT_COLOR, 8);
        } finally {
            style.recycle();
        }
    }

    private void initPaints(int strokeColor, int strokeWidth) {
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(strokeColor);
        strokePaint.setAntiAlias(true);

        clearPaint = new Paint();
        clearPaint.setAntiAlias(true);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // Keeps any background already set, for example from the layout, and applies the
        // translucent overlay only when there is none.
        if (getBackground() instanceof ColorDrawable || getBackground() instanceof Drawable)  {
            return;
        }
        setBackgroundColor(OVERLAY_COLOR);
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // Children are drawn first, so the outline and window appear above them.
        super.dispatchDraw(canvas);
        if (regionOfInterest == null) {
            return;
        }

        RectF frameOfInterest = new RectF(regionOfInterest);
        Path highlightPath = new Path();
        highlightPath.addRect(frameOfInterest, Path.Direction.CW);
        canvas.drawPath(highlightPath, strokePaint);
        // Drawn after the stroke, the clearing rectangle erases the overlay inside the region and
        // the inner half of the centred stroke, leaving a transparent window with a visible outer
        // border.
        canvas.drawRect(frameOfInterest, clearPaint);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Stores the caller's rectangle without copying it and redraws; passing null removes the
     * window.
     */
    @Override
    public void setRegionOfInterest(Rect regionOfInterest) {
        this.regionOfInterest = regionOfInterest;
        invalidate();
        requestLayout();
    }

    /**
     * Copies the paint; the new stroke appears on the next redraw.
     */
    public void setTargetPaint(Paint paint) {
        strokePaint = new Paint(paint);
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }
}
