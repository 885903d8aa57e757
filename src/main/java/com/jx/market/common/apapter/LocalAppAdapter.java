/*
 * Shows AppItem entries from a ListOrderedMap as grid items with a name and icon, reading each
 * entry by position. The icon is either a Drawable set directly or a URL string loaded through
 * Glide. Items are added and removed by their mKey, and those calls do not notify the
 * RecyclerView, so callers follow them with refresh(). Click and long-click listeners are attached
 * once per holder and report the holder's layout position at the moment of the tap.
 */
package com.jx.market.common.apapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jx.market.R;
import com.jx.market.common.entity.AppItem;
import com.jx.market.common.interfaces.OnItemClickListener;
import com.jx.market.common.interfaces.OnItemLongClickListener;
import com.jx.market.common.util.ListOrderedMap;
import com.jx.market.common.util.ZyLog;
import com.jx.market.ui.v2.util.GlideHelper;

public class LocalAppAdapter extends RecyclerView.Adapter<LocalAppAdapter.ItemViewHolder> {

    private OnItemClickListener mOnItemClickListener;
    private OnItemClickListener mOnItemClickDelButtonListener;
    private OnItemLongClickListener mOnItemLongClickListener;

    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private ListOrderedMap mDataSource;

    public LocalAppAdapter(Context context, ListOrderedMap dataSource) {

        mContext = context;
        // A null map becomes an empty one so the add and remove calls work.
        if (dataSource == null) {
            mDataSource = new ListOrderedMap();
        }else {
            mDataSource = dataSource;
        }
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(mLayoutInflater.inflate(R.layout.common_product_grid_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder itemViewHolder, final int position) {

        AppItem item = mDataSource.getValue(position);
        itemViewHolder.txtAppName.setText(item.mAppName);
        // An icon of any other type leaves the holder's previous image in place.
        if (item.mIcon instanceof Drawable) {
            setImageView(itemViewHolder.imgIcon, (Drawable)item.mIcon);
        }else if (item.mIcon instanceof String) {
            setImageView(itemViewHolder.imgIcon, (String)item.mIcon);
        }

        // With no click listener set, no listeners are attached at all, so a long-click listener
        // alone never fires.
        if (null == mOnItemClickListener) {
            return;
        }

        // The hasOnClickListeners check keeps a recycled holder from being given listeners again;
        // the listeners read getLayoutPosition when tapped, so they stay correct after the holder
        // is rebound to another row.
        if (!itemViewHolder.itemView.hasOnClickListeners()) {
            ZyLog.d("ListAdapter", "setOnClickListener");
            itemViewHolder.itemView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            int pos = itemViewHolder.getLayoutPosition();
                            mOnItemClickListener.onItemClick(v,pos);
                        }
                    }
            );
            itemViewHolder.itemView.setOnLongClickListener(
                    new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {

                            int pos = itemViewHolder.getLayoutPosition();
                            if (mOnItemLongClickListener != null) {
                                mOnItemLongClickListener.onItemLongClick(v,pos);
                            }
                            // Returning true consumes the long press, so no click follows it.
                            return true;
                        }
                    }
            );
        }
    }

    /**
     * Detaches the old drawable's callback so it no longer invalidates this view, then makes the
     * view visible in case it had been hidden.
     */
    public static  void setImageView(ImageView v, Drawable drawable) {
        Drawable recycledDrawable = v.getDrawable();
        if (recycledDrawable != null) {
            recycledDrawable.setCallback(null);
        }

        v.setImageDrawable(drawable);
        v.setVisibility(View.VISIBLE);
    }

    public  void setImageView(ImageView v, String url) {
        Drawable recycledDrawable = v.getDrawable();
        if (recycledDrawable != null) {
            recycledDrawable.setCallback(null);
        }

        // Glide loads the URL into the view asynchronously; the view is made visible right away.
        GlideHelper.CreatedGlide()
                .load(url)
                .into(v);
        v.setVisibility(View.VISIBLE);
    }

    public void setOnItemClickListener(com.jx.market.common.interfaces.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(com.jx.market.common.interfaces.OnItemLongClickListener onItemLongClickListener) {
        mOnItemLongClickListener = onItemLongClickListener;
    }

    @Override
    public int getItemCount() {
        // The guard lets the count be read safely even when no map is set.
        return mDataSource == null ? 0 : mDataSource.size();
    }

    public AppItem getItem(int pos) {

        if (mDataSource == null || pos >= getItemCount()) {
            return null;
        }
        return mDataSource.getValue(pos);
    }

    /**
     * The item is stored under its mKey; the grid only shows it after refresh().
     */
    public void addData(AppItem item) {

        if (mDataSource != null) {
            mDataSource.put(item.mKey, item);
        }
    }

    /**
     * Removes by the item's mKey, so any item with that key is removed; call refresh() afterwards.
     */
    public void removeData(AppItem item) {
        if (mDataSource != null) {
            mDataSource.remove(item.mKey);
        }
    }

    public void removeData(String key) {
        if (mDataSource != null) {
            mDataSource.remove(key);
        }
    }
    
    public void refresh() {
    	notifyDataSetChanged();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView txtAppName;
        ImageView imgIcon;

        public ItemViewHolder(View itemView) {
            super(itemView);
            txtAppName = (TextView) itemView.findViewById(R.id.tv_name);
            imgIcon = (ImageView) itemView.findViewById(R.id.iv_logo);
        }
    }
}
