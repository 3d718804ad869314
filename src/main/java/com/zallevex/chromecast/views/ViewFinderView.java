/*
 * Draws a scanner-style viewfinder: a translucent mask over the whole view except a rounded
 * rectangular window, plus four corner drawables placed just outside that window. The window size
 * comes from XML attributes or dp defaults. updateFramingRect positions the window each time the
 * view's size changes. onDraw reads the stored framingRect, so nothing is drawn until the first
 * size change has set it.
 */
package com.zallevex.chromecast.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.zallevex.chromecast.R;

import app.styleable.StyleableIds;

import app.chromecast.support.ScreenMetrics;

public class ViewFinderView extends View {

    /**
     * Field initializers run after the super constructor, so getResources() already works here.
     */
    private final int maskColor = getResources().getColor(R.color.viewfinder_mask);
    private final int borderColor = getResources().getColor(R.color.textColorWhite);
    protected Paint maskPaint;
    protected Paint borderPaint;
    protected int cornerLength;
    private Rect framingRect;
    private Drawable cornerTopLeft = null;
    private Drawable cornerTopRight = null;
    private Drawable cornerBottomLeft = null;
    private Drawable cornerBottomRight =  null;
    private final int borderWidth = ScreenMetrics.dpToPx(2);
    private final int defaultCornerLength = ScreenMetrics.dpToPx(20);
    /**
     * Default window size in pixels; the constructor replaces it with finder_width or
     * finder_height when the layout sets them.
     */
    private int framingWidth = ScreenMetrics.dpToPx(261);
    private int framingHeight = ScreenMetrics.dpToPx(86);
    private int viewFinderOffset = 0;

