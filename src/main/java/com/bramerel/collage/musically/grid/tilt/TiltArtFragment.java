/*
 * Shows the tilt editor: a TiltView placed in a container sized to the display, three buttons that
 * switch the tilt mode between none, radial and linear, and OK and Cancel buttons. The host must
 * supply the bitmaps, and optionally a model and a callback, before the view is created, because
 * onCreateView reads them to build the TiltView. One shared listener dispatches on the clicked
 * view's id, updating both the view's controller and the button highlight. OK hands the
 * controller's current model to the callback, and Cancel only notifies it.
 */
package com.bramerel.collage.musically.grid.tilt;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.bramerel.editor.summer.frames.sunset.R;

public class TiltArtFragment extends Fragment {

    TiltView tiltView;
    TiltCallback callback;
    TiltModel model;
    public Bitmap sourceBitmap;
    public Bitmap maskBitmap;
    /**
     * Indexed by mode: none at 0, radial at 1 and linear at 2, matching what highlightMode looks
     * up through TiltMode.index().
     */
    Button[] modeButtons = new Button[3];

    View.OnClickListener clickListener = new TiltClickListener();

    /**
     * Only stores the references; call it before the fragment's view is created, since the
     * TiltView is built from these fields at that point.
     */
    public void setBitmaps(Bitmap bitmap, Bitmap maskBitmap) {
        this.sourceBitmap = bitmap;
        this.maskBitmap = maskBitmap;
    }

    public void setModel(TiltModel tiltModel) {
        this.model = tiltModel;
    }

    public void setCallback(TiltCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) layoutInflater
                .inflate(R.layout.fragment_tilt_art, container, false);

        // The display's width and height are passed to the TiltView as the space it may use.
        Display display = getActivity().getWindowManager().getDefaultDisplay();

        tiltView = new TiltView(getActivity(), sourceBitmap, maskBitmap, display.getWidth(), display.getHeight(), model);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;

        FrameLayout tiltContainer = (FrameLayout) rootView.findViewById(R.id.tilt_view_container);
        tiltContainer.addView(tiltView, layoutParams);

        Button noneButton = (Button) rootView.findViewById(R.id.tilt_button_none);
        noneButton.setOnClickListener(clickListener);

        Button radialButton = (Button) rootView.findViewById(R.id.tilt_button_radial);
        radialButton.setOnClickListener(clickListener);

        Button linearButton = (Button) rootView.findViewById(R.id.tilt_button_linear);
        linearButton.setOnClickListener(clickListener);

        // The array is filled before any highlightMode call, because that method styles every
        // entry.
        modeButtons[0] = noneButton;
        modeButtons[1] = radialButton;
        modeButtons[2] = linearButton;

        // Without a supplied model, the initial highlight follows the mode of the model held by
        // the view's controller, if it has one.
        if (model != null) {
            highlightMode(model.mode);
        } else {
            if (tiltView != null
                    && tiltView.controller != null
                    && tiltView.controller.model != null) {
                highlightMode(tiltView.controller.model.mode);
            }
        }

        rootView.findViewById(R.id.tilt_ok).setOnClickListener(clickListener);

        rootView.findViewById(R.id.tilt_cancel).setOnClickListener(clickListener);

        return rootView;
    }

    /**
     * Lets the host report a cancel the same way the Cancel button does; does nothing when no
     * callback is set.
     */
    public void notifyCancelled() {
        if (callback != null)
            callback.onCancel();
    }

    /**
     * Resets every mode button to its normal selector first, so only the chosen mode's button
     * keeps the pressed colour.
     */
    private void highlightMode(TiltModel.TiltMode mode) {
        for (Button button : modeButtons) {
            button.setBackgroundResource(R.drawable.selector_btn_tilt_mode);
        }
        modeButtons[mode.index()]
                .setBackgroundResource(R.color.lib_footer_button_color_pressed);
    }

    class TiltClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int itemId = view.getId();
            if (itemId == R.id.tilt_button_none) {
                tiltView.controller.setMode(TiltModel.TiltMode.NONE);
                highlightMode(TiltModel.TiltMode.NONE);
            } else if (itemId == R.id.tilt_button_radial) {
                tiltView.controller.setMode(TiltModel.TiltMode.RADIAL);
                highlightMode(TiltModel.TiltMode.RADIAL);
            } else if (itemId == R.id.tilt_button_linear) {
                tiltView.controller.setMode(TiltModel.TiltMode.LINEAR);
                highlightMode(TiltModel.TiltMode.LINEAR);
            } else if (itemId == R.id.tilt_ok) {
                if (callback != null)
                    callback.onApply(tiltView.controller.model);
            } else if (itemId == R.id.tilt_cancel) {
                if (callback != null)
                    callback.onCancel();
            }
        }
    }

    public interface TiltCallback {
        void onApply(TiltModel tiltModel);
        void onCancel();
    }
}
