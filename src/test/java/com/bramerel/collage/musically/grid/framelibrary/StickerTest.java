package com.bramerel.collage.musically.grid.framelibrary;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bramerel.collage.musically.grid.stickerlibrary.StickerGalleryFragment;
import com.bramerel.collage.musically.grid.stickerlibrary.StickerGridAdapter;
import com.bramerel.collage.musically.grid.stickerlibrary.StickerItem;
import com.bramerel.collage.musically.grid.stickerlibrary.StickerResources;
import com.bramerel.collage.musically.grid.stickerlibrary.StickerView;
import com.bramerel.editor.summer.frames.sunset.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Checks the sticker gallery: its groups, the grid cells, selection up to a limit of 12, and the
 * drawer menu. Ok places StickerViews in sticker_view_container, where they can be dragged, are
 * drawn into the saved file, and move along with the photo. openGallery refreshes the gallery
 * field each time; it opens the editor only if no activity exists yet, so a second call in the
 * same test keeps placed stickers. The helpers read views from gallery, so openGallery must come
 * first.
 */
public class StickerTest extends EditorTestBase {
    StickerGalleryFragment gallery;

    StickerGalleryFragment openGallery() throws Exception {
        // Reuses an existing activity so earlier picks and stickers survive.
        if (activity == null) openEditor();
        click(R.id.button_pip_sticker);
        // Null if the button did not add the fragment under this tag.
        gallery = (StickerGalleryFragment) activity.getSupportFragmentManager().findFragmentByTag("sticker_gallery");
        return gallery;
    }

    GridView grid() {
        return (GridView) gallery.getView().findViewById(R.id.gridView);
    }

    String header() {
        return ((TextView) gallery.getView().findViewById(R.id.textView_header)).getText().toString();
    }

    void tapSticker(int position) {
        // getChildAt counts visible children, so position equals child index only while the grid
        // is scrolled to the top.
        grid().performItemClick(grid().getChildAt(position), position, position);
        idle();
    }

    FrameLayout stickers() {
        return (FrameLayout) activity.findViewById(R.id.sticker_view_container);
    }

    @Test
    public void galleryListsGroupsAndShowsTappedGroupDecoded() throws Exception {
        openGallery();
        assertTrue(gallery.isVisible());
        assertEquals("0 of 12 selected", header());
        ListView drawer = (ListView) gallery.getView().findViewById(R.id.sticker_nav_drawer);
        assertEquals(12, drawer.getCount());
        // The test expects drawer row 3 to show group index 2 of StickerResources.ids.
        drawer.performItemClick(null, 3, 3);
        idle();
        assertEquals(StickerResources.ids[2][0], ((StickerItem) grid().getAdapter().getItem(0)).resId);
        idle();
        android.widget.ImageView cell = (android.widget.ImageView) grid().getChildAt(1).findViewById(R.id.imageView);
        Bitmap shown = ((BitmapDrawable) cell.getDrawable()).getBitmap();
        Bitmap sticker = BitmapFactory.decodeResource(activity.getResources(), StickerResources.ids[2][1]);
        // Cells show stickers at half size: source pixel (48, 48) must equal shown pixel (24, 24).
        assertEquals(sticker.getWidth() / 2, shown.getWidth());
        assertEquals(sticker.getPixel(48, 48), shown.getPixel(24, 24));

        StickerGridAdapter adapter = (StickerGridAdapter) grid().getAdapter();
        View recycled = grid().getChildAt(0);
        // Reuses child 0's view first for position 2, then for position 1 marked remote; the
        // remote cell must show empty_photo, not the bitmap left over from the earlier use.
        adapter.getView(2, recycled, grid());
        adapter.getSticker(1).isRemote = true;
        adapter.getView(1, recycled, grid());
        idle();
        Bitmap empty = BitmapFactory.decodeResource(activity.getResources(), R.drawable.empty_photo);
        Bitmap remote = ((BitmapDrawable) ((android.widget.ImageView) recycled.findViewById(R.id.imageView)).getDrawable()).getBitmap();
        assertTrue(empty.sameAs(remote));
    }

    @Test
    public void tapTogglesBadgeAndCountUntilLimit() throws Exception {
        openGallery();
        tapSticker(0);
        View badge = grid().getChildAt(0).findViewById(R.id.image_view_item_selected);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1 of 12 selected", header());
        tapSticker(0);
        assertEquals(View.INVISIBLE, badge.getVisibility());
        assertEquals("0 of 12 selected", header());

        // Starts at 11 without tapping; the 12th pick is allowed, and the 13th shows a dialog and
        // leaves the count at 12.
        gallery.setSelectedCount(11);
        tapSticker(1);
        assertEquals("12 of 12 selected", header());
        tapSticker(2);
        AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(limit.isShowing());
        assertEquals("12 of 12 selected", header());
    }

