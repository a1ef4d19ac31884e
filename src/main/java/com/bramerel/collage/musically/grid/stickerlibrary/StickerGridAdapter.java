/*
 * Backs the sticker grid: each cell shows one StickerItem's drawable, decoded off the main thread
 * at half size, plus a badge when its selectCount is above zero. While a decode runs the cell
 * shows a placeholder wrapped in an AsyncDrawable that points back at its task. That link lets a
 * recycled cell find and cancel its older task, and lets a finished task check that it is still
 * the cell's current one before setting its bitmap.
 */
package com.bramerel.collage.musically.grid.stickerlibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bramerel.collage.musically.grid.util.BackgroundTask;
import com.bramerel.editor.summer.frames.sunset.R;

import java.lang.ref.WeakReference;

class StickerHolder {
	ImageView iconView;
	ImageView badgeView;
}
public class StickerGridAdapter extends BaseAdapter {

	/**
	 * Decoded once per adapter and shared by every cell while it loads.
	 */
	Bitmap placeholderBitmap;
	/**
	 * inSampleSize 2 halves width and height: a 200x200 resource decodes to 100x100, a quarter of
	 * the pixels.
	 */
	BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	GridView gridView;
	LayoutInflater inflater;
	/**
	 * A single field reassigned on each getView, holding the holder of the cell being bound.
	 */
	StickerHolder holder;
	StickerItem[] stickers;
	Context context;



	public StickerGridAdapter(Context context,
			StickerItem[] stickers, GridView gridView) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.gridView = gridView;
		placeholderBitmap = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.empty_photo);
		this.context = context;
		decodeOptions.inSampleSize = 2;
		this.stickers = stickers;

	}
	
	class ImageLoadTask extends BackgroundTask<Long, Void, Bitmap> {
		

		private int resId;
		private Resources resources;
		/**
		 * Held weakly so a pending task does not keep a discarded cell's view alive.
		 */
		private final WeakReference<ImageView> imageRef;
		/**
		 * Grid position being loaded; stays 0 until doInBackground runs.
		 */
		private long loadedId = 0;

		public ImageLoadTask(ImageView imageView, Resources res,
				Integer resourceId) {
			imageRef = new WeakReference<ImageView>(imageView);
			resId = resourceId;
			this.resources = res;
		}

		@Override
		protected Bitmap doInBackground(Long... params) {
			loadedId = params[0];
			Bitmap bitmap = BitmapFactory.decodeResource(resources, resId,
					decodeOptions);
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled task's result is discarded.
			if (isCancelled()) {
				bitmap = null;
			}
			if (imageRef != null && bitmap != null) {
				ImageView imageView = imageRef.get();

				// Sets the bitmap only if the view's AsyncDrawable still points to this task, so a
				// recycled cell never shows a sticker decoded for an earlier position.
				if (this == getLoaderTask(imageView)) {
					if (imageView != null) {
						imageView.setImageBitmap(bitmap);
					}
				}
			}
		}
	}

	/**
	 * Returns false only when the view's current task is already loading the same id; any other
	 * task is cancelled and true is returned. Because 0 never matches, a task that has not started
	 * or an id of 0 (position 0) always starts a new load.
	 */
	public static boolean needsNewLoad(long id, ImageView imageView) {
		boolean loadNewImage = true;
		ImageLoadTask lt = getLoaderTask(imageView);

		if (lt != null) {
			// Check whether this image is already loading and drawing
			// to this image view, if so, no need to load again

			long previousID = lt.loadedId;
			if (previousID != 0 && previousID == id) {
				loadNewImage = false;
			} else {
				// If its existing loading task is not same as
				// this one, stop the just loading task
				lt.cancel(true);
			}
		}

		return loadNewImage;

	}

	/**
	 * Returns null for a view without an AsyncDrawable or one whose task has been collected.
	 */
	private static ImageLoadTask getLoaderTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getTask();
			}
		}
		return null;
	}

	/**
	 * Placeholder drawable that also carries a weak link to the task loading the real image.
	 */
	static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<ImageLoadTask> taskRef;

		public AsyncDrawable(Resources res, Bitmap bitmap,
				ImageLoadTask imageTask) {
			super(res, bitmap);
			taskRef = new WeakReference<ImageLoadTask>(imageTask);
		}

		public ImageLoadTask getTask() {
			return taskRef.get();
		}
	}

	public StickerItem getSticker(int position) {
		return stickers[position];
	}

	/**
	 * The placeholder and its task link are set before execute, so a later getView for the same
	 * cell can find this task; the id goes to the task as its parameter.
	 */
	public void loadImage(long id, ImageView iconView, int resId) {
		if (needsNewLoad(id, iconView)) {
			ImageLoadTask task = new ImageLoadTask(iconView, context
					.getResources(), resId);
			iconView.setImageDrawable(new AsyncDrawable(context.getResources(),
					placeholderBitmap, task));
			task.execute(id);
		}
	}
	
	/**
	 * Only swaps the array; the caller must call notifyDataSetChanged, as the fragment does.
	 */
	public void setStickers(StickerItem[] stickers){
		this.stickers = stickers;
	}

	@Override
	public int getCount() {
		return stickers.length;

	}

	@Override
	public Object getItem(int position) {
		return getSticker(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id and as the loadedId compared in needsNewLoad.
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_sticker_grid, null);
			holder = new StickerHolder();
			holder.iconView = (ImageView) convertView
					.findViewById(R.id.imageView);
			holder.badgeView = (ImageView) convertView
					.findViewById(R.id.image_view_item_selected);
			convertView.setTag(holder);
		} else {
			holder = (StickerHolder) convertView.getTag();
		}

		// Remote stickers get no load here; a recycled cell drops its earlier sticker and load.
		if (!stickers[position].isRemote) {
			loadImage(position, holder.iconView, stickers[position].resId);
		} else {
			ImageLoadTask pending = getLoaderTask(holder.iconView);
			if (pending != null) pending.cancel(true);
			holder.iconView.setImageBitmap(placeholderBitmap);
		}

		// The badge is set both ways because a recycled cell may carry the previous sticker's
		// badge state.
		if (stickers[position].selectCount > 0 ) {
			if(holder.badgeView.getVisibility() == View.INVISIBLE)
			holder.badgeView.setVisibility(View.VISIBLE);
		} else {
			if(holder.badgeView.getVisibility() == View.VISIBLE)
				holder.badgeView.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}
}
