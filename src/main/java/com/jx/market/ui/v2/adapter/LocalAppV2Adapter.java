/*
 * Shows a list of apps in a RecyclerView, reading each row by position from a ListOrderedMap whose
 * entries are keyed by each AppItem's mKey. onBindViewHolder fills in the name and icon, then
 * attaches click and long-click listeners once per item view. The long-click listener reads its
 * listener field only at click time, so that listener may be set after binding. addData and
 * removeData change the map without notifying the RecyclerView, so callers must call refresh
 * afterwards for the list to redraw.
 */
package com.jx.market.ui.v2.adapter;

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
import com.jx.market.common.session.Session;
import com.jx.market.common.util.ListOrderedMap;
import com.jx.market.common.util.ZyLog;
import com.jx.market.ui.v2.util.GlideHelper;
import com.jx.market.ui.v2.util.V2Utils;
import com.makeramen.roundedimageview.RoundedImageView;

public class LocalAppV2Adapter extends RecyclerView.Adapter<LocalAppV2Adapter.ItemViewHolder> {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Never null after construction, because a null map passed to the constructor is replaced by
     * an empty one.
     */
    private ListOrderedMap mDataSource;

    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;
    private OnItemClickListener mOnItemClickDelButtonListener;

    public LocalAppV2Adapter(Context context, ListOrderedMap data) {
        mContext = context;
        if (data == null) {
            mDataSource = new ListOrderedMap();
        } else {
            mDataSource = data;
        }
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(mLayoutInflater.inflate(R.layout.v2_item_app, parent, false));
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder itemViewHolder, int position) {
        // getValue looks the entry up by its index in the map, so the row order follows the map's
        // own ordering.
        AppItem app = mDataSource.getValue(position);

        // For one specific company setting combined with one specific package, a fixed label
        // replaces the app's own name; every other app shows mAppName.
        if("zunrui_custom".equals(Session.get(mContext).getJxCompany()) && "com.tencent.wechatkids".equals(app.mPackageName)){
            itemViewHolder.txtAppName.setText("学生微信");
        }else{
            itemViewHolder.txtAppName.setText(app.mAppName);
        }
        // A Drawable icon is not drawn directly: the icon is loaded again from the package name. A
        // String icon is treated as an image address for Glide. Any other type leaves whatever
        // image the recycled view showed last.
        if (app.mIcon instanceof Drawable) {
            Drawable iconDrawable = V2Utils.getIconFromPackageName(app.mPackageName, mContext);
            setImageView(itemViewHolder.imgIcon, iconDrawable);
        } else if (app.mIcon instanceof String) {
            setImageView(itemViewHolder.imgIcon, (String) app.mIcon);
        }

        // Listeners are attached only if the click listener was set before the row is bound.
        if (null != mOnItemClickListener) {
            // A recycled view that already holds listeners returns here, so listeners are set once
            // per view rather than on every bind.
            if(itemViewHolder.itemView.hasOnClickListeners()) {
                return;
            }
            ZyLog.d("ListAdapter","setOnClickListener");
            itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getLayoutPosition gives the row's current position at click time, so the
                    // same listener stays correct after the view is rebound to another row.
                    final int position = itemViewHolder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(v, position);
                }
            });
            itemViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final int position = itemViewHolder.getLayoutPosition();
                    if (mOnItemLongClickListener != null) {
                        mOnItemLongClickListener.onItemLongClick(v,position);
                    }
                    // Returning true consumes the long press even when no long-click listener is
                    // set, so no ordinary click follows it.
                    return true;
                }
            });
        }
    }
    /**
     * 设置Img
     *
     * @param view
     * @param icon
     */
    public static void setImageView(ImageView view, Drawable icon) {
        // The old drawable's callback is cleared before it is replaced, so the drawable no longer
        // points back at this view.
        final Drawable drawable = view.getDrawable();
        if (drawable != null) {
            drawable.setCallback(null);
        }
        view.setImageDrawable(icon);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * 设置Img
     *
     * @param view
     * @param iconUrl glide
     */
    public void setImageView(ImageView view, String iconUrl) {
        final Drawable drawable = view.getDrawable();
        if (drawable != null) {
            drawable.setCallback(null);
        }
        // Glide loads the image asynchronously into the view, which is made visible right away,
        // before the image arrives.
        GlideHelper.CreatedGlide().load(iconUrl).into(view);
        view.setVisibility(View.VISIBLE);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        mOnItemLongClickListener = onItemLongClickListener;
    }

    @Override
    public int getItemCount() {
        return mDataSource == null ? 0 : mDataSource.size();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView txtAppName;
        RoundedImageView imgIcon;
        public ItemViewHolder(View itemView) {
            super(itemView);
            txtAppName = (TextView) itemView.findViewById(R.id.item_tv);
            imgIcon = (RoundedImageView) itemView.findViewById(R.id.item_iv);
        }
    }

    public AppItem getItem(int position) {
        // Only the upper bound is checked, so a negative position is passed on to getValue.
        if (mDataSource != null && position < getItemCount()) {
            return mDataSource.getValue(position);
        }
        return null;
    }

    /**
     * 增加一条数据
     *
     */
    public void addData(AppItem app) {
        if (mDataSource != null) {
            // The RecyclerView is not notified here; call refresh after adding so the new row
            // appears.
            mDataSource.put(app.mKey, app);
        }
    }

    public void removeData(AppItem app){
        if (mDataSource != null) {
            mDataSource.remove(app.mKey);
        }
    }

    public void removeData(String key){
        if (mDataSource != null) {
            mDataSource.remove(key);
        }
    }

    /**
     * Signals a full data change and rebinds every visible row; this is how changes made through
     * addData and removeData reach the screen.
     */
    public void refresh(){
        notifyDataSetChanged();
    }
}
