/*
 * Draws one TextData as a draggable decoration. The hit bounds come from TextLayerManager.measure
 * and the drawing from TextLayerManager.draw, both at the display width, so the touch area matches
 * the drawn text.
 */
package com.bramerel.collage.musically.grid.canvas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * A text layer on the sticker container.
 */
public class TextStickerView extends DecorateView {
    /**
     * The same object is returned as the generic data and as text data, so drags seen by
     * DecorateView move this layer.
     */
    private final TextData textData;

    public TextStickerView(Context context, TextData textData) {
        super(context);
        this.textData = textData;
    }

    public TextData getTextData() {
        return textData;
    }

    @Override
    public DecorateData getData() {
        return textData;
    }

    @Override
    protected void getContentBounds(RectF bounds) {
        TextLayerManager.measure(textData, getResources().getDisplayMetrics().widthPixels, bounds);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Save and restore keep the layer's matrix from leaking into later drawing on the same
        // canvas.
        canvas.save();
        canvas.concat(textData.getMatrix());
        TextLayerManager.draw(canvas, textData, getResources().getDisplayMetrics().widthPixels);
        canvas.restore();
    }
}
