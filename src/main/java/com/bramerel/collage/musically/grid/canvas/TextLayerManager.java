/*
 * Manages text layers from creation to saving. show adds an EditorFragment to the panel container,
 * and the editor's done button turns the input into a TextStickerView centred on screen in the
 * layers container. draw, measure and paint share one Paint setup, so the drawn text and its hit
 * bounds agree. saveState and restoreState carry each layer's text and nine matrix values through
 * a Bundle. restore reattaches the manager and container to an editor that survived recreation.
 */
package com.bramerel.collage.musically.grid.canvas;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.bramerel.editor.summer.frames.sunset.R;

import java.util.ArrayList;

/**
 * Text layers: the editor that makes them, their drawing, and keeping them across recreation.
 * The editor is a fragment in the text container (the text panel).
 */
public class TextLayerManager {
    static final String EDITOR_TAG = "text_editor";
    static final String STATE_KEY = "text_layers";
    /**
     * Zero until show or restore has run; closePanel treats zero as having no panel.
     */
    int containerId;

    public void show(FragmentActivity activity, FrameLayout layers, int containerId) {
        this.containerId = containerId;
        // An editor found by tag is reused, so repeated calls never stack a second editor.
        EditorFragment editor = findEditor(activity);
        if (editor == null) {
            editor = new EditorFragment();
            activity.getSupportFragmentManager().beginTransaction()
                    .add(containerId, editor, EDITOR_TAG).commitAllowingStateLoss();
        }
        // These plain fields are not part of the fragment's saved state, so restore has to set
        // them again after recreation.
        editor.manager = this;
        editor.layers = layers;
        activity.findViewById(containerId).setVisibility(View.VISIBLE);
    }

    /** Removes an open editor; false when none is open. */
    public boolean closeEditor(FragmentActivity activity) {
        EditorFragment editor = findEditor(activity);
        // An editor whose removal is already pending counts as closed, so a second remove is not
        // queued.
        if (editor == null || editor.isRemoving()) return false;
        activity.getSupportFragmentManager().beginTransaction().remove(editor).commitAllowingStateLoss();
        return true;
    }

    /** Hides the text panel; false when it is not shown. */
    public boolean closePanel(FragmentActivity activity) {
        View panel = containerId == 0 ? null : activity.findViewById(containerId);
        if (panel == null || panel.getVisibility() != View.VISIBLE) return false;
        panel.setVisibility(View.GONE);
        return true;
    }

    public static boolean hasLayers(FrameLayout layers) {
        for (int i = 0; i < layers.getChildCount(); i++) {
            if (layers.getChildAt(i) instanceof TextStickerView) return true;
        }
        return false;
    }

    /** Joins an editor left open before the activity was recreated to the new activity. */
    public void restore(FragmentActivity activity, FrameLayout layers, int containerId) {
        this.containerId = containerId;
        EditorFragment editor = findEditor(activity);
        if (editor != null) {
            editor.manager = this;
            editor.layers = layers;
        }
    }

    /** Puts each text layer's text and matrix into state under key (null: the default key). */
    public void saveState(Bundle state, FrameLayout layers, String key) {
        ArrayList<String> texts = new ArrayList<>();
        // Sized for every child, text or not, so slots past the last text layer stay zero. For
        // example, children [other, text "a", text "b"] give 27 floats: "a" in 0–8, "b" in 9–17,
        // and 18–26 zero.
        float[] values = new float[9 * layers.getChildCount()];
        for (int i = 0; i < layers.getChildCount(); i++) {
            if (!(layers.getChildAt(i) instanceof TextStickerView)) continue;
            TextData data = ((TextStickerView) layers.getChildAt(i)).getTextData();
            float[] one = new float[9];
            data.getMatrix().getValues(one);
            // Packed by the count of text layers stored so far, not by child index, so
            // restoreState can read the i-th text's values at 9 * i.
            System.arraycopy(one, 0, values, 9 * texts.size(), 9);
            texts.add(data.text);
        }
        key = key == null ? STATE_KEY : key;
        state.putStringArrayList(key, texts);
        state.putFloatArray(key + "_matrices", values);
    }

