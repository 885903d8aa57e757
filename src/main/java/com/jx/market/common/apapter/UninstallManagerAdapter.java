/*
 * Feeds a RecyclerView with installed-app rows taken from a ListOrderedMap of AppItem values; each
 * row shows a name, a version string, an icon and an uninstall button. Binding reads the item at a
 * position from the map, picks the label, loads the icon by package name through V2Utils or from a
 * String through the shared image loader, and wires click handlers. Those handlers report the
 * holder's current layout position to listeners the caller sets. The add and remove methods change
 * only the map, so callers must call refresh afterwards for the list to redraw.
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
import com.jx.market.common.session.Session;
import com.jx.market.common.util.ListOrderedMap;
import com.jx.market.common.util.ZyLog;
import com.jx.market.ui.v2.util.GlideHelper;
import com.jx.market.ui.v2.util.V2Utils;

public class UninstallManagerAdapter extends RecyclerView.Adapter<UninstallManagerAdapter.ItemViewHolder> {
    private LayoutInflater mLayoutInflater;
    private OnItemClickListener mOnItemClickDelButtonListener;
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;
    private Context mContext;
    /**
     * Entries added here are keyed by AppItem.mKey, and binding and getItem read them by position.
     * A null constructor argument is replaced by an empty map.
     */
    private ListOrderedMap mDataSource;

    public UninstallManagerAdapter(Context context, ListOrderedMap dataSource) {
        this.mContext = context;
        if (dataSource == null) {
            this.mDataSource = new ListOrderedMap();
        } else {
            this.mDataSource = dataSource;
        }
        this.mLayoutInflater = LayoutInflater.from(this.mContext);
    }

    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; passing the parent
        // still lets the row's layout params resolve.
        return new ItemViewHolder(this.mLayoutInflater.inflate(R.layout.item_uninstall, parent, false));
    }

    public void onBindViewHolder(final ItemViewHolder itemViewHolder, int position) {
        AppItem item = this.mDataSource.getValue(position);
        // This company build shows a custom name for the kids WeChat app
        if ("zunrui_custom".equals(Session.get(this.mContext).getJxCompany())
                && "com.tencent.wechatkids".equals(item.mPackageName)) {
            itemViewHolder.txtAppName.setText(this.mContext.getString(R.string.t12));
        } else {
            itemViewHolder.txtAppName.setText(item.mAppName);
        }
        itemViewHolder.txtVer.setText(item.mCurrentVersionString);
        // A Drawable in mIcon is not shown directly; a fresh icon is fetched by package name. A
        // String is passed to the image loader, and any other type leaves whatever icon a reused
        // row last showed.
        if (item.mIcon instanceof Drawable) {
            Drawable icon = V2Utils.getIconFromPackageName(item.mPackageName, this.mContext);
            setImageView(itemViewHolder.imgIcon, icon);
        } else if (item.mIcon instanceof String) {
            setImageView(itemViewHolder.imgIcon, (String) item.mIcon);
        }
        // A new listener is set on every bind, and it reads getLayoutPosition at click time so the
        // reported position stays right after rows move.
        itemViewHolder.txtUninstall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (UninstallManagerAdapter.this.mOnItemClickDelButtonListener != null) {
                    UninstallManagerAdapter.this.mOnItemClickDelButtonListener.onItemClick(view, itemViewHolder.getLayoutPosition());
                }
            }
        });
        // Row click and long-click handlers attach once per holder, on the first bind that happens
        // while a click listener is set; later binds of that view skip this because
        // hasOnClickListeners is then true. The long-click field is read at click time, so it can
        // be set later.
        if (this.mOnItemClickListener != null && !itemViewHolder.itemView.hasOnClickListeners()) {
            ZyLog.d("ListAdapter", "setOnClickListener");
            itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    UninstallManagerAdapter.this.mOnItemClickListener.onItemClick(view, itemViewHolder.getLayoutPosition());
                }
            });
            itemViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View view) {
                    if (UninstallManagerAdapter.this.mOnItemLongClickListener != null) {
                        UninstallManagerAdapter.this.mOnItemLongClickListener.onItemLongClick(view, itemViewHolder.getLayoutPosition());
                    }
                    // Returns true even when no long-click listener is set, so the long press is
                    // consumed and no click follows.
                    return true;
                }
            });
        }
    }

    /**
     * Clears the old drawable's callback before swapping so that drawable no longer refers back to
     * this view; static, so it needs no adapter state.
     */
    public static void setImageView(ImageView iv, Drawable icon) {
        Drawable oldIcon = iv.getDrawable();
        if (oldIcon != null) {
            oldIcon.setCallback(null);
        }
        iv.setImageDrawable(icon);
        iv.setVisibility(View.VISIBLE);
    }

    /**
     * Same detach step, then the address goes to the shared image loader, which fills the view.
     */
    public void setImageView(ImageView iv, String icon) {
        Drawable oldIcon = iv.getDrawable();
        if (oldIcon != null) {
            oldIcon.setCallback(null);
        }
        GlideHelper.CreatedGlide().load(icon).into(iv);
        iv.setVisibility(View.VISIBLE);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.mOnItemLongClickListener = listener;
    }

    public void setOnItemClickDelButtonListener(OnItemClickListener listener) {
        this.mOnItemClickDelButtonListener = listener;
    }

    public int getItemCount() {
        if (this.mDataSource == null) {
            return 0;
        }
        return this.mDataSource.size();
    }

    /**
     * Returns null for positions at or past the count.
     */
    public AppItem getItem(int position) {
        if (this.mDataSource == null || position >= getItemCount()) {
            return null;
        }
        return this.mDataSource.getValue(position);
    }

    /**
     * put replaces any entry with the same key; nothing is redrawn here.
     */
    public void addData(AppItem appItem) {
        if (this.mDataSource != null) {
            this.mDataSource.put(appItem.mKey, appItem);
        }
    }

    public void removeData(AppItem data) {
        if (this.mDataSource != null) {
            this.mDataSource.remove(data.mKey);
        }
    }

    public void removeData(String key) {
        if (this.mDataSource != null) {
            this.mDataSource.remove(key);
        }
    }

    /**
     * Call after addData or removeData so the change appears on screen.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Caches the four child views of an item_uninstall row.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView txtAppName;
        TextView txtUninstall;
        ImageView imgIcon;
        TextView txtVer;

        public ItemViewHolder(View view) {
            super(view);
            this.txtAppName = (TextView) view.findViewById(R.id.txt_name);
            this.txtUninstall = (TextView) view.findViewById(R.id.txt_uninstall);
            this.imgIcon = (ImageView) view.findViewById(R.id.ige_icon);
            this.txtVer = (TextView) view.findViewById(R.id.txt_ver);
        }
    }
}
