/*
 * Composes a tilt-shift picture and lets the user move its focus. The static draw does the
 * composing: the blurred picture over the whole area, then the sharp source clipped to the focus
 * shape. render uses it to make a full-size bitmap, and onDraw uses it on a canvas scaled to fit
 * the view. onMeasure computes that scale, and onTouchEvent divides by the same scale to turn
 * touches into fractions. The model passed in is edited in place; Controller exposes it and
 * redraws when the mode changes.
 */
package com.bramerel.collage.musically.grid.tilt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the picture sharp inside the focus area and its blurred copy outside; a drag moves the
 * focus.
 */
public class TiltView extends View {

    /**
     * An inner class, so setMode can call this view's invalidate after changing the model.
     */
    public class Controller {
        public TiltModel model;

        public void setMode(TiltModel.TiltMode mode) {
            model.mode = mode;
            invalidate();
        }
    }

    public Controller controller = new Controller();
    private final Bitmap source;
    private final Bitmap blurred;
    private final int maxWidth;
    private final int maxHeight;
    private float scale = 1f;

    public TiltView(Context context, Bitmap source, Bitmap blurred, int maxWidth, int maxHeight, TiltModel model) {
        super(context);
        this.source = source;
        this.blurred = blurred;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        // With no model, the view starts from the default radial, centred focus.
        controller.model = model != null ? model : new TiltModel();
    }

    /** The picture as the model shows it, drawn into a new bitmap of the source's size. */
    public static Bitmap render(Bitmap source, Bitmap blurred, TiltModel model) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(result), source, blurred, model);
        return result;
    }

    static void draw(Canvas canvas, Bitmap source, Bitmap blurred, TiltModel model) {
        int w = source.getWidth();
        int h = source.getHeight();
        if (model.mode == TiltModel.TiltMode.NONE) {
            canvas.drawBitmap(source, 0, 0, null);
            return;
        }
        // The blurred picture is stretched into the source's w x h, so a blur of any size still
        // covers the whole picture.
        canvas.drawBitmap(blurred, null, new Rect(0, 0, w, h), null);
        // Size is scaled by the shorter side. For example, a 400x300 picture with size 0.3 gives a
        // 90 px circle radius, or a band 180 px high.
        float size = model.size * Math.min(w, h);
        Path focus = new Path();
        if (model.mode == TiltModel.TiltMode.RADIAL) {
            focus.addCircle(model.centerX * w, model.centerY * h, size, Path.Direction.CW);
        } else {
            // The linear focus is a full-width horizontal band; centerX has no effect here.
            focus.addRect(0, model.centerY * h - size, w, model.centerY * h + size, Path.Direction.CW);
        }
        canvas.save();
        // The clip limits the sharp draw to the focus, leaving the blur visible outside it.
        canvas.clipPath(focus);
        canvas.drawBitmap(source, 0, 0, null);
        canvas.restore();
    }

    /** The picture is fitted into the given size and into what the parent offers. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An UNSPECIFIED spec carries no useful size, so the maximum is used in that case instead.
        int w = Math.min(maxWidth, MeasureSpec.getSize(widthMeasureSpec));
        int h = Math.min(maxHeight, MeasureSpec.getSize(heightMeasureSpec));
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) w = maxWidth;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) h = maxHeight;
        // The picture is fitted keeping its aspect. For example, an 800x600 picture in a 400x400
        // area gives a scale of 0.5 and a measured 400x300.
        scale = Math.min(w / (float) source.getWidth(), h / (float) source.getHeight());
        setMeasuredDimension(Math.round(source.getWidth() * scale), Math.round(source.getHeight() * scale));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Scaling the canvas lets draw work in source pixels, exactly as render does.
        canvas.scale(scale, scale);
        draw(canvas, source, blurred, controller.model);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch event, including down, moves the focus centre. x is divided by the displayed
        // width and clamped to 0..1; at scale 0.5 on an 800-wide picture, x 100 gives 0.25.
        controller.model.centerX = Math.max(0, Math.min(1, event.getX() / (scale * source.getWidth())));
        controller.model.centerY = Math.max(0, Math.min(1, event.getY() / (scale * source.getHeight())));
        invalidate();
        return true;
    }
}
