/*
 * Hosts a photo-in-frame editor: the picked photo is laid out inside a chosen frame, clipped to
 * the frame's rectangle, topped with a decorative overlay, and optionally backed by a blurred
 * square background picture, with stickers and text layered above. onCreate loads the photo,
 * decodes the first frame through selectFrame, then builds the inner FrameView, whose layoutImage
 * derives every drawing matrix from the bitmaps and screen size held in the activity's fields.
 * Footer buttons, seek bars and dialogs route through myClickHandler, switchPanel and the
 * listeners to change those shared bitmaps, paints and matrices, after which the view is re-laid
 * out or invalidated. Saving runs the same drawContent pass plus every sticker and text child into
 * an off-screen bitmap in SaveTask, writes it under external storage, and hands the path to the
 * media scanner and the save or share screens.
 */
package com.bramerel.collage.musically.grid.framelibrary;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.bramerel.collage.musically.grid.canvas.DecorateData;
import com.bramerel.collage.musically.grid.canvas.DecorateView;
import com.bramerel.collage.musically.grid.canvas.TextData;
import com.bramerel.collage.musically.grid.canvas.TextLayerManager;
import com.bramerel.collage.musically.grid.canvas.TextStickerView;
import com.bramerel.collage.musically.grid.canvas.TransformMatrix;
import com.bramerel.collage.musically.grid.collage.SaveActivity;
import com.bramerel.collage.musically.grid.collage.ScreenUtils;
import com.bramerel.collage.musically.grid.collage.TouchMatrix;
import com.bramerel.collage.musically.grid.crop.CropFragment;
import com.bramerel.collage.musically.grid.data.FrameCatalog;
import com.bramerel.collage.musically.grid.image.BitmapLoader;
import com.bramerel.collage.musically.grid.image.ImagePicker;
import com.bramerel.collage.musically.grid.squareartlibrary.SquareArtFragment;
import com.bramerel.collage.musically.grid.squareartlibrary.SquareArtState;
import com.bramerel.collage.musically.grid.stickerlibrary.StickerData;
import com.bramerel.collage.musically.grid.stickerlibrary.StickerManager;
import com.bramerel.collage.musically.grid.stickerlibrary.StickerView;
import com.bramerel.collage.musically.grid.util.AdUtils;
import com.bramerel.collage.musically.grid.util.BaseAsyncTask;
import com.bramerel.editor.summer.frames.sunset.R;

import effect.blur.image.core.BlurParams;
import effect.blur.image.core.BlurProcessor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
public class FrameActivity extends FragmentActivity {
    protected static final String TAG = FrameActivity.class.getSimpleName();
    /**
     * Icons for the four footer buttons in their unselected state, in the same order as
     * footerButtons, so selectButton can index both arrays with the button's slot.
     */
    private static final int[] PINK_ICONS = new int[]{
            R.drawable.ic_frame_pic_pink,
            R.drawable.square_tools_pink,
            R.drawable.collage_border_pink,
            R.drawable.collage_blur_pink
    };
    /**
     * Selected-state icons, indexed exactly like PINK_ICONS.
     */
    private static final int[] WHITE_ICONS = new int[]{
            R.drawable.ic_frame_pic_white,
            R.drawable.square_tools,
            R.drawable.collage_border,
            R.drawable.collage_blur
    };
    FragmentActivity activity = this;
    Context context = this;
    AdView adView;
    /**
     * Vertical space in pixels set in onCreate from 92 and 140 density-independent pixels;
     * topOffset shifts the unframed photo down and bottomOffset is taken off the view height.
     */
    float topOffset;
    float bottomOffset;
    FrameLayout stickerContainer;
    FrameView collageView;
    /**
     * Background layer. It starts as the same object as originalBitmap, and drawContent draws it
     * only once a background pick has replaced it with a separate, blurred square bitmap.
     */
    Bitmap sourceBitmap;
    /**
     * Mask for the chosen frame: decodeFrameBitmap turns the frame resource into an opaque black
     * bitmap of the same size, which clips the photo through the SRC_IN paint.
     */
    Bitmap frameBitmap;
    /**
     * Decorative overlay drawn above the clipped photo; its size drives the on-screen scale in
     * layoutImage and the output size in saveImage.
     */
    Bitmap overlayBitmap;
    /**
     * The user's photo at load size; crops and foreground picks replace it.
     */
    Bitmap originalBitmap;
    /**
     * Derived version of the photo, either the blur result or the square-art result, which
     * drawContent prefers over originalBitmap while imageMode is 0 or 2.
     */
    Bitmap croppedBitmap;
    Bitmap blurredBitmap;
    /**
     * Maps photo pixels to view pixels; rebuilt in layoutImage and then changed by panning,
     * pinching, rotation and flips.
     */
    Matrix baseMatrix;
    /**
     * Maps the background bitmap to view pixels so its width matches previewWidth, anchored at the
     * overlay's top-left corner.
     */
    Matrix thumbMatrix;
    Matrix overlayMatrix;
    /**
     * Maps frame-mask pixels to view pixels using the overlay scale plus the catalog offset of the
     * chosen frame.
     */
    Matrix frameMatrix;
    RelativeLayout mainLayout;

    // Bitmap Load Size
    int maxSize = 600;

    // Frame Index
    int frameIndex = 1;

    /**
     * Frames shown in the picker, filled from FrameCatalog in onCreate; layoutImage reads the
     * entry at frameIndex even when frameIndex is 0, so the list must hold at least one item.
     */
    ArrayList<FrameItem> frames;
    private RecyclerView frameList;
    private FrameAdapter frameAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private float adHeight;
    ImagePicker imagePicker;
    /**
     * Request codes for startActivityForResult: the save screen, a background pick and a
     * foreground pick; onActivityResult tells results apart by them.
     */
    private final int requestSave = 357;
    /**
     * Action codes passed to SaveTask as its first parameter and compared in onPostExecute to
     * choose between save-and-finish, share, and opening the save screen.
     */
    int saveAction = 4;
    int shareAction = 5;
    int saveOnlyAction = 3;
    private final int requestPickBackground = 221;
    private final int requestPickForeground = 443;
    /**
     * Which pick is in flight, -1 for none; onActivityResult sets it before handing the result to
     * imagePicker so ImageLoadCallback knows which layer to replace.
     */
    private int pendingRequest = -1;
    private ViewFlipper viewFlipper;
    private Animation slideInLeft;
    private Animation slideOutLeft;
    private Animation slideInRight;
    private Animation slideOutRight;
    Button[] footerButtons;
    /**
     * With 0 or 2, croppedBitmap, when present and not recycled, is drawn and handed to the crop
     * tool in place of originalBitmap.
     */
    int imageMode = 2;
    ImagePicker.PickCallback pickCallback = new ImageLoadCallback();

    final int defaultMode = 1;
    /**
     * Screen size in pixels, read once in onCreate; every layout and output size is derived from
     * it.
     */
    int canvasWidth;
    int canvasHeight;

    private TextView blurText;
    /**
     * Footer slot currently highlighted, -1 for none.
     */
    private int selectedButton = -1;

    /**
     * Footer height measured after the first layout pass; it stays 0 until then, and layoutImage
     * uses the header_height dimension in its place.
     */
    private int measuredFooterHeight;
    int stickerContainerId = R.id.sticker_grid_fragment_container;
    int textContainerId = R.id.pip_text_view_fragment_container;
    TextLayerManager textManager;
    StickerManager stickerManager;

    SquareArtFragment squareArtFragment;
    SquareArtState squareArtState;

    private CropFragment cropFragment;

    /**
     * Scratch matrices reused by buildTransform; callers receive transformMatrix itself, so its
     * contents change on the next call.
     */
    Matrix transformMatrix = new Matrix();
    Matrix tempMatrix = new Matrix();

    AlertDialog saveDialog;
    private InterstitialAd interstitialAd;