    /** Puts the text layers of saveState back on the container. */
    public void restoreState(FragmentActivity activity, Bundle state, FrameLayout layers, int containerId, String key) {
        // Runs even when no layers were saved, so an open editor is reattached either way.
        restore(activity, layers, containerId);
        key = key == null ? STATE_KEY : key;
        ArrayList<String> texts = state == null ? null : state.getStringArrayList(key);
        if (texts == null) return;
        float[] values = state.getFloatArray(key + "_matrices");
        for (int i = 0; i < texts.size(); i++) {
            TextData data = new TextData(texts.get(i));
            float[] one = new float[9];
            System.arraycopy(values, 9 * i, one, 0, 9);
            data.getMatrix().setValues(one);
            // Layers are appended after any children already present, in their saved order.
            layers.addView(new TextStickerView(activity, data));
        }
    }

    /** Draws the layer's text at its own origin; the text size follows the canvas width. */
    public static void draw(Canvas canvas, TextData data, int canvasWidth) {
        Paint paint = paint(data, canvasWidth);
        // The baseline sits at minus the ascent, so the text's top lands on the matrix origin and
        // matches the box from measure.
        canvas.drawText(data.text, 0, -paint.ascent(), paint);
    }

    static void measure(TextData data, int canvasWidth, RectF bounds) {
        Paint paint = paint(data, canvasWidth);
        // Width from the measured string and height from descent minus ascent, both at the same
        // text size draw uses.
        bounds.set(0, 0, paint.measureText(data.text), paint.descent() - paint.ascent());
    }

    private static Paint paint(TextData data, int canvasWidth) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(data.color);
        // The size is a tenth of the width: a width of 1080 gives 108 px text.
        paint.setTextSize(canvasWidth / 10f);
        paint.setShadowLayer(2f, 1f, 1f, Color.BLACK);
        return paint;
    }

    private static EditorFragment findEditor(FragmentActivity activity) {
        return (EditorFragment) activity.getSupportFragmentManager().findFragmentByTag(EDITOR_TAG);
    }

    /**
     * Closes the editor before hiding its panel; each step is skipped on its own when there is
     * nothing to close.
     */
    void close(FragmentActivity activity) {
        closeEditor(activity);
        closePanel(activity);
    }

    /**
     * The text input with done and cancel. Done with some text adds a layer in the middle of the
     * screen.
     */
    public static class EditorFragment extends Fragment implements View.OnClickListener {
        /**
         * Set by show or restore, not by the fragment itself, so both stay null in an editor that
         * was never reattached.
         */
        TextLayerManager manager;
        FrameLayout layers;
        EditText input;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_text_editor, container, false);
            input = (EditText) view.findViewById(R.id.text_editor_input);
            view.findViewById(R.id.text_editor_done).setOnClickListener(this);
            view.findViewById(R.id.text_editor_cancel).setOnClickListener(this);
            return view;
        }

        @Override
        public void onClick(View v) {
            String text = input.getText().toString().trim();
            // Cancel, blank text, or an editor with no container all add nothing and only close.
            if (v.getId() == R.id.text_editor_done && text.length() > 0 && layers != null) {
                TextData data = new TextData(text);
                RectF bounds = new RectF();
                // Centred on the display, not the container. For a width of 1080, a height of 1920
                // and text bounds of 300 × 130, the translation is (390, 895).
                int width = getResources().getDisplayMetrics().widthPixels;
                measure(data, width, bounds);
                data.getMatrix().setTranslate((width - bounds.width()) / 2,
                        (getResources().getDisplayMetrics().heightPixels - bounds.height()) / 2);
                layers.addView(new TextStickerView(getActivity(), data));
            }
            if (manager != null) manager.close(getActivity());
        }
    }
}
