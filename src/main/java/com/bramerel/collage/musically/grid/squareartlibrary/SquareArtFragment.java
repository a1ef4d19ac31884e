/*
 * Runs the effects screen. load stores a photo and a copy of the caller's state, and onCreateView
 * builds one numbered button per preset in filterHelper. render copies the photo, applies the
 * chosen preset, then composes a tilt-shift from that filtered bitmap and a blurred copy, and
 * shows the result. openTilt adds a TiltArtFragment as a child; only its apply callback writes the
 * new TiltModel back into state. The listener receives the rendered bitmap and a separate copy of
 * state, so the host never shares the object this screen keeps editing.
 */
package com.bramerel.collage.musically.grid.squareartlibrary;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bramerel.collage.musically.grid.lightfilter.LightFilterHelper;
import com.bramerel.collage.musically.grid.tilt.TiltArtFragment;
import com.bramerel.collage.musically.grid.tilt.TiltModel;
import com.bramerel.collage.musically.grid.tilt.TiltView;
import com.bramerel.editor.summer.frames.sunset.R;

import effect.blur.image.core.BlurParams;
import effect.blur.image.core.BlurProcessor;

/**
 * The effects screen: a preview of the photo, one button per light-filter preset, tilt-shift,
 * and apply and cancel. The preset comes first, then the tilt-shift over it.
 */
public class SquareArtFragment extends Fragment {

    /**
     * onApplied gets the last rendered bitmap together with a copy of state made at the moment of
     * applying.
     */
    public interface SquareArtListener {
        void onCancelled();

        void onApplied(Bitmap bitmap, SquareArtState state);
    }

    /**
     * Tag under which the tilt child is added, so handleBackPressed can find it again.
     */
    static final String TILT_TAG = "tilt_fragment";
    SquareArtListener listener;
    SquareArtState state = new SquareArtState();
    LightFilterHelper filterHelper;
    Bitmap source;
    Bitmap result;
    ImageView preview;

    public void setListener(SquareArtListener listener) {
        this.listener = listener;
    }

    /** Shows bitmap with the preset and tilt-shift of state. */
    public void load(Bitmap bitmap, SquareArtState state) {
        source = bitmap;
        // The state is copied so that button taps and tilt edits here never change the caller's
        // object.
        this.state = new SquareArtState(state);
        // Before onCreateView, preview is null and nothing renders; onCreateView renders instead
        // once the view exists.
        if (preview != null) render();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_square_art, container, false);
        preview = (ImageView) view.findViewById(R.id.square_art_preview);
        filterHelper = new LightFilterHelper(getActivity());
        LinearLayout presets = (LinearLayout) view.findViewById(R.id.square_art_presets);
        for (int i = 0; i < filterHelper.filters.size(); i++) {
            // The loop variable is copied into a final local so each anonymous listener keeps its
            // own preset index.
            final int index = i;
            Button button = (Button) inflater.inflate(R.layout.item_square_art_preset, presets, false);
            // Labels run from 1 while indexes run from 0; button "3" selects filters.get(2).
            button.setText(String.valueOf(i + 1));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    state.filterIndex = index;
                    render();
                }
            });
            presets.addView(button);
        }
        // Covers load having been called before the view was created.
        if (source != null) render();
        return view;
    }

    /** The loaded photo with the chosen preset, in a new bitmap. */
    Bitmap filtered() {
        // A mutable ARGB_8888 copy is filtered, so source always stays unfiltered and each render
        // starts again from the original photo.
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        // An index of -1 means no preset, and the copy is returned as it is.
        if (state.filterIndex >= 0) filterHelper.applyFilterAt(bitmap, state.filterIndex);
        return bitmap;
    }

    Bitmap blurred(Bitmap bitmap) {
        BlurParams params = new BlurParams();
        params.width = bitmap.getWidth();
        params.height = bitmap.getHeight();
        // The radius is one sixtieth of the longer side, but never below 2. For example, 1200x900
        // gives 20, and 90x60 gives 1, raised to 2.
        params.radius = Math.max(2, Math.max(params.width, params.height) / 60);
        return BlurProcessor.blur(getActivity(), bitmap, params);
    }

    void render() {
        result = filtered();
        // The tilt-shift is composed over the filtered bitmap and its blur, so the preset shows in
        // both the sharp and blurred areas.
        if (state.tiltModel != null) result = TiltView.render(result, blurred(result), state.tiltModel);
        preview.setImageBitmap(result);
    }

    public void myClickHandler(View v) {
        int id = v.getId();
        if (id == R.id.square_art_apply) {
            if (listener != null) listener.onApplied(result, new SquareArtState(state));
        } else if (id == R.id.square_art_cancel) {
            if (listener != null) listener.onCancelled();
        } else if (id == R.id.square_art_tilt) {
            openTilt();
        }
    }

    void openTilt() {
        // The filtered and blurred bitmaps are made once, when the screen opens. The tilt screen
        // and onApply reuse them, so moving the focus never refilters the photo.
        final Bitmap picture = filtered();
        final Bitmap blurredPicture = blurred(picture);
        final TiltArtFragment tilt = new TiltArtFragment();
        tilt.setBitmaps(picture, blurredPicture);
        // The tilt screen gets a copy; a cancel therefore leaves state.tiltModel exactly as it
        // was, and only onApply stores a model.
        tilt.setModel(state.tiltModel == null ? null : new TiltModel(state.tiltModel));
        tilt.setCallback(new TiltArtFragment.TiltCallback() {
            @Override
            public void onApply(TiltModel tiltModel) {
                state.tiltModel = tiltModel;
                result = TiltView.render(picture, blurredPicture, tiltModel);
                preview.setImageBitmap(result);
                closeTilt(tilt);
            }

            @Override
            public void onCancel() {
                closeTilt(tilt);
            }
        });
        // commitAllowingStateLoss lets the transaction run even after state was saved; the change
        // is then not kept across recreation.
        getChildFragmentManager().beginTransaction().add(R.id.square_art_tilt_container, tilt, TILT_TAG)
                .commitAllowingStateLoss();
    }

    void closeTilt(TiltArtFragment tilt) {
        getChildFragmentManager().beginTransaction().remove(tilt).commitAllowingStateLoss();
    }

    /** Back closes an open tilt-shift screen as its cancel does; false when none is open. */
    public boolean handleBackPressed() {
        TiltArtFragment tilt = (TiltArtFragment) getChildFragmentManager().findFragmentByTag(TILT_TAG);
        // A tilt fragment already being removed by apply or cancel counts as closed, so back falls
        // through to the caller.
        if (tilt == null || tilt.isRemoving()) return false;
        tilt.notifyCancelled();
        return true;
    }
}