    /**
     * Listener given to the crop fragment; both outcomes remove the fragment, and apply first
     * crops the photo in the view.
     */
    CropFragment.CropListener cropCallback =
            new CropFragment.CropListener() {
                @Override
                public void onCropCancelled() {
                    getSupportFragmentManager().beginTransaction().remove(cropFragment).commit();
                }

                @Override
                public void onCropApplied(int left, int top, int right, int bottom) {
                    collageView.cropImage(left, top, right, bottom);
                    // Clears the fragment's bitmap; cropImage has already recycled the bitmap it
                    // replaced unless the crop returned the same object.
                    cropFragment.setBitmap(null);
                    getSupportFragmentManager().beginTransaction().remove(cropFragment).commit();
                }
            };

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        // Changes apply only when the thumb is released, so each drag costs at most one blur run
        // or one redraw.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int id = seekBar.getId();
            int progress = seekBar.getProgress();
            // The background bar sets the alpha of the frame-mask paint and the foreground bar
            // that of the overlay paint; paint alpha runs 0 to 255, and any value below 255 makes
            // saveImage write a PNG.
            if (id == R.id.skb_pip_background) {
                collageView.framePaint.setAlpha(progress);
                collageView.postInvalidate();
            } else if (id == R.id.skb_pip_foreground) {
                collageView.bitmapPaint.setAlpha(progress);
                collageView.postInvalidate();
            } else if (id == R.id.pip_blur_seek_bar) {
                // blur radius is limited to the range 0..25
                float radius = progress / 4f;
                if (radius > 25f) radius = 25f;
                if (radius < 0f) radius = 0f;
                // A progress of 60 gives 60 / 4 = 15; the label shows the integer part and the
                // view blurs at that radius.
                blurText.setText("" + (int) radius);
                collageView.setBlurRadius((int) radius);
            }
        }
    };

    boolean active = true;

    /**
     * Copies a width-by-height window of source starting at (xOffset, yOffset) into a new ARGB
     * bitmap by drawing the source shifted up and left; parts of the window outside the source
     * stay transparent. The boolean only turns on bitmap filtering for the paint; the source is
     * neither recycled nor changed.
     */
    public static Bitmap cropBitmapRegion(Bitmap source, int xOffset, int yOffset,
            int width, int height, boolean recycle) {

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(result);
        final Paint paint = new Paint();
        paint.setFilterBitmap(recycle);
        canvas.drawBitmap(source, -xOffset, -yOffset, paint);
        return result;
    }

    /**
     * Loads a background pick at half of maxSize, centre-crops it to a square, then replaces
     * sourceBitmap with a blurred copy whose radius grows with the image width. The previous
     * background is recycled first unless it is still the photo itself. A failed load returns
     * before any cropping or blurring.
     */
    private void loadSquareImage(String path, int maxSize) {
        if (sourceBitmap != null && sourceBitmap != originalBitmap) sourceBitmap.recycle();
        Bitmap raw = BitmapLoader.load(path, maxSize / 2);
        if (raw != null) {
            sourceBitmap = raw;
        } else {
            return;
        }

        Bitmap cropped = null;
        // A landscape image keeps its full height, centred horizontally: an 800×600 image starts
        // at x = 400 − 300 = 100 and becomes 600×600. Portrait images are cropped the same way
        // vertically, and square images skip cropping because cropped stays null.
        if (sourceBitmap.getWidth() > sourceBitmap.getHeight()) {
            cropped = cropBitmapRegion(
                    sourceBitmap,
                    sourceBitmap.getWidth() / 2 - sourceBitmap.getHeight() / 2,
                    0,
                    sourceBitmap.getHeight(),
                    sourceBitmap.getHeight(), false);
        } else if (sourceBitmap.getWidth() < sourceBitmap.getHeight()) {
            cropped = cropBitmapRegion(
                    sourceBitmap, 0,
                    sourceBitmap.getHeight() / 2 - sourceBitmap.getWidth() / 2,
                    sourceBitmap.getWidth(),
                    sourceBitmap.getWidth(), false);
        }

        // The uncropped copy is recycled once the square replaces it.
        if (cropped != null && sourceBitmap != cropped) {
            if (sourceBitmap != null) sourceBitmap.recycle();
            sourceBitmap = cropped;
        }

        if (blurredBitmap != null) blurredBitmap.recycle();
        blurredBitmap = null;
        // ratio is (width / 400)², so the radius works out to round(9 × width / 400): a 300-pixel
        // square gives 9 × 0.75 = 6.75, rounded to 7, and anything narrower than about 67 pixels
        // is raised to the minimum of 2.
        float ratio = sourceBitmap.getWidth() * sourceBitmap.getWidth() / (400f * 400f);
        int default_ratio = 9;
        int new_radius = Math.round(default_ratio * ((float) Math.sqrt(ratio)));
        if (new_radius < 2) new_radius = 2;
        if (context != null) {
            BlurParams params = new BlurParams();
            params.width = sourceBitmap.getWidth();
            params.height = sourceBitmap.getHeight();
            params.radius = new_radius;
            sourceBitmap = BlurProcessor.blur(context, sourceBitmap, params);
        }
    }

    // Returns a black bitmap of the same size and recycles the source.
    private Bitmap toBlackBitmap(Bitmap source) {
        // The result is opaque black over its whole area, so as a mask it keeps only the source's
        // width and height, not its shape.
        Bitmap result = Bitmap.createBitmap(source.getWidth(),
                source.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.BLACK);
        source.recycle();
        return result;
    }

    /**
     * Highlights footer slot which and restores the previously highlighted slot to its pink,
     * unselected look; -1 clears the highlight. The four buttons are looked up on first use, in
     * the same order as PINK_ICONS and WHITE_ICONS.
     */
    private void selectButton(int which) {
        if (footerButtons == null) {
            footerButtons = new Button[4];
            footerButtons[0] = (Button) findViewById(R.id.button_pip);
            footerButtons[1] = (Button) findViewById(R.id.button_pip_layout);
            footerButtons[2] = (Button) findViewById(R.id.button_pip_blender);
            footerButtons[3] = (Button) findViewById(R.id.button_pip_blur);
        }
        // Skipping this while selectedButton is -1 keeps the first call from indexing the arrays
        // with -1.
        if (selectedButton >= 0) {
            Button selected = footerButtons[selectedButton];
            selected.setBackgroundResource(R.drawable.collage_footer_button);
            Drawable d = ContextCompat.getDrawable(
                    this, PINK_ICONS[selectedButton]);
            selected.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
            selected.setTextColor(ContextCompat.getColor(this, R.color.black_30));
        }
        if (which >= 0) {
            footerButtons[which].setBackgroundResource(R.color.red_main);
            Drawable d = ContextCompat.getDrawable(
                    this, WHITE_ICONS[which]);
            footerButtons[which].setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
            footerButtons[which].setTextColor(ContextCompat.getColor(this, R.color.white));
        }
        selectedButton = which;
    }

    /**
     * Makes frame which current and rebuilds the layout. Negative values become 0, meaning no
     * frame: the old mask and overlay stay loaded, and layoutImage still needs them. Other values
     * are clamped to the last catalog entry, so 12 in a 10-item list becomes 9.
     */
    private void selectFrame(int which) {
        if (which < 0) {
            which = 0;
        }
        if (which == 0) {
            frameIndex = which;
            if (collageView != null) {
                collageView.layoutImage();
                collageView.invalidate();
            }
        } else {
            frameIndex = which > frames.size() - 1 ? frames.size() - 1 : which;
            // Each decode replaces the previous bitmap, which is recycled first.
            if (overlayBitmap != null) overlayBitmap.recycle();
            overlayBitmap = BitmapFactory.decodeResource(getResources(),
                    frames.get(frameIndex).overlayResId);
            if (frameBitmap != null) frameBitmap.recycle();
            frameBitmap = decodeFrameBitmap(frames.get(frameIndex).frameResId);
            if (collageView != null) {
                collageView.layoutImage();
                collageView.invalidate();
            }
            ScreenUtils.refresh(context);
        }
    }

    private void loadFrames() {
        for (FrameItem item : FrameCatalog.frames) {
            frames.add(item);
        }
    }

    /**
     * Exit dialog: the positive button saves and, through SaveTask, finishes; the negative button
     * only closes the dialog; the neutral button finishes without saving.
     */
    private void showSaveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setMessage(this.getString(R.string.save_image_lib_save_image_message))
                .setCancelable(true)
                .setPositiveButton(this.getString(R.string.positive_dialog_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new SaveTask().execute(saveAction);
                            }
                        })
                .setNegativeButton(this.getString(R.string.negative_dialog_button),
                        new NoOpClickListener())
                .setNeutralButton(this.getString(R.string.save_image_lib_save_no),
                        new FinishClickListener());

        this.saveDialog = builder.create();
        this.saveDialog.show();
    }

    public void setSourceBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
    }

    /**
     * Re-bases each sticker or text child that has a stored transform: the child is first reset to
     * that transform, then given its data matrix followed by transformMatrix, which layoutImage
     * and updateBounds fill through buildTransform just before calling here. Every child is cast
     * to DecorateView, so the container must hold only those.
     */
    void applyMatrixToStickers(Matrix transform) {
        if (transform == null) return;
        int count;
        if (stickerContainer != null && (count = stickerContainer.getChildCount()) > 0) {
            for (int i = 0; i < count; i++) {
                DecorateView child = (DecorateView) stickerContainer.getChildAt(i);
                DecorateData data = child.getData();
                TransformMatrix oldMatrix = data.getTransform();
                if (oldMatrix != null) {
                    child.setMatrix(oldMatrix);
                    TransformMatrix m = new TransformMatrix(data.getMatrix());
                    m.postConcat(transformMatrix);
                    child.setMatrix(m);
                    child.postInvalidate();
                }
            }
        }
    }

    /**
     * Opens the save screen for a saved file with its folder, share text and ad flags; returning
     * from it triggers the interstitial in onActivityResult. A null path opens nothing.
     */
    void openSaveActivity(String filePath) {
        Intent intent = new Intent(this.context, SaveActivity.class);
        if (filePath != null) {
            intent.putExtra("imagePath", filePath);
            intent.putExtra("folder", this.getString(R.string.directory));
            intent.putExtra("twitter_message", this.getString(R.string.hashtag_twitter) + " ");
            intent.putExtra("should_show_ads", !AdUtils.isPremium(this.context));
            intent.putExtra("show_inter_ad", true);
            this.startActivityForResult(intent, requestSave);
        }
    }

    /**
     * Shows or hides the square-art fragment only when its state differs; commitAllowingStateLoss
     * lets this run even after state has been saved. The container is raised on every call so the
     * fragment draws above the editor.
     */
    void setSquareArtVisible(boolean visible) {
        if (visible && squareArtFragment.isHidden()) {
            getSupportFragmentManager().beginTransaction()
                    .show(squareArtFragment)
                    .commitAllowingStateLoss();
        }
        if (!visible && squareArtFragment.isVisible()) {
            getSupportFragmentManager().beginTransaction()
                    .hide(squareArtFragment)
                    .commitAllowingStateLoss();
        }
        findViewById(R.id.pip_effect_fragment_container).bringToFront();
    }

    /**
     * Flips the tool panel to child index, 0 to 4, and highlights the matching footer button, with
     * 4 meaning no panel and no highlight. The highlight is set even when that panel is already
     * shown; the early returns then skip the animation. Panel 0 always slides in from the left and
     * 4 from the right, 1 from the right only when leaving 0, and 2 and 3 from the left only when
     * leaving 4. Other indexes do nothing.
     */
    void switchPanel(int index) {
        if (viewFlipper != null) {
            int current = viewFlipper.getDisplayedChild();
            if (index == 0) {
                selectButton(0);
                if (current == 0) {
                    return;
                }
                viewFlipper.setInAnimation(slideInLeft);
                viewFlipper.setOutAnimation(slideOutRight);
                viewFlipper.setDisplayedChild(0);
            }
            if (index == 1) {
                selectButton(1);
                if (current == 1) {
                    return;
                }
                if (current == 0) {
                    viewFlipper.setInAnimation(slideInRight);
                    viewFlipper.setOutAnimation(slideOutLeft);
                } else {
                    viewFlipper.setInAnimation(slideInLeft);
                    viewFlipper.setOutAnimation(slideOutRight);
                }
                viewFlipper.setDisplayedChild(1);
            }
            if (index == 2) {
                selectButton(2);
                if (current == 2) {
                    return;
                }
                if (current == 4) {
                    viewFlipper.setInAnimation(slideInLeft);
                    viewFlipper.setOutAnimation(slideOutRight);
                } else {
                    viewFlipper.setInAnimation(slideInRight);
                    viewFlipper.setOutAnimation(slideOutLeft);
                }
                viewFlipper.setDisplayedChild(2);
            }
            if (index == 3) {
                selectButton(3);
                if (current == 3) {
                    return;
                }
                if (current == 4) {
                    viewFlipper.setInAnimation(slideInLeft);
                    viewFlipper.setOutAnimation(slideOutRight);
                } else {
                    viewFlipper.setInAnimation(slideInRight);
                    viewFlipper.setOutAnimation(slideOutLeft);
                }
                viewFlipper.setDisplayedChild(3);
            }
            if (index == 4) {
                selectButton(-1);
                if (current == 4) {
                    return;
                }
                viewFlipper.setInAnimation(slideInRight);
                viewFlipper.setOutAnimation(slideOutLeft);
                viewFlipper.setDisplayedChild(4);
            }
        }
    }

    /**
     * Decodes a frame resource and converts it to the black mask used by drawContent; the decoded
     * resource is recycled inside toBlackBitmap.
     */
    Bitmap decodeFrameBitmap(int resId) {
        return toBlackBitmap(BitmapFactory.decodeResource(getResources(), resId));
    }

    /**
     * Creates or reattaches the square-art fragment once. A fragment already registered under the
     * FULL_FRAGMENT tag is reused and reloaded with the current photo and state; otherwise a new
     * one is added. Either way it ends up hidden, with a listener that hides it on cancel and on
     * apply keeps its bitmap as croppedBitmap.
     */
    void initSquareArtFragment() {
        if (squareArtFragment == null) {
            squareArtFragment = (SquareArtFragment)
                    getSupportFragmentManager().findFragmentByTag("FULL_FRAGMENT");
            if (squareArtFragment == null) {
                squareArtFragment = new SquareArtFragment();
                squareArtFragment.setArguments(getIntent().getExtras());
                try {
                    // Exceptions from these commits are discarded, so a failed add or hide leaves
                    // the fragment as it was.
                    getSupportFragmentManager().beginTransaction().add(R.id.pip_effect_fragment_container, squareArtFragment, "FULL_FRAGMENT").commitAllowingStateLoss();
                } catch (Exception e) {
                    // ignore
                }
            } else {
                squareArtFragment.load(originalBitmap, squareArtState);
            }
            try {
                getSupportFragmentManager().beginTransaction().hide(squareArtFragment).commitAllowingStateLoss();
            } catch (Exception e) {
                // ignore
            }
            squareArtFragment.setListener(new SquareArtFragment.SquareArtListener() {
                @Override
                public void onCancelled() {
                    setSquareArtVisible(false);
                    collageView.postInvalidate();
                }

                @Override
                public void onApplied(Bitmap bitmap, SquareArtState state) {
                    // The result becomes croppedBitmap, which drawContent and the crop tool prefer
                    // over the photo while imageMode is 0 or 2; the state copy lets the next
                    // showSquareArt reload the same settings.
                    croppedBitmap = bitmap;
                    collageView.applySquareArtState(state);
                    collageView.postInvalidate();
                    getSupportFragmentManager().beginTransaction().hide(squareArtFragment).commitAllowingStateLoss();
                    collageView.postInvalidate();
                }
            });
            findViewById(R.id.pip_effect_fragment_container).bringToFront();
        }
    }

    /**
     * Opens the crop tool over the editor. A fragment found under the crop_fragment tag is only
     * given the listener and bitmap again; otherwise a new one is created and added. The bitmap is
     * croppedBitmap when it is usable and imageMode is 0 or 2, else the photo, matching what
     * drawContent shows.
     */
    void showCropFragment() {
        FrameLayout cropContainer = (FrameLayout) findViewById(R.id.crop_fragment_container);
        cropContainer.bringToFront();
        cropFragment = (CropFragment) getSupportFragmentManager().findFragmentByTag("crop_fragment");
        if (cropFragment == null) {
            cropFragment = new CropFragment();
            cropFragment.setCropListener(cropCallback);
            if (croppedBitmap != null && !croppedBitmap.isRecycled() && (imageMode == 0 || imageMode == 2)) {
                cropFragment.setBitmap(croppedBitmap);
            } else {
                cropFragment.setBitmap(originalBitmap);
            }
            cropFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.crop_fragment_container, cropFragment, "crop_fragment").commitAllowingStateLoss();
            return;
        }
        cropFragment.setCropListener(cropCallback);
        if (croppedBitmap != null && !croppedBitmap.isRecycled() && (imageMode == 0 || imageMode == 2)) {
            cropFragment.setBitmap(croppedBitmap);
        } else {
            cropFragment.setBitmap(originalBitmap);
        }
    }

    /**
     * Called before each pick and, if still missing, when a result arrives; the picker reports
     * back through pickCallback.
     */
    void initImagePicker() {
        imagePicker = new ImagePicker(this);
        imagePicker.setCallback(pickCallback);
    }

    /**
     * Loads the current photo and stored square-art state into the fragment before showing it;
     * initSquareArtFragment must have run first.
     */
    public void showSquareArt() {
        squareArtFragment.load(originalBitmap, squareArtState);
        setSquareArtVisible(true);
    }

    /**
     * Copies baseMatrix into transformMatrix; tempMatrix is reset to identity, so the
     * post-concatenation leaves the copy unchanged. The shared field is returned, not a new
     * matrix.
     */
    Matrix buildTransform() {
        transformMatrix.reset();
        tempMatrix.reset();
        transformMatrix.set(baseMatrix);
        transformMatrix.postConcat(tempMatrix);
        return transformMatrix;
    }

    /**
     * Click entry point for the editor's buttons, dispatched on view id. The sticker, text and
     * adjust tools first switch to panel 4 so no footer panel stays open beneath them. Transform
     * codes follow FrameView.applyTransform: 3 rotate left, 2 rotate right, 4 and 5 flips, 0
     * reset. Ids not listed here go to the square-art fragment, but only while it is visible.
     */
    public void myClickHandler(View v) {
        int i = v.getId();
        if (i == R.id.button_pip_replace) {
            // Item order matters: PickImageListener treats position 0 as foreground, 1 as
            // background and ignores 2, the Cancel entry.
            CharSequence[] items = new CharSequence[3];
            items[0] = this.getString(R.string.pip_lib_foreground);
            items[1] = this.getString(R.string.pip_lib_background);
            items[2] = "Cancel";
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(this.getString(R.string.pip_lib_select_image));
            builder.setItems(items, new PickImageListener());
            builder.create().show();
        } else if (i == R.id.button_pip_sticker) {
            switchPanel(4);
            if (stickerManager != null) {
                stickerManager.show(activity, stickerContainer, stickerContainerId);
            }
        } else if (i == R.id.button_pip_text) {
            switchPanel(4);
            if (textManager != null) {
                textManager.show(activity, stickerContainer, textContainerId);
            }
        } else if (i == R.id.button_pip_adj) {
            switchPanel(4);
            showSquareArt();
        } else if (i == R.id.button_pip) {
            switchPanel(0);
        } else if (i == R.id.button_save_pip_image) {
            new SaveTask().execute(saveOnlyAction);
        } else if (i == R.id.button_cancel_pip_image) {
            showSaveDialog();
        } else if (i == R.id.button_pip_layout) {
            switchPanel(1);
        } else if (i == R.id.button_straighten_rotate_left) {
            collageView.applyTransform(3);
        } else if (i == R.id.button_straighten_rotate_right) {
            collageView.applyTransform(2);
        } else if (i == R.id.button_straighten_flip_horizontal) {
            collageView.applyTransform(4);
        } else if (i == R.id.button_straighten_flip_vertical) {
            collageView.applyTransform(5);
        } else if (i == R.id.nocrop_center) {
            collageView.applyTransform(0);
        } else if (i == R.id.button_pip_crop) {
            showCropFragment();
        } else if (i == R.id.button_pip_blur) {
            switchPanel(3);
        } else if (i == R.id.button_pip_blender) {
            switchPanel(2);
        } else {
            if (squareArtFragment != null && squareArtFragment.isVisible()) {
                squareArtFragment.myClickHandler(v);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from the save screen shows the interstitial for non-premium users, whatever
        // the result code.
        if (requestCode == requestSave && !AdUtils.isPremium(this.context)) {
            BitmapLoader.showInterstitial(interstitialAd, this, "FRAME_ACT");
        }
        // Only successful picks reach the picker; pendingRequest is set first because
        // ImageLoadCallback reads it to choose between replacing the photo and the background.
        if (resultCode == RESULT_OK) {
            if (imagePicker == null) {
                initImagePicker();
            }
            if (requestCode == requestPickForeground) {
                pendingRequest = requestPickForeground;
                imagePicker.handleResult(data);
            }
            if (requestCode == requestPickBackground) {
                pendingRequest = requestPickBackground;
                imagePicker.handleResult(data);
            }
        }
    }

    /**
     * Back closes the topmost open layer, one per press, in this order: crop tool, text editor,
     * text panel, sticker panel. If the container still holds text layers the press does nothing
     * further; otherwise the square-art fragment gets it and is hidden if it does not handle it,
     * then an open footer panel is closed by switching to 4, and only with nothing open is the
     * exit dialog shown.
     */
    @Override
    public void onBackPressed() {
        if (stickerManager == null) stickerManager = new StickerManager();
        if (textManager == null) textManager = new TextLayerManager();
        if (cropFragment != null && cropFragment.isVisible()) {
            cropFragment.cancelCrop();
            return;
        }
        if (textManager == null || !textManager.closeEditor(activity)) {
            if (textManager == null || !textManager.closePanel(activity)) {
                if (stickerManager == null || !stickerManager.closeStickers()) {
                    if (textManager == null || stickerContainer == null ||
                            !TextLayerManager.hasLayers(stickerContainer)) {
                        if (squareArtFragment == null || !squareArtFragment.isVisible()) {
                            if (viewFlipper.getDisplayedChild() != 4) {
                                switchPanel(4);
                            } else {
                                showSaveDialog();
                            }
                        } else {
                            if (!squareArtFragment.handleBackPressed()) {
                                setSquareArtVisible(false);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before content is set, so this runs ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // On a density-2 screen these come to 184 and 280 pixels.
        topOffset = 92 * dm.density;
        bottomOffset = 140 * dm.density;
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String path = extras.getString("selectedImagePath");
        // getInt gives 0 when the extra is missing.
        maxSize = extras.getInt("MAX_SIZE");
        originalBitmap = BitmapLoader.load(path, maxSize);
        // Without a photo nothing can be laid out, so the activity shows an error toast and
        // closes.
        if (originalBitmap == null) {
            Toast toast = Toast.makeText(context, getString(R.string.save_image_lib_loading_error_message), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
            toast.show();
            this.finish();
            return;
        }
        this.setSourceBitmap(originalBitmap);
        WindowManager w = getWindowManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            w.getDefaultDisplay().getSize(size);
            canvasWidth = size.x;
            canvasHeight = size.y;
        } else {
            Display d = w.getDefaultDisplay();
            canvasWidth = d.getWidth();
            canvasHeight = d.getHeight();
        }
        frameList = (RecyclerView) findViewById(R.id.pip_recyler);
        frameList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        frameList.setLayoutManager(layoutManager);
        frames = new ArrayList<>();
        loadFrames();
        frameAdapter = new FrameAdapter(frames);
        frameAdapter.setSelectListener(new FrameSelectHandler());
        // Decodes the mask and overlay for frameIndex 1 before the view exists; collageView is
        // still null, so no layout happens here, and the FrameView constructor's layoutImage
        // relies on these bitmaps.
        selectFrame(frameIndex);
        frameList.setAdapter(frameAdapter);
        // Marks item 1 in the adapter to match frameIndex.
        frameAdapter.setSelected(1, false);
        mainLayout = (RelativeLayout) findViewById(R.id.layout_pip_main);
        // The banner height feeds previewHeight and the vertical centring in layoutImage, so it is
        // read before the view is created.
        adHeight = AdSize.SMART_BANNER.getHeightInPixels(this);
        collageView = new FrameView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mainLayout.addView(collageView, params);
        viewFlipper = (ViewFlipper) findViewById(R.id.pip_view_flipper);
        slideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        slideOutLeft = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
        slideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        slideOutRight = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
        // Starts on the frame picker with its button highlighted.
        switchPanel(0);
        if (AdUtils.isPremium(this.context)) {
            adView = (AdView) findViewById(R.id.pip_editor_id);
            adView.setVisibility(View.GONE);
        } else {
            adView = (AdView) findViewById(R.id.pip_editor_id);
            adView.loadAd(new AdRequest.Builder().build());
            interstitialAd = new InterstitialAd(this.context);
            interstitialAd.setAdUnitId(this.getString(R.string.interstital_ad_id));
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
        // The later bringToFront calls decide drawing order: each raised view goes above those
        // raised before it, so the header, decoration bars, and text and sticker fragment
        // containers end above the sticker layer and panels.
        stickerContainer = (FrameLayout) findViewById(R.id.sticker_view_container);
        stickerContainer.bringToFront();
        // Every child added to the sticker layer gets a touch-up hook that records the image
        // transform in its data.
        stickerContainer.setOnHierarchyChangeListener(new HierarchyListener());
        viewFlipper.bringToFront();
        findViewById(R.id.rlt_pip_decoration_line).bringToFront();
        View footer = findViewById(R.id.pip_footer);
        ViewTreeObserver vto = footer.getViewTreeObserver();
        // Runs once: the listener removes itself, then records the footer height for later
        // layoutImage calls.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    footer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    //noinspection deprecation
                    footer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                measuredFooterHeight = footer.getHeight();
            }

        });
        footer.bringToFront();
        findViewById(R.id.pip_header).bringToFront();
        findViewById(R.id.rlt_collage_decoration).bringToFront();
        findViewById(textContainerId).bringToFront();
        textManager = new TextLayerManager();
        findViewById(stickerContainerId).bringToFront();
        stickerManager = new StickerManager();
        // After recreation, text and sticker children are rebuilt into the sticker container.
        if (savedInstanceState != null) {
            if (textManager != null) {
                textManager.restore(activity, stickerContainer, textContainerId);
            }
            if (stickerManager != null) {
                stickerManager.restore(activity, stickerContainer);
            }
        }
        SeekBar skb_foreground = (SeekBar) findViewById(R.id.skb_pip_foreground);
        skb_foreground.setOnSeekBarChangeListener(seekBarListener);
        SeekBar skb_background = (SeekBar) findViewById(R.id.skb_pip_background);
        skb_background.setOnSeekBarChangeListener(seekBarListener);
        SeekBar blurSeekBar = (SeekBar) findViewById(R.id.pip_blur_seek_bar);
        blurSeekBar.setOnSeekBarChangeListener(seekBarListener);
        blurText = (TextView) findViewById(R.id.pip_blur_text_view);
        // Must exist before initSquareArtFragment, which may load it into a reused fragment.
        squareArtState = new SquareArtState();
        initSquareArtFragment();
    }

    @Override
    public void onDestroy() {
        // Fields are nulled after recycling so the null checks in drawContent skip them.
        if (sourceBitmap != null) sourceBitmap.recycle();
        sourceBitmap = null;
        if (frameBitmap != null) frameBitmap.recycle();
        frameBitmap = null;
        if (overlayBitmap != null) overlayBitmap.recycle();
        overlayBitmap = null;
        if (originalBitmap != null) originalBitmap.recycle();
        originalBitmap = null;
        super.onDestroy();
    }

    /**
     * Recreates the managers and the sticker container reference if needed, then restores text
     * layers from the bundle into that container.
     */
    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        if (textManager == null) textManager = new TextLayerManager();
        if (stickerManager == null) stickerManager = new StickerManager();
        if (stickerContainer == null) {
            stickerContainer = (FrameLayout) findViewById(R.id.sticker_view_container);
            stickerContainer.bringToFront();
        }
        if (textManager != null) {
            textManager.restoreState(activity, state, stickerContainer, textContainerId, null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only text layers are written to the bundle here.
        if (textManager != null) textManager.saveState(outState, stickerContainer, null);
        super.onSaveInstanceState(outState);
    }

    /**
     * Negative button: the dialog closes and nothing else happens.
     */
    class NoOpClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface d, int arg1) {
        }
    }

    /**
     * Neutral button: leaves the editor without saving.
     */
    class FinishClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            FrameActivity.this.finish();
        }
    }

    /**
     * Position 0 picks a new photo and 1 a new background; both open the system chooser for any
     * image and create a fresh picker first. Position 2 does nothing.
     */
    class PickImageListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface d, int which) {
            if (which == 0) {
                Intent photoPickerIntent = new Intent();
                photoPickerIntent.setType("image/*");
                photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                initImagePicker();
                startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"),
                        requestPickForeground);
            }

            if (which == 1) {
                Intent photoPickerIntent = new Intent();
                photoPickerIntent.setType("image/*");
                photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                initImagePicker();
                startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"),
                        requestPickBackground);
            }
        }
    }

    /**
     * Attaches the touch-up hook to each new child; the cast assumes only DecorateView children
     * are added.
     */
    class HierarchyListener implements ViewGroup.OnHierarchyChangeListener {
        @Override
        public void onChildViewAdded(View parent, View child) {
            ((DecorateView) child)
                    .setOnDecorateViewTouchUp(new HierarchyListener.TouchUpHandler());
        }

        @Override
        public void onChildViewRemoved(View arg0, View arg1) {
        }

        class TouchUpHandler implements DecorateView.DecorateTouchUpListener {
            @Override
            public void onTouchUp(DecorateData data) {
                // Stores the current image transform, a copy of baseMatrix, with the released
                // sticker or text; the same transformMatrix object is passed every time.
                data.setMatrix(buildTransform());
            }
        }
    }

    class FrameSelectHandler implements FrameAdapter.FrameSelectListener {
        @Override
        public void onFrameSelected(int position, boolean animate) {
            // Reselecting the current frame is ignored unless the adapter asks for animation.
            if (frameIndex != position || animate) {
                selectFrame(position);
            }
        }
    }

    /**
     * Handles a finished pick according to pendingRequest. A foreground pick replaces the photo,
     * discards croppedBitmap so the old photo's blur or square-art result is not drawn, and
     * updates the view's bitmap size; a failed load clears the request and stops. A background
     * pick goes through loadSquareImage. Both end with a new layout and a cleared request.
     */
    class ImageLoadCallback implements ImagePicker.PickCallback {
        @Override
        public void onImageReady() {
            int size = ScreenUtils.fitSize(context, 1, 600f);
            String path = imagePicker.imagePath;
            if (pendingRequest == requestPickForeground) {
                Bitmap bitmap = BitmapLoader.load(path, size);
                if (bitmap == null) {
                    pendingRequest = -1;
                    return;
                }
                if (originalBitmap != null) originalBitmap.recycle();
                originalBitmap = bitmap;
                if (croppedBitmap != null) croppedBitmap.recycle();
                croppedBitmap = null;
                if (collageView != null) {
                    collageView.bitmapWidth = bitmap.getWidth();
                    collageView.bitmapHeight = bitmap.getHeight();
                    collageView.layoutImage();
                    collageView.invalidate();
                }
                pendingRequest = -1;
            }
            if (pendingRequest == requestPickBackground) {
                loadSquareImage(path, size);
            }
            if (collageView != null) {
                collageView.layoutImage();
                collageView.invalidate();
            }
            pendingRequest = -1;
        }
    }

    /**
     * Saves the edited image and then acts on the action code. onPreExecute shows a progress
     * dialog, doInBackground renders and writes the file through saveImage, and onPostExecute
     * closes the dialog and then finishes, shares or opens the save screen.
     */
    private class SaveTask extends BaseAsyncTask<Object, Object, Object> {
        int action = 0;
        ProgressDialog progressDialog;
        String savedPath = null;

        @Override
        protected Object doInBackground(Object[] param) {
            if (param != null) {
                // The first parameter is the action code; without parameters action stays 0, no
                // branch below matches, and only the media scan runs.
                action = (int) param[0];
            }
            savedPath = collageView.saveImage();
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            try {
                // Any error while closing the dialog is dropped so the action still runs.
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();
            } catch (Exception e) {
                // ignore
            }
            if (action == saveAction) {
                super.onPostExecute(result);
                Toast toast = Toast.makeText(context,
                        String.format(getString(R.string.save_image_lib_image_saved_message),
                                getString(R.string.directory)),
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                toast.show();
                new MediaScanner(getApplicationContext(), new File(savedPath), null);
                finish();

            } else if (action == shareAction) {
                try {
                    // Sends the file straight to the Instagram app by package name; when that app
                    // is missing startActivity throws, and the catch falls back to the save
                    // screen.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    Uri uri = Uri.fromFile(new File(savedPath));
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.hashtag_twitter) + " ");
                    intent.setPackage("com.instagram.android");
                    startActivity(intent);
                } catch (Exception e) {
                    Toast toast = Toast.makeText(context, getString(R.string.no_instagram_app), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                    toast.show();
                    openSaveActivity(savedPath);
                }
            } else if (action == saveOnlyAction) {
                openSaveActivity(savedPath);
            }

            // Every action ends by asking the media scanner to index the file.
            new MediaScanner(getApplicationContext(), new File(savedPath), null);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Saving image ...");
            progressDialog.show();
        }
    }

    /**
     * Draws and edits the composition on screen. layoutImage derives baseMatrix, frameMatrix,
     * overlayMatrix and thumbMatrix from the activity's bitmaps, screen size and offsets; touches,
     * pinches and applyTransform then move the photo by changing baseMatrix only. drawContent
     * serves both onDraw and saveImage, so the saved file matches the screen.
     */
    class FrameView extends View {
        /**
         * Requested long side for saved images, passed to ScreenUtils.getOutputSize.
         */
        int maxDimension = 1280;
        RectF imageRect = new RectF();
        RectF cropRect = new RectF();
        private TouchMatrix touchMatrix;
        private ScaleGestureDetector scaleDetector;
        float lastTouchX;
        float lastTouchY;
        private int activePointer = -1;
        RectF touchBounds = new RectF();
        /**
         * Smallest photo scale the pinch handler allows, compared with matrixValues[0].
         */
        float minScale = 0.05f;
        Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        float[] centerPoints = new float[2];
        RectF frameRect = new RectF();
        /**
         * True until a touch starts inside the frame rectangle; while true, moves are rejected.
         */
        boolean dragBlocked = true;
        /**
         * Snapshot of baseMatrix taken at the end of layoutImage; the pinch handler reads its
         * scale entry from here.
         */
        float[] matrixValues = new float[9];
        Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        float[] pointBuffer = new float[2];
        PointF centerPoint = new PointF();
        boolean touchActive = false;
        /**
         * Area available for the photo: the screen size, less bottomOffset in height.
         */
        float viewWidth;
        float viewHeight;
        private RectF bitmapBounds = new RectF();
        float bitmapWidth;
        float bitmapHeight;
        Path verticalGuide;
        Path horizontalGuide;
        float pendingOffset = 0;
        float maxZoom = 4f;
        TouchMatrix.TouchMatrixListener touchListener = new TouchMatrix.TouchMatrixListener() {
            @Override
            public void onTouchMatrixChanged(TouchMatrix m) {
            }
        };
        Paint dashPaint = new Paint();
        /**
         * Last radius applied by setBlurRadius; a request for the same radius is skipped.
         */
        public int blurRadius = 0;
        private int rotationDegrees = 0;

        /**
         * Top-left corner of the overlay on screen, in pixels; saveImage uses it as the output
         * origin for framed images.
         */
        float offsetX;
        float offsetY;
        /**
         * Space the overlay must fit in, in pixels: the screen width, and the screen height less
         * padding, banner, header and footer.
         */
        float previewWidth;
        float previewHeight;
        /**
         * Overlay-to-screen scale from layoutImage, applied alike to the overlay, the mask and the
         * framed photo.
         */
        private float baseScale;

        public FrameView(Context context) {
            super(context);
            // SRC_IN keeps photo pixels only where the frame mask already has alpha in the layer
            // drawContent opens.
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            previewWidth = canvasWidth;
            updateViewSize();
            // Runs before bitmapWidth and bitmapHeight are set; layoutImage reads the bitmaps'
            // sizes directly, not these fields.
            layoutImage();
            scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            bitmapWidth = originalBitmap.getWidth();
            bitmapHeight = originalBitmap.getHeight();
            verticalGuide = new Path();
            horizontalGuide = new Path();
            touchMatrix = new TouchMatrix(touchListener);
            bitmapBounds.set(0, 0, bitmapWidth, bitmapHeight);
            // A 1080-pixel-wide screen gives 9-pixel strokes with 9-pixel dashes and gaps; a zero
            // width falls back to 5.
            float strokeWidth = canvasWidth / 120f;
            if (strokeWidth <= 0) strokeWidth = 5;
            dashPaint.setStrokeWidth(strokeWidth);
            dashPaint.setPathEffect(new DashPathEffect(new float[]{strokeWidth, strokeWidth}, 0));
            dashPaint.setStyle(Paint.Style.STROKE);
        }

        /**
         * Framed mode draws in four steps: the background at thumbMatrix if a separate one exists,
         * then inside an offscreen layer the mask followed by the photo with SRC_IN so the photo
         * shows only inside the mask, then the overlay on top. Frame 0 draws the photo alone with
         * bitmapPaint. Missing or recycled bitmaps are skipped.
         */
        private void drawContent(Canvas canvas) {
            if (frameIndex != 0) {
                frameRect.set(0, 0, canvasWidth, canvasHeight);
                // A background pick lies beneath the frame layer.
                if (sourceBitmap != null && sourceBitmap != originalBitmap && !sourceBitmap.isRecycled()) {
                    canvas.drawBitmap(sourceBitmap, thumbMatrix, null);
                }
                if (frameBitmap != null && !frameBitmap.isRecycled()) {
                    // The layer isolates the SRC_IN blend, so the photo is clipped by the mask
                    // alone and not by the background already on the canvas.
                    int layer = canvas.saveLayer(frameRect, null, Canvas.ALL_SAVE_FLAG);
                    canvas.drawBitmap(frameBitmap, frameMatrix, framePaint);
                    if (originalBitmap != null && !originalBitmap.isRecycled()) {
                        if (croppedBitmap != null && !croppedBitmap.isRecycled() &&
                                (imageMode == 0 || imageMode == 2)) {
                            canvas.drawBitmap(croppedBitmap, baseMatrix, maskPaint);
                        } else {
                            canvas.drawBitmap(originalBitmap, baseMatrix, maskPaint);
                        }
                    }

                    // Restoring the layer composites the clipped photo onto the background.
                    canvas.restoreToCount(layer);
                }

                if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
                    canvas.drawBitmap(overlayBitmap, overlayMatrix, bitmapPaint);
                }

            } else {
                if (originalBitmap != null && !originalBitmap.isRecycled()) {
                    if (croppedBitmap != null && !croppedBitmap.isRecycled() &&
                            (imageMode == 0 || imageMode == 2)) {
                        canvas.drawBitmap(croppedBitmap, baseMatrix, bitmapPaint);
                    } else {
                        canvas.drawBitmap(originalBitmap, baseMatrix, bitmapPaint);
                    }
                }
            }
        }

        /**
         * Builds a vertical and a horizontal line through the bitmap centre that reach one fifth
         * past each edge: for a height of 500 the vertical line runs from −100 to 600.
         */
        private void initGuides() {
            verticalGuide.reset();
            horizontalGuide.reset();
            verticalGuide.moveTo(bitmapWidth / 2, -bitmapHeight / 5);
            verticalGuide.lineTo(bitmapWidth / 2, bitmapHeight * 6 / 5);
            horizontalGuide.moveTo(-bitmapWidth / 5, bitmapHeight / 2);
            horizontalGuide.lineTo(bitmapWidth * 6 / 5, bitmapHeight / 2);
        }

        /**
         * Recomputes the photo's screen rectangle, resets cropRect to the full bitmap size and
         * re-bases the stickers after baseMatrix changes during a drag or pinch.
         */
        private void updateBounds() {
            imageRect.set(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());
            baseMatrix.mapRect(imageRect);
            cropRect.set(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());
            applyMatrixToStickers(buildTransform());
        }

        /**
         * Renders the composition into a new bitmap and writes it to external storage, returning
         * the path. The output covers the fitted photo when there is no frame, or the overlay's
         * rectangle when there is one, scaled so its longer side equals the size from
         * ScreenUtils.getOutputSize. The same translate-then-scale is applied to drawContent and
         * to each sticker and text child.
         */
        private String saveImage() {
            int size = ScreenUtils.getOutputSize(context, maxDimension);
            float scale;
            float transX;
            float transY;
            Bitmap b;
            Canvas canvas;

            if (frameIndex == 0) {
                float width = originalBitmap.getWidth();
                float height = originalBitmap.getHeight();
                // The fit matches layoutImage for frame 0. A 1080×1500 view and a 2000×1000 photo
                // give ratio min(0.54, 1.5) = 0.54, a 1080×540 picture, transY = (1500 − 540) / 2
                // = 480 plus topOffset, and with size 1280 an output of about 1280×640.
                float ratio = Math.min(viewWidth / width, viewHeight / height);
                transX = (viewWidth - width * ratio) / 2;
                transY = (viewHeight - height * ratio) / 2;
                transY += topOffset;
                width = (int) (width * ratio);
                height = (int) (height * ratio);
                float max = Math.max(width, height);
                scale = size / max;
                int wi = (int) (width * scale);
                int hi = (int) (height * scale);
                // If a scaled side truncates to 0, the on-screen size is used for that side
                // instead.
                b = Bitmap.createBitmap(wi > 0 ? wi : (int) width, hi > 0 ? hi : (int) height, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(b);
                Matrix m = new Matrix();
                m.reset();
                m.postTranslate(-transX, -transY);
                m.postScale(scale, scale);
                canvas.setMatrix(m);
            } else {
                transX = offsetX;
                transY = offsetY;
                float width = overlayBitmap.getWidth();
                float height = overlayBitmap.getHeight();
                // For framed images the visible overlay size decides the output, and its origin is
                // the overlay's top-left corner at offsetX, offsetY.
                float scl = fitsWidth() ? Math.min(viewWidth / width, viewHeight / height) : baseScale;
                width = (int) (scl * width);
                height = (int) (scl * height);
                float max = Math.max(width, height);
                scale = size / max;
                int wi = (int) (width * scale);
                int hi = (int) (height * scale);
                b = Bitmap.createBitmap(wi > 0 ? wi : (int) width, hi > 0 ? hi : (int) height, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(b);
                Matrix m = new Matrix();
                m.reset();
                m.postTranslate(-transX, -transY);
                m.postScale(scale, scale);
                canvas.setMatrix(m);
            }
            drawContent(canvas);

            Matrix m;
            // Each child replaces the canvas matrix with its own matrix moved into output space;
            // stickers draw at their stored position, text through TextLayerManager with the
            // screen width.
            for (int i = 0; i < stickerContainer.getChildCount(); i++) {
                m = new Matrix();
                View child = stickerContainer.getChildAt(i);
                if (child instanceof StickerView) {
                    StickerView sticker = (StickerView) child;
                    StickerData data = sticker.getStickerData();
                    m.set(data.getMatrix());
                    m.postTranslate(-transX, -transY);
                    m.postScale(scale, scale);
                    canvas.setMatrix(m);
                    if (sticker.stickerBitmap != null && !sticker.stickerBitmap.isRecycled()) {
                        canvas.drawBitmap(sticker.stickerBitmap, data.posX, data.posY, sticker.stickerPaint);
                    }
                } else if (child instanceof TextStickerView) {
                    TextData data = ((TextStickerView) child).getTextData();
                    if (data.hasMatrix()) m.set(data.getMatrix());
                    m.postTranslate(-transX, -transY);
                    m.postScale(scale, scale);
                    canvas.setMatrix(m);
                    TextLayerManager.draw(canvas, data, canvasWidth);
                }
            }
            // Any alpha below 255 leaves see-through areas, so the file is PNG; otherwise JPEG at
            // quality 90. The file name is the current time in milliseconds.
            boolean translucent = collageView.bitmapPaint.getAlpha() < 255 ||
                    collageView.framePaint.getAlpha() < 255;
            String path = Environment.getExternalStorageDirectory().toString() +
                    getString(R.string.directory) + String.valueOf(System.currentTimeMillis()) +
                    (translucent ? ".png" : ".jpg");
            File file = new File(path);
            // Creates the folder if needed; write errors are only printed, and the path is
            // returned whether or not the write succeeded.
            file.getParentFile().mkdirs();
            try {
                FileOutputStream fos = new FileOutputStream(path);
                if (translucent) {
                    b.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } else {
                    b.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                }
                fos.flush();
                fos.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            b.recycle();
            return path;
        }

        /**
         * Maps the bitmap centre through baseMatrix to get the photo's centre on screen; the same
         * PointF is returned on each call.
         */
        PointF getCenterPoint() {
            if (centerPoint == null) centerPoint = new PointF();
            if (pointBuffer == null) pointBuffer = new float[2];
            pointBuffer[0] = bitmapWidth / 2;
            pointBuffer[1] = bitmapHeight / 2;
            baseMatrix.mapPoints(pointBuffer);
            centerPoint.set(pointBuffer[0], pointBuffer[1]);
            return centerPoint;
        }

        /**
         * Blurs the full original photo at the new radius into croppedBitmap, which drawContent
         * then shows while imageMode is 0 or 2. Negative radii count as 0; an unchanged radius
         * does nothing.
         */
        public void setBlurRadius(int radius) {
            if (radius < 0) radius = 0;
            if (blurRadius != radius) {
                BlurParams params = new BlurParams();
                params.width = originalBitmap.getWidth();
                params.height = originalBitmap.getHeight();
                params.radius = radius;
                croppedBitmap = BlurProcessor.blur(context, originalBitmap, params);
                blurRadius = radius;
                postInvalidate();
            }
        }

        /**
         * Crops the photo to (x0, y0)–(x1, y1) in bitmap pixels. Right and bottom are clamped to
         * the bitmap size, so with a 400-wide bitmap x1 = 450 becomes 400, and an empty or
         * inverted rectangle is ignored. The new photo replaces originalBitmap, the old one is
         * recycled unless createBitmap handed back the same object, and the layout is reset
         * through applyTransform(0).
         */
        public void cropImage(int x0, int y0, int x1, int y1) {
            Bitmap uncropped = originalBitmap;
            if (x1 > bitmapWidth) {
                x1 = (int) bitmapWidth;
            }
            if (y1 > bitmapHeight) {
                y1 = (int) bitmapHeight;
            }
            if (x1 - x0 <= 0 || y1 - y0 <= 0) return;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                originalBitmap = cropBitmapRegion(uncropped, x0, y0, x1 - x0, y1 - y0, false);
            } else {
                originalBitmap = Bitmap.createBitmap(uncropped, x0, y0, x1 - x0, y1 - y0);
            }
            if (uncropped != originalBitmap) uncropped.recycle();
            bitmapHeight = originalBitmap.getHeight();
            bitmapWidth = originalBitmap.getWidth();
            bitmapBounds.set(0, 0, bitmapWidth, bitmapHeight);
            updateViewSize();
            initGuides();
            applyTransform(0);
        }

        /**
         * Sets m to scale a w×h bitmap so it covers the view, centred and shifted by offsetX and
         * offsetY. A 500×500 frame in a 1000×1500 view gives scale max(2, 3) = 3, a 1500×1500
         * result and an x offset of offsetX − 250.
         */
        void fitMatrixToView(Matrix m, float w, float h) {
            m.reset();
            float ratio = Math.max(viewWidth / w, viewHeight / h);
            float xOff = offsetX + (viewWidth - w * ratio) / 2;
            float yOff = offsetY + (viewHeight - h * ratio) / 2;
            m.postScale(ratio, ratio);
            m.postTranslate(xOff, yOff);
        }

        /**
         * Keeps a copy in the activity's squareArtState, which showSquareArt passes to the
         * fragment the next time it opens.
         */
        void applySquareArtState(SquareArtState source) {
            squareArtState = new SquareArtState(source);
        }

        void updateViewSize() {
            viewWidth = canvasWidth;
            viewHeight = canvasHeight;
            viewHeight = viewHeight - bottomOffset;
        }

        // 0: reset, 1: fit to frame, 2: rotate right, 3: rotate left, 4: flip horizontal, 5: flip vertical
        public void applyTransform(int mode) {
            // The centre is taken before the change so rotations and flips pivot on where the
            // photo currently sits. Mode 1 covers the view using the frame mask's size;
            // rotationDegrees keeps a running total that layoutImage resets. Other modes only
            // re-sync the stickers and redraw.
            PointF center = getCenterPoint();
            if (mode == 0) {
                layoutImage();
            } else if (mode == 1) {
                fitMatrixToView(baseMatrix, frameBitmap.getWidth(), frameBitmap.getHeight());
            } else if (mode == 3) {
                rotationDegrees -= 90;
                baseMatrix.postRotate(-90, center.x, center.y);
            } else if (mode == 2) {
                rotationDegrees += 90;
                baseMatrix.postRotate(90, center.x, center.y);
            } else if (mode == 4) {
                baseMatrix.postScale(-1, 1, center.x, center.y);
            } else if (mode == 5) {
                baseMatrix.postScale(1, -1, center.x, center.y);
            }
            applyMatrixToStickers(baseMatrix);
            postInvalidate();
        }

        /**
         * True when the overlay, scaled to the full preview width, still fits the preview height.
         * With previewWidth 1080 and a 1000×1200 overlay, the scale is 1.08 and the preview must
         * be at least 1296 pixels high.
         */
        public boolean fitsWidth() {
            float c = previewWidth / overlayBitmap.getWidth();
            return previewHeight >= c * overlayBitmap.getHeight();
        }

        /**
         * Rebuilds every drawing matrix from the current bitmaps and screen size and resets
         * rotation. The overlay is fitted into the preview area and centred; the mask and
         * background are placed at its top-left corner; the photo is either fitted inside the view
         * below topOffset for frame 0, or scaled to cover the frame mask and centred on it. It
         * returns early while the mask, the photo or the background is missing.
         */
        public void layoutImage() {
            if (frameBitmap == null || originalBitmap == null || sourceBitmap == null) return;
            updateViewSize();
            rotationDegrees = 0;
            previewWidth = canvasWidth;
            float frameWidth = frameBitmap.getWidth();
            float frameHeight = frameBitmap.getHeight();
            float originalWidth = originalBitmap.getWidth();
            float originalHeight = originalBitmap.getHeight();
            // Cover scale of the photo over the mask, in mask pixels: a 1200×1200 photo over a
            // 600×800 mask gives max(0.5, 0.667) = 0.667 and an 800×800 photo, whose 200 extra
            // pixels of width make tx = −100 to centre it.
            float ratio = Math.max(frameWidth / originalWidth, frameHeight / originalHeight);
            float footerHeight = measuredFooterHeight == 0 ?
                    getResources().getDimension(R.dimen.header_height) :
                    measuredFooterHeight;
            previewHeight = canvasHeight -
                    getResources().getDimension(R.dimen.frame_editor_padding_bitmap) -
                    adHeight -
                    getResources().getDimension(R.dimen.header_height) -
                    footerHeight;
            if (fitsWidth()) {
                baseScale = previewWidth / overlayBitmap.getWidth();
                offsetX = (int) ((canvasWidth - viewWidth) / 2);
            } else {
                baseScale = previewHeight / overlayBitmap.getHeight();
                offsetX = (float) canvasWidth / 2 - overlayBitmap.getWidth() * baseScale / 2;
            }
            // Vertical centring adds the banner height to the screen height before halving.
            offsetY = (canvasHeight + adHeight) / 2 - overlayBitmap.getHeight() * baseScale / 2;
            float frameScale;
            if (frameIndex == 0) {
                frameScale = Math.min(viewWidth / originalWidth, viewHeight / originalHeight);
                if (baseMatrix == null) baseMatrix = new Matrix();
                baseMatrix.reset();
                baseMatrix.postScale(frameScale, frameScale);
                baseMatrix.postTranslate((viewWidth - originalWidth * frameScale) / 2,
                        topOffset + (viewHeight - originalHeight * frameScale) / 2);
            } else {
                if (baseMatrix == null) baseMatrix = new Matrix();
                baseMatrix.reset();
                baseMatrix.postScale(ratio, ratio);
            }
            float tx = -(originalWidth * ratio - frameWidth) / 2;
            float ty = -(originalHeight * ratio - frameHeight) / 2;
            overlayMatrix = new Matrix();
            overlayMatrix.reset();
            overlayMatrix.postScale(baseScale, baseScale);
            overlayMatrix.postTranslate(offsetX, offsetY);
            float thumbnailRatio = previewWidth / sourceBitmap.getWidth();
            thumbMatrix = new Matrix();
            thumbMatrix.reset();
            thumbMatrix.postScale(thumbnailRatio, thumbnailRatio);
            thumbMatrix.postTranslate(offsetX, offsetY);
            frameMatrix = new Matrix();
            frameMatrix.reset();
            frameMatrix.postScale(baseScale, baseScale);
            // For framed images the photo's cover scale is followed by the overlay scale and then
            // moved to the mask's screen position plus the centring shift, so it lines up with
            // frameMatrix.
            if (frameIndex != 0) baseMatrix.postScale(baseScale, baseScale);
            // The catalog entry's offsets place the mask inside the overlay, in overlay pixels;
            // this lookup also runs with frameIndex 0.
            float fx = offsetX + baseScale * frames.get(frameIndex).offsetX;
            float fy = offsetY + baseScale * frames.get(frameIndex).offsetY;
            frameMatrix.postTranslate(fx, fy);
            if (frameIndex != 0) baseMatrix.postTranslate(tx * baseScale + fx, fy + ty * baseScale);
            // The mask's rectangle on screen; a drag must start inside it.
            touchBounds.set(0,0, frameBitmap.getWidth(), frameBitmap.getHeight());
            frameMatrix.mapRect(touchBounds);
            applyMatrixToStickers(buildTransform());
            // The snapshot the pinch handler reads is refreshed only here.
            baseMatrix.getValues(matrixValues);
        }

        /**
         * Maps the mask centre to screen pixels in a reused array; pinches pivot on this point,
         * not on the fingers.
         */
        float[] mapCenter() {
            centerPoints[0] = frameBitmap.getWidth() / 2f;
            centerPoints[1] = frameBitmap.getHeight() / 2f;
            frameMatrix.mapPoints(centerPoints);
            return centerPoints;
        }

        @Override
        public void onDraw(Canvas canvas) {
            drawContent(canvas);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Every event first reaches touchMatrix and the pinch detector. Without a frame the
            // method returns false, so the view takes no further part in the gesture. With a
            // frame, one pointer pans the photo by its movement since the last event, and lifting
            // the active pointer hands tracking to the other one so the next move does not jump.
            touchMatrix.handleEvent(ev);
            scaleDetector.onTouchEvent(ev);
            final int action = ev.getAction();
            if (frameIndex != 0) {
                float x, y;
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        final float touchX = ev.getX();
                        final float touchY = ev.getY();
                        lastTouchX = touchX;
                        lastTouchY = touchY;
                        activePointer = ev.getPointerId(0);
                        // Panning is allowed only while dragBlocked is false, which is set when
                        // the touch starts inside the frame's screen rectangle.
                        if (touchX >= touchBounds.left && touchX <= touchBounds.right &&
                                touchY >= touchBounds.top &&
                                touchY <= touchBounds.bottom) {
                            dragBlocked = false;
                        } else {
                            dragBlocked = true;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if (dragBlocked) {
                            // Returning false for a blocked move leaves the photo in place.
                            return false;
                        }
                        final int pointerIndex = ev.findPointerIndex(activePointer);
                        x = ev.getX(pointerIndex);
                        y = ev.getY(pointerIndex);
                        // Pans in screen pixels: the matrix moves by exactly the finger's
                        // movement, then the screen rectangle and stickers are refreshed.
                        baseMatrix.postTranslate(x - lastTouchX, y - lastTouchY);
                        updateBounds();
                        lastTouchX = x;
                        lastTouchY = y;
                        invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        activePointer = MotionEvent.INVALID_POINTER_ID;
                        touchActive = false;
                        break;
                    }
                    case MotionEvent.ACTION_POINTER_UP: {
                        pendingOffset = 0;
                        touchActive = false;
                        // Extracts the index of the pointer that went up from the action bits.
                        final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >>
                                MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                        final int pointerId = ev.getPointerId(pointerIndex);
                        if (pointerId == activePointer) {
                            // Only the first two pointers are considered for the hand-over.
                            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                            lastTouchX = ev.getX(newPointerIndex);
                            lastTouchY = ev.getY(newPointerIndex);
                            activePointer = ev.getPointerId(newPointerIndex);
                        }
                        break;
                    }
                }
                return true;
            }
            return false;
        }

        /**
         * Scales the photo by the detector's factor, clamped to 0.1–5 per event, around the mask's
         * centre; a factor of 1.1 enlarges it by 10% about that point. If the stored scale entry
         * is below minScale, a further scale brings it back, so 0.04 is multiplied by 0.05 / 0.04
         * = 1.25. Bounds and stickers are then refreshed.
         */
        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = detector.getScaleFactor();
                float[] c = null;
                float x, y;
                if (detector.isInProgress()) {
                    c = mapCenter();
                    x = c[0];
                    y = c[1];
                    scale = Math.max(0.1f, Math.min(scale, 5.0f));
                    baseMatrix.postScale(scale, scale, x, y);
                } else {
                    c = mapCenter();
                    x = c[0];
                    y = c[1];
                    scale = Math.max(0.1f, Math.min(scale, 5.0f));
                    baseMatrix.postScale(scale, scale, x, y);
                }
                float curScale = matrixValues[0];
                if (curScale < minScale) {
                    float s = minScale / curScale;
                    baseMatrix.postScale(s, s, c[0], c[1]);
                }
                updateBounds();
                invalidate();
                return true;
            }
        }
    }

    /**
     * Asks the system media scanner to index one file: construction connects, the connection
     * callback starts the scan of filePath with mimeType, and the completion callback disconnects.
     * A new instance is created for each scan request.
     */
    final class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection con;

        private String filePath;

        private String mimeType;

        public MediaScanner(Context context, File file, String type) {
            filePath = file.getAbsolutePath();
            con = new MediaScannerConnection(context, this);
            con.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            con.scanFile(filePath, mimeType);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            con.disconnect();
        }
    }
}
