/*
 * Draws one sticker bitmap at posX and posY, transformed by its data's matrix. getContentBounds
 * reports the same rectangle in the sticker's own coordinates, before the matrix is applied.
 * getData and getStickerData return the same object, so edits through either one reach drawing.
 */
package com.bramerel.collage.musically.grid.stickerlibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bramerel.collage.musically.grid.canvas.DecorateData;
import com.bramerel.collage.musically.grid.canvas.DecorateView;

/**
 * A sticker on the sticker container.
 */
public class StickerView extends DecorateView {
    public Bitmap stickerBitmap;
    /**
     * Bitmap filtering smooths the bitmap when the matrix scales or rotates it.
     */
    public Paint stickerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final StickerData stickerData = new StickerData();

    public StickerView(Context context, Bitmap bitmap) {
        super(context);
        stickerBitmap = bitmap;
    }

    public StickerData getStickerData() {
        return stickerData;
    }

    @Override
    public DecorateData getData() {
        return stickerData;
    }

    @Override
    protected void getContentBounds(RectF bounds) {
        bounds.set(stickerData.posX, stickerData.posY, stickerData.posX + stickerBitmap.getWidth(),
                stickerData.posY + stickerBitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // save and restore keep the sticker's matrix from affecting anything drawn later on the
        // same canvas.
        canvas.save();
        canvas.concat(stickerData.getMatrix());
        canvas.drawBitmap(stickerBitmap, stickerData.posX, stickerData.posY, stickerPaint);
        canvas.restore();
    }
}
