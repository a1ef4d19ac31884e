/*
 * Links the sticker gallery fragment to the container that holds placed stickers. show or restore
 * must run first, because every other method uses the activity and container they store. The
 * gallery is never held: it is looked up by tag each time, so the same code works after the
 * activity is recreated. A PlaceListener attached to the gallery turns chosen items into
 * StickerViews on the container, then hides the gallery. countStickers counts only StickerView
 * children, and that count feeds both the gallery's selected count and the placement offset.
 */
package com.bramerel.collage.musically.grid.stickerlibrary;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

/**
 * Opens the sticker gallery and puts the chosen stickers on the sticker container.
 */
public class StickerManager {
    /**
     * The tag is the only link between this manager and the gallery fragment, both on show and
     * after recreation.
     */
    static final String GALLERY_TAG = "sticker_gallery";
    FragmentActivity activity;
    FrameLayout stickerContainer;

    /**
     * Adds the gallery to the container, or shows the one already added, and tells it how many
     * stickers are already placed.
     */
    public void show(FragmentActivity activity, FrameLayout stickerContainer, int containerId) {
        this.activity = activity;
        this.stickerContainer = stickerContainer;
        // Because the add is committed asynchronously, findGallery still returns null until the
        // fragment manager runs the transaction.
        StickerGalleryFragment gallery = findGallery();
        if (gallery == null) {
            gallery = new StickerGalleryFragment();
            activity.getSupportFragmentManager().beginTransaction()
                    .add(containerId, gallery, GALLERY_TAG).commitAllowingStateLoss();
        } else {
            activity.getSupportFragmentManager().beginTransaction().show(gallery).commitAllowingStateLoss();
        }
        // The listener is set on every show, so it always places stickers into the container
        // passed most recently.
        gallery.setSelectionListener(new PlaceListener(gallery));
        gallery.setSelectedCount(countStickers());
    }

    /** Hides the gallery; false when it is not shown. */
    public boolean closeStickers() {
        // A null activity means show or restore has not run yet, and the method answers false
        // instead of failing.
        StickerGalleryFragment gallery = activity == null ? null : findGallery();
        // A hidden gallery is not visible, so only the first of several back presses returns true.
        if (gallery == null || !gallery.isVisible()) return false;
        activity.getSupportFragmentManager().beginTransaction().hide(gallery).commitAllowingStateLoss();
        return true;
    }

    /** After recreation, joins the gallery found by its tag to the new container. */
    public void restore(FragmentActivity activity, FrameLayout stickerContainer) {
        this.activity = activity;
        this.stickerContainer = stickerContainer;
        StickerGalleryFragment gallery = findGallery();
        // Attaches a listener to the gallery found after recreation, so its choices reach this
        // manager and the new container again.
        if (gallery != null) gallery.setSelectionListener(new PlaceListener(gallery));
    }

    private StickerGalleryFragment findGallery() {
        return (StickerGalleryFragment) activity.getSupportFragmentManager().findFragmentByTag(GALLERY_TAG);
    }

    int countStickers() {
        int count = 0;
        // Only StickerView children count; any other view in the container is ignored.
        for (int i = 0; i < stickerContainer.getChildCount(); i++) {
            if (stickerContainer.getChildAt(i) instanceof StickerView) count++;
        }
        return count;
    }

    class PlaceListener implements StickerGalleryFragment.SelectionListener {
        final StickerGalleryFragment gallery;

        PlaceListener(StickerGalleryFragment gallery) {
            this.gallery = gallery;
        }

        /** Each sticker is placed in the middle of the container, a little apart from the last. */
        @Override
        public void onStickersChosen(StickerItem[] stickers) {
            for (StickerItem item : stickers) {
                Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), item.resId);
                StickerView view = new StickerView(activity, bitmap);
                // countStickers grows after each addView, so stickers in one batch step 0, 20, 40,
                // 60 and 80 px apart, then repeat. For example, with 7 already placed, 7 % 5 = 2
                // gives a shift of 40.
                int shift = 20 * (countStickers() % 5);
                // The translate centres the bitmap in the container before the shift; posX and
                // posY stay 0. For example, a 1000x800 container and a 200x100 bitmap give a
                // translation of (400, 350) plus the shift.
                view.getStickerData().getMatrix().setTranslate(
                        (stickerContainer.getWidth() - bitmap.getWidth()) / 2f + shift,
                        (stickerContainer.getHeight() - bitmap.getHeight()) / 2f + shift);
                stickerContainer.addView(view);
            }
            activity.getSupportFragmentManager().beginTransaction().hide(gallery).commitAllowingStateLoss();
        }

        @Override
        public void onReset() {
            // Resyncs the gallery's selected count with the stickers actually on the container.
            gallery.setSelectedCount(countStickers());
        }
    }
}
