/*
 * Feeds the sticker category drawer: each NavItem becomes a row showing its title and icon, with a
 * badge when the item is flagged new. Rows are recycled through a view holder kept as the row's
 * tag, so view lookups by id happen only when a row is first inflated.
 */
package com.bramerel.collage.musically.grid.stickerlibrary;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramerel.editor.summer.frames.sunset.R;

public class NavListAdapter extends BaseAdapter
{
    NavItem[] items;
    Context context;

    public NavListAdapter(Context context, NavItem[] items)
    {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount()
    {
        return items.length;
    }

    @Override
    public Object getItem(int position)
    {
        return items[position];
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0, so callers must go by position; the gallery's drawer click
        // handler does so.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        NavViewHolder holder = null;

        if (convertView == null)
        {
            // The cast requires the context to be an Activity; the gallery passes getActivity().
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.layout_sticker_nav_list, parent, false);
            holder = new NavViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.nav_list_text);
            holder.iconView = (ImageView) convertView.findViewById(R.id.nav_list_image);
            holder.badgeView = (ImageView) convertView.findViewById(R.id.nav_list_new_badge);
            convertView.setTag(holder);
        } else
        {
            holder = (NavViewHolder) convertView.getTag();
        }

        holder.titleView.setText(items[position].title);
        holder.iconView.setImageResource(items[position].iconResId);

        if ("SummerPhotoFrames".equals("FontStudioOverlay"))
        {
            if (position == 0)
            {
                holder.iconView.setColorFilter(ContextCompat.getColor(context, R.color.black_30), PorterDuff.Mode.MULTIPLY);
            }
        }

        // Both branches are needed because a recycled row may still show the badge of the item it
        // held before.
        if (items[position].isNew)
        {
            holder.badgeView.setVisibility(View.VISIBLE);
        } else
        {
            // INVISIBLE rather than GONE keeps the badge's space, so rows with and without a badge
            // lay out the same.
            holder.badgeView.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    static class NavViewHolder
    {
        TextView titleView;
        ImageView iconView;
        ImageView badgeView;
    }

}
