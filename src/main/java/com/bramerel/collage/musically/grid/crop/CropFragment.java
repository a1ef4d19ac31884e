/*
 * Crops a bitmap in a fragment. CropView draws the bitmap fit-centred through toView and keeps
 * cropRect in bitmap pixels. Touches are mapped back with toBitmap, so dragging a corner or the
 * rectangle edits cropRect directly. Apply rounds cropRect and reports it; cancel only tells the
 * listener. A bitmap set before the view exists is handed over in onCreateView.
 */
package com.bramerel.collage.musically.grid.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bramerel.editor.summer.frames.sunset.R;

/**
 * The crop screen: the bitmap with a rectangle that the user moves by dragging inside it and sizes
 * by dragging a corner. Apply reports the rectangle in the bitmap's pixels.
 */
public class CropFragment extends Fragment implements View.OnClickListener {

    public interface CropListener {
        void onCropCancelled();

        void onCropApplied(int left, int top, int right, int bottom);
    }

    CropListener cropListener;
    Bitmap bitmap;
    CropView cropView;

    public void setCropListener(CropListener listener) {
        cropListener = listener;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Reaches an existing view right away; otherwise onCreateView applies the bitmap.
        if (cropView != null && bitmap != null) cropView.setBitmap(bitmap);
    }

    public void cancelCrop() {
        if (cropListener != null) cropListener.onCropCancelled();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_crop, container, false);
        cropView = new CropView(getActivity());
        if (bitmap != null) cropView.setBitmap(bitmap);
        ((FrameLayout) view.findViewById(R.id.crop_view_container)).addView(cropView);
        view.findViewById(R.id.crop_apply).setOnClickListener(this);
        view.findViewById(R.id.crop_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.crop_cancel) {
            cancelCrop();
        } else if (cropListener != null) {
            RectF r = cropView.cropRect;
            // Each edge is rounded on its own, so the reported size can differ by one pixel from
            // the rounded width.
            cropListener.onCropApplied(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
        }
    }

    static class CropView extends View {
        /**
         * Kept in bitmap pixels, not view pixels.
         */
        final RectF cropRect = new RectF();
        /**
         * Maps bitmap pixels to view pixels; toBitmap is its inverse and maps touches back.
         */
        final Matrix toView = new Matrix();
        final Matrix toBitmap = new Matrix();
        final Paint rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint shadePaint = new Paint();
        Bitmap bitmap;
        /**
         * The corner being dragged: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, or -1
         * for none.
         */
        int corner = -1;
        boolean moving;
        float lastX;
        float lastY;

        CropView(Context context) {
            super(context);
            rectPaint.setStyle(Paint.Style.STROKE);
            rectPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
            rectPaint.setColor(ContextCompat.getColor(context, R.color.crop_rect));
            shadePaint.setColor(Color.argb(140, 0, 0, 0));
        }

        /** The rectangle starts an eighth of the bitmap's size in from each edge. */
        void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            float w = bitmap.getWidth();
            float h = bitmap.getHeight();
            // For a 2000 × 1000 bitmap, the rectangle is (250, 125, 1750, 875).
            cropRect.set(w / 8, h / 8, w - w / 8, h - h / 8);
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            if (bitmap == null) return;
            // Fits the whole bitmap and centres it. A 2000 × 1000 bitmap in a 1000 × 1000 view
            // gets scale 0.5 and offset (0, 250).
            float scale = Math.min(w / (float) bitmap.getWidth(), h / (float) bitmap.getHeight());
            toView.setScale(scale, scale);
            toView.postTranslate((w - bitmap.getWidth() * scale) / 2, (h - bitmap.getHeight() * scale) / 2);
            toView.invert(toBitmap);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (bitmap == null || bitmap.isRecycled()) return;
            // From here on, everything is drawn in bitmap pixels, the same space as cropRect.
            canvas.concat(toView);
            canvas.drawBitmap(bitmap, 0, 0, null);
            float w = bitmap.getWidth();
            float h = bitmap.getHeight();
            // Four bands shade the area outside the rectangle: full-width bands above and below,
            // and side bands only between top and bottom, so no area is shaded twice.
            canvas.drawRect(0, 0, w, cropRect.top, shadePaint);
            canvas.drawRect(0, cropRect.bottom, w, h, shadePaint);
            canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, shadePaint);
            canvas.drawRect(cropRect.right, cropRect.top, w, cropRect.bottom, shadePaint);
            canvas.drawRect(cropRect, rectPaint);
        }

        /**
         * A touch within a tenth of the bitmap's shorter side of a corner moves that corner; one
         * inside the rectangle moves it whole. The rectangle stays within the bitmap and at least
         * that tenth wide and high.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (bitmap == null) return false;
            // The touch is mapped into bitmap pixels, so the reach and all the limits below are in
            // bitmap pixels.
            float[] p = {event.getX(), event.getY()};
            toBitmap.mapPoints(p);
            float w = bitmap.getWidth();
            float h = bitmap.getHeight();
            // For a 2000 × 1000 bitmap, the reach is 100 px.
            float reach = Math.min(w, h) / 10;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    corner = -1;
                    float[] xs = {cropRect.left, cropRect.right, cropRect.left, cropRect.right};
                    float[] ys = {cropRect.top, cropRect.top, cropRect.bottom, cropRect.bottom};
                    for (int i = 0; i < 4; i++) {
                        // When several corners are within reach, as with a small rectangle, the
                        // last one in the order wins.
                        if (Math.abs(p[0] - xs[i]) <= reach && Math.abs(p[1] - ys[i]) <= reach) corner = i;
                    }
                    // A corner grab takes precedence over a whole-rectangle move; a touch outside
                    // both does nothing until the next touch-down.
                    moving = corner < 0 && cropRect.contains(p[0], p[1]);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = p[0] - lastX;
                    float dy = p[1] - lastY;
                    if (moving) {
                        // The step is clamped so no edge leaves the bitmap. With left at 30, a
                        // step of -50 becomes -30.
                        dx = Math.max(-cropRect.left, Math.min(dx, w - cropRect.right));
                        dy = Math.max(-cropRect.top, Math.min(dy, h - cropRect.bottom));
                        cropRect.offset(dx, dy);
                    } else if (corner >= 0) {
                        float x = Math.max(0, Math.min(p[0], w));
                        float y = Math.max(0, Math.min(p[1], h));
                        // Even indices are left corners and indices below 2 are top corners, which
                        // picks the edges each corner moves.
                        if (corner % 2 == 0) cropRect.left = Math.min(x, cropRect.right - reach);
                        else cropRect.right = Math.max(x, cropRect.left + reach);
                        if (corner < 2) cropRect.top = Math.min(y, cropRect.bottom - reach);
                        else cropRect.bottom = Math.max(y, cropRect.top + reach);
                    }
                    invalidate();
                    break;
            }
            // Stored in bitmap pixels, matching p in the next move's step.
            lastX = p[0];
            lastY = p[1];
            return true;
        }
    }
}