    @Test
    public void menuResetsPicksWithDrawerOpenElseOpensDrawer() throws Exception {
        openGallery();
        DrawerLayout drawer = (DrawerLayout) gallery.getView().findViewById(R.id.layout_gallery_fragment_drawer);
        tapSticker(0);
        drawer.openDrawer(Gravity.LEFT, false);
        // With the drawer open, the menu clears all picks.
        gallery.getView().findViewById(R.id.imb_fragment_sticker_menu).performClick();
        assertEquals("0 of 12 selected", header());
        tapSticker(1);
        assertEquals("1 of 12 selected", header());
        drawer.closeDrawer(Gravity.LEFT, false);
        gallery.getView().findViewById(R.id.imb_fragment_sticker_menu).performClick();
        // With the drawer closed, the menu opens it with animation; 40 frames of 16 ms, about 640
        // ms, let the animation finish.
        for (int frame = 0; frame < 40; frame++) {
            drawn(activity.getWindow().getDecorView());
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
        }
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
    }

    RectF placed(StickerView sticker) {
        // The sticker bitmap bounds mapped through its matrix into container coordinates.
        RectF r = new RectF(0, 0, sticker.stickerBitmap.getWidth(), sticker.stickerBitmap.getHeight());
        sticker.getStickerData().getMatrix().mapRect(r);
        return r;
    }

    @Test
    public void okPlacesStickersThatDragSaveAndFollowThePhoto() throws Exception {
        openGallery();
        ((ListView) gallery.getView().findViewById(R.id.sticker_nav_drawer)).performItemClick(null, 5, 5);
        idle();
        tapSticker(0);
        tapSticker(2);
        gallery.getView().findViewById(R.id.sticker_gallery_ok).performClick();
        idle();
        assertTrue(gallery.isHidden());
        // Two picks give two StickerViews; child 1 is the later one.
        assertEquals(2, stickers().getChildCount());
        StickerView sticker = (StickerView) stickers().getChildAt(1);
        openGallery();
        assertEquals("2 of 12 selected", header());
        // Back hides the gallery and keeps the count, with no dialog shown.
        activity.onBackPressed();
        idle();
        assertTrue(gallery.isHidden());
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        RectF at = placed(sticker);
        // Moves the sticker centre by (+40, -60); both edges must follow within 0.5 pixel.
        drag(stickers(), at.centerX(), at.centerY(), at.centerX() + 40, at.centerY() - 60);
        RectF moved = placed(sticker);
        assertEquals(at.left + 40, moved.left, 0.5f);
        assertEquals(at.top - 60, moved.top, 0.5f);
        assertNotNull(sticker.getStickerData().getTransform());
        // Only the dragged sticker gets a transform; the untouched one stays null.
        assertNull(((StickerView) stickers().getChildAt(0)).getStickerData().getTransform());

        click(R.id.button_save_pip_image);
        Bitmap saved = BitmapFactory.decodeFile(shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("imagePath"));
        RectF overlay = new RectF(0, 0, activity.overlayBitmap.getWidth(), activity.overlayBitmap.getHeight());
        activity.overlayMatrix.mapRect(overlay);
        // Converts the sticker centre from view coordinates into saved pixels; e.g. 50 pixels into
        // a 500-pixel-wide overlay on a 1000-pixel-wide file gives column 100.
        int pixel = saved.getPixel((int) ((moved.centerX() - overlay.left) / overlay.width() * saved.getWidth()),
                (int) ((moved.centerY() - overlay.top) / overlay.height() * saved.getHeight()));
        assertEquals(0x4c, Color.red(pixel), 25);
        assertEquals(0xaf, Color.green(pixel), 25);

        RectF window = activity.collageView.touchBounds;
        // Dragging the collage inside touchBounds by (+20, +10) must move the sticker by the same
        // amount.
        drag(activity.collageView, window.left + 5, window.top + 5, window.left + 25, window.top + 15);
        assertEquals(moved.left + 20, placed(sticker).left, 0.5f);
        assertEquals(moved.top + 10, placed(sticker).top, 0.5f);
    }

    @Test
    public void galleryRejoinsRecreatedActivity() throws Exception {
        openGallery();
        // Recreation destroys the old instance, so activity and gallery must be fetched again.
        controller.recreate();
        activity = controller.get();
        idle();
        gallery = (StickerGalleryFragment) activity.getSupportFragmentManager().findFragmentByTag("sticker_gallery");
        tapSticker(0);
        gallery.getView().findViewById(R.id.sticker_gallery_ok).performClick();
        idle();
        // After ok, the recreated activity holds one sticker.
        assertEquals(1, stickers().getChildCount());
        assertFalse(gallery.isVisible());
    }
}
