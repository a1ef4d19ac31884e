/*
 * Binds each FrameItem's overlay image as a thumbnail and gives the selected one a red background.
 * A tap first reports the holder's current adapter position to the listener and then moves the
 * highlight there.
 */
package com.bramerel.collage.musically.grid.framelibrary;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bramerel.editor.summer.frames.sunset.R;

import java.util.ArrayList;

/**
 * The frame list: one thumbnail per frame. A tap reports the position and marks it selected.
 */
public class FrameAdapter extends RecyclerView.Adapter<FrameAdapter.FrameHolder> {

    public interface FrameSelectListener {
        void onFrameSelected(int position, boolean animate);
    }

    ArrayList<FrameItem> frames;
    FrameSelectListener selectListener;
    /**
     * -1 means nothing is highlighted.
     */
    int selectedPosition = -1;

    public FrameAdapter(ArrayList<FrameItem> frames) {
        this.frames = frames;
    }

    public void setSelectListener(FrameSelectListener listener) {
        selectListener = listener;
    }

    /**
     * Marks the item at position as the chosen frame; the list redraws without animation.
     */
    public void setSelected(int position, boolean animate) {
        selectedPosition = position;
        // Rebinds every item so the old highlight is cleared along with the new one being set.
        notifyDataSetChanged();
    }

    @Override
    public FrameHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FrameHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_frame, parent, false));
    }

    @Override
    public void onBindViewHolder(FrameHolder holder, int position) {
        holder.image.setImageResource(frames.get(position).overlayResId);
        // A resource of 0 clears the background, so items scrolled back into view lose a stale
        // highlight.
        holder.image.setBackgroundResource(position == selectedPosition ? R.color.red_main : 0);
    }

    @Override
    public int getItemCount() {
        return frames.size();
    }

    class FrameHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView image;

        FrameHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.frame_item_image);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // A holder that is being removed or rebound has no position, and its tap is dropped.
            if (position == RecyclerView.NO_POSITION) return;
            if (selectListener != null) selectListener.onFrameSelected(position, false);
            setSelected(position, false);
        }
    }
}