    public ViewFinderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.viewFinderAttrs, 0, 0);

        // Indices into R.styleable.ViewFinderView, the array StyleableIds.viewFinderAttrs holds.
        framingWidth = ta.getDimensionPixelSize(R.styleable.ViewFinderView_finder_width, framingWidth);
        framingHeight = ta.getDimensionPixelSize(R.styleable.ViewFinderView_finder_height, framingHeight);
        // The TypedArray must be recycled after the reads and not used afterwards.
        ta.recycle();

        initPaints();
    }

    private void initPaints() {

        maskPaint = new Paint();
        maskPaint.setColor(maskColor);

        borderPaint = new Paint();
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setAntiAlias(true);
        cornerLength = defaultCornerLength;
        // These two setters modify borderPaint, so they must follow its creation above or they
        // would throw a NullPointerException.
        setBorderCornerRounded(true);
        setBorderCornerRadius(ScreenMetrics.dpToPx(120));
        cornerTopLeft = ContextCompat.getDrawable(getContext(), R.drawable.ic_corner_top_left);
        cornerTopRight = ContextCompat.getDrawable(getContext(), R.drawable.ic_corner_top_right);
        cornerBottomRight = ContextCompat.getDrawable(getContext(), R.drawable.ic_corner_bottom_right);
        cornerBottomLeft = ContextCompat.getDrawable(getContext(), R.drawable.ic_corner_bottom_left);
    }

    /**
     * Grows the rectangle by offSet on each side into a new Rect and leaves the input unchanged;
     * for example (10, 10, 50, 50) with 7 gives (3, 3, 57, 57), and a negative offset shrinks it.
     */
    public Rect expandRect(Rect currentRect, int offSet) {
        return new Rect(currentRect.left - offSet,
                currentRect.top - offSet,
                currentRect.right + offSet,
                currentRect.bottom + offSet);
    }

    /**
     * Requires framingRect to be set, since frame is dereferenced without a check.
     */
    public void drawMask(Canvas canvas) {
        Rect frame = getFramingRect();
        RectF rect = new RectF(frame.left, frame.top, frame.right, frame.bottom);
        Path path = new Path();
        path.addRoundRect(rect, ScreenMetrics.dpToPx(11), ScreenMetrics.dpToPx(11), Path.Direction.CW);
        // Inverse fill paints everything outside the rounded rectangle, so the mask darkens the
        // surroundings and leaves the window clear.
        path.setFillType(Path.FillType.INVERSE_WINDING);
        canvas.drawPath(path, maskPaint);
    }

    public void drawCorners(Canvas canvas) {
        // Corners sit 7 dp outside the window so they frame it rather than cover its edge; each is
        // a cornerSize square anchored at one corner of the enlarged rect.
        Rect expandedRect = expandRect(getFramingRect(), ScreenMetrics.dpToPx(7));
        int cornerSize = ScreenMetrics.dpToPx(24);
        // Draw Top Corners
        if (cornerTopLeft != null) {
            cornerTopLeft.setBounds(expandedRect.left,
                    expandedRect.top,
                    expandedRect.left + cornerSize,
                    expandedRect.top + cornerSize);

            cornerTopLeft.draw(canvas);
        }

        if (cornerTopRight != null) {
            cornerTopRight.setBounds(expandedRect.right - cornerSize,
                    expandedRect.top,
                    expandedRect.right,
                    expandedRect.top + cornerSize);

            cornerTopRight.draw(canvas);
        }

        // Draw Bottom Corners
        if (cornerBottomLeft != null) {
            cornerBottomLeft.setBounds(expandedRect.left,
                    expandedRect.bottom - cornerSize,
                    expandedRect.left + cornerSize,
                    expandedRect.bottom);

            cornerBottomLeft.draw(canvas);
        }

        if (cornerBottomRight != null) {
            cornerBottomRight.setBounds(expandedRect.right - cornerSize,
                    expandedRect.bottom - cornerSize,
                    expandedRect.right,
                    expandedRect.bottom);

            cornerBottomRight.draw(canvas);
        }
    }

    /**
     * Centers a framingWidth by framingHeight window in the view, narrowing it to keep 20 dp
     * margins on each side, then moves it down by centerTopMargin and insets it by
     * viewFinderOffset.
     */
    public synchronized void updateFramingRect() {
        Point viewResolution = new Point(getWidth(), getHeight());

        int centerTopMargin = ScreenMetrics.dpToPx(15);

        int viewWidth = getWidth();

        int frameWidth = framingWidth;
        int frameHeight = framingHeight;
        int leftOffset;
        int topOffset;

        // Shrink the frame when the view is narrower than the frame plus side margins
        int availableWidth = viewWidth - ScreenMetrics.dpToPx(40);
        // Example with dpToPx(40) as 40: a 300 px wide view leaves 260, which is below a
        // framingWidth of 261, so the frame becomes 260 wide and leftOffset is (300 - 260) / 2 =
        // 20. Height is never reduced.
        if (availableWidth < framingWidth) {
            frameWidth = viewWidth - ScreenMetrics.dpToPx(40);
        }

        leftOffset = (viewResolution.x - frameWidth) / 2;
        topOffset = (viewResolution.y - frameHeight) / 2;

        // Top and bottom both add centerTopMargin, so the window keeps its height and sits below
        // true center.
        framingRect = new Rect(leftOffset + viewFinderOffset,
                topOffset + viewFinderOffset + centerTopMargin,
                leftOffset + frameWidth - viewFinderOffset,
                topOffset + frameHeight - viewFinderOffset + centerTopMargin);
    }

    public Rect getFramingRect() {
        return framingRect;
    }

    @Override
    public void onDraw(Canvas canvas) {
        Rect frame = getFramingRect();

        // framingRect stays null until onSizeChanged first runs, and drawMask and drawCorners
        // would fail on it.
        if (frame == null) {
            return;
        }

        drawMask(canvas);
        drawCorners(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        updateFramingRect();
    }

    /**
     * CornerPathEffect rounds sharp path corners with the given radius on anything drawn with
     * borderPaint.
     */
    public void setBorderCornerRadius(int borderCornerRadius) {
        CornerPathEffect cornerPathEffect =
                new CornerPathEffect(borderCornerRadius);
        borderPaint.setPathEffect(cornerPathEffect);
    }

    public void setBorderCornerRounded(boolean borderCornerRounded) {
        if (borderCornerRounded) {
            borderPaint.setStrokeJoin(Paint.Join.ROUND);
        } else {
            borderPaint.setStrokeJoin(Paint.Join.BEVEL);
        }
    }

    /**
     * Stores the inset only; the window changes the next time updateFramingRect runs, such as on a
     * size change.
     */
    public void setViewFinderOffset(int viewFinderOffset) {
        this.viewFinderOffset = viewFinderOffset;
    }
}
