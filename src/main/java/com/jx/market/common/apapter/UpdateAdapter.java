/*
 * Feeds a RecyclerView with rows for apps to download or update; each row shows an icon, a name,
 * two info lines, an action button and a delete text. It keeps two stores. Rows are bound, counted
 * and clicked by position from the ArrayList listItem, while the ListOrderedMap mDataSource, keyed
 * by package name, is reached only through the key-based add, get, remove, clear and data-source
 * methods. mFunType selects the update variant, which hides the delete text and changes the tip in
 * the delete dialog. Pressing delete opens a confirmation dialog whose delete button passes the
 * row position to the delete listener.
 */
package com.jx.market.common.apapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jx.market.R;
import com.jx.market.common.entity.AppItem;
import com.jx.market.common.interfaces.OnItemClickListener;
import com.jx.market.common.interfaces.OnItemLongClickListener;
import com.jx.market.common.interfaces.OnItemProgressButtonOnTouchUpListener;
import com.jx.market.common.util.ListOrderedMap;
import com.jx.market.common.util.Utils;
import com.jx.market.common.util.ZyLog;
import com.jx.market.ui.v2.util.GlideHelper;
import com.jx.market.ui.v2.util.V2Utils;
import com.jx.market.ui.view.DownloadProgressButton;

import java.util.ArrayList;
import java.util.List;

public class UpdateAdapter extends RecyclerView.Adapter<UpdateAdapter.ItemViewHolder> {
    public static final int FUN_TYPE_DOWLOAD = 1;
    public static final int FUN_TYPE_UPDATE = 2;
    private LayoutInflater mLayoutInflater;
    private OnItemClickListener mOnDeleteClickListener;
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;
    private OnItemProgressButtonOnTouchUpListener mOnItemProgressButtonOnTouchUpListener;
    private Dialog mDialog;
    private Context mContext;
    /**
     * Stays 0 unless a constructor sets it; in this class only FUN_TYPE_UPDATE changes behaviour.
     */
    private int mFunType = 0;
    private ListOrderedMap mDataSource;
    private boolean isInitItem = false;
    /**
     * Starts empty so the map constructor still leaves a list to bind from; the list constructor
     * replaces it with the caller's list, kept by reference.
     */
    private ArrayList<AppItem> listItem = new ArrayList<>();

    class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView txtAppName;
        TextView txtDescible;
        TextView txtSize;
        TextView txtUpgrade;
        TextView txtDelete;
        ImageView icon;

        public ItemViewHolder(View view) {
            super(view);
            this.icon = (ImageView) view.findViewById(R.id.ige_icon);
            this.txtAppName = (TextView) view.findViewById(R.id.txt_name);
            this.txtDescible = (TextView) view.findViewById(R.id.txt_download_describe);
            this.txtSize = (TextView) view.findViewById(R.id.txt_size);
            this.txtUpgrade = (TextView) view.findViewById(R.id.btn_download);
            this.txtDelete = (TextView) view.findViewById(R.id.txt_delete);
        }
    }

    public UpdateAdapter(Context context, ListOrderedMap dataSource, int funType) {
        this.mContext = context;
        if (dataSource == null) {
            this.mDataSource = new ListOrderedMap();
        } else {
            this.mDataSource = dataSource;
        }
        this.mLayoutInflater = LayoutInflater.from(this.mContext);
        this.mFunType = funType;
    }

    /**
     * mDataSource stays null with this constructor, so the map-based methods then do nothing or
     * return null.
     */
    public UpdateAdapter(Context context, ArrayList<AppItem> list, int funType) {
        this.mContext = context;
        this.listItem = list;
        this.mLayoutInflater = LayoutInflater.from(this.mContext);
        this.mFunType = funType;
    }

    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(this.mLayoutInflater.inflate(R.layout.item_upgrade, parent, false));
    }

    public void onBindViewHolder(final ItemViewHolder itemViewHolder, int position) {

        // Rows always come from listItem, whichever constructor was used.
        AppItem item = this.listItem.get(position);
        if (item.mIcon instanceof Drawable) {
            Drawable icon = V2Utils.getIconFromPackageName(item.mPackageName, this.mContext);
            setImageView(itemViewHolder.icon, icon);
        } else if (item.mIcon instanceof String) {
            setImageView(itemViewHolder.icon, (String) item.mIcon);
        }

        itemViewHolder.txtAppName.setText(item.mAppName);
        itemViewHolder.txtDescible.setText(item.mInfo);
        itemViewHolder.txtSize.setText(item.mInfo2);
        // INVISIBLE keeps the delete text's space, so the row layout does not shift. In other
        // modes nothing here resets a reused row.
        if (this.mFunType == FUN_TYPE_UPDATE) {
            itemViewHolder.txtDelete.setText(this.mContext.getString(R.string.t9));
            itemViewHolder.txtDelete.setVisibility(View.INVISIBLE);
        }
        // Action-button clicks go to the progress-button listener, with the position read at click
        // time.
        itemViewHolder.txtUpgrade.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int position = itemViewHolder.getLayoutPosition();
                if (mOnItemProgressButtonOnTouchUpListener != null) {
                    mOnItemProgressButtonOnTouchUpListener.onItemProgressButtonOnTouchUp(view, position);
                }
            }
        });

        itemViewHolder.txtDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = itemViewHolder.getLayoutPosition();
                showDeleDialog(position);
            }
        });

        // As with the row handlers, these attach once per holder on the first bind that happens
        // while a click listener is set, because hasOnClickListeners blocks later binds.
        if (this.mOnItemClickListener != null && !itemViewHolder.itemView.hasOnClickListeners()) {
            ZyLog.d("ListAdapter", "setOnClickListener");
            itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = itemViewHolder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(view, position);
                }
            });

            itemViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    int position = itemViewHolder.getLayoutPosition();
                    if (mOnItemLongClickListener != null) {
                        mOnItemLongClickListener.onItemLongClick(view, position);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Partial rebind: with no payloads the full bind runs; with payloads only a log line is
     * written and the views keep their content.
     */
    public void onBindViewHolder(ItemViewHolder holder, int position, List<Object> payloads) {
        if (payloads.isEmpty()) {
            this.onBindViewHolder(holder, position);
        } else {
            AppItem item = this.listItem.get(position);
            Utils.D("onBindViewHolder() payloads position=" + position);
        }

    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.mOnItemLongClickListener = listener;
    }

    public void setOnItemProgressButtonOnTouchUpListener(OnItemProgressButtonOnTouchUpListener listener) {
        this.mOnItemProgressButtonOnTouchUpListener = listener;
    }

    public void setOnDeleteClickListener(OnItemClickListener listener) {
        this.mOnDeleteClickListener = listener;
    }


    public void setListItem(ArrayList<AppItem> listItem) {
        // Stores a shallow clone, so later changes to the caller's list do not reach the adapter,
        // though both lists share the same AppItem objects.
        this.listItem = (ArrayList) listItem.clone();
        notifyDataSetChanged();
    }

    public int getItemCount() {
        return this.listItem != null ? this.listItem.size() : 0;
    }

    public AppItem getItem(int position) {
        // Returns null for positions at or past the end.
        return this.listItem != null && position < this.getItemCount() ? this.listItem.get(position) : null;
    }

    public void setItem(int position, AppItem item) {
        // Positions at or past the end are ignored, and nothing is redrawn.
        if (this.listItem != null && position < this.getItemCount()) {
            this.listItem.set(position, item);
        }

    }

    public AppItem getItem(String key) {
        return this.mDataSource != null ? this.mDataSource.getValue(key) : null;
    }

    public void addData(AppItem appItem) {
        if (this.mDataSource != null) {
            // Keyed by package name, so a second item for the same package replaces the first;
            // nothing is redrawn.
            this.mDataSource.put(appItem.mPackageName, appItem);
        }

    }

    public void removeData(AppItem data) {
        if (this.mDataSource != null) {
            this.mDataSource.remove(data.mPackageName);
            // This removal redraws, while removeData(String) and addData do not.
            this.notifyDataSetChanged();
        }

    }

    public void removeData(int position) {
        if (this.listItem != null) {
            // Nothing is redrawn here; removeDataByPkgName calls notifyDataSetChanged itself after
            // this call.
            this.listItem.remove(position);
        }

    }

    public void removeData(String key) {
        if (this.mDataSource != null) {
            this.mDataSource.remove(key);
        }
    }

    /**
     * Removes the first row whose package name matches, then returns at once so the loop never
     * continues over the list it just changed; with no match, nothing happens.
     */
    public void removeDataByPkgName(String pkgName) {
        int i = 0;
        for (AppItem item : this.listItem) {
            if (item.mPackageName.equals(pkgName)) {
                this.removeData(i);
                this.notifyDataSetChanged();
                return;
            }
            ++i;
        }
    }

    public ListOrderedMap getDataSource() {
        return this.mDataSource;
    }

    public void clearData() {
        // Redraws only when there was something to clear.
        if (this.mDataSource != null && this.mDataSource.size() > 0) {
            this.mDataSource.clear();
            this.notifyDataSetChanged();
        }

    }

    public void setDataSource(ListOrderedMap dataSource) {
        // Nothing is redrawn here.
        this.mDataSource = dataSource;
    }

    public void refresh() {
        notifyDataSetChanged();
    }


    /**
     * After a finished download the button is left unchanged. Otherwise the button alternates:
     * state 0 or 2 goes to 1, with its progress advanced by progress, and state 1 goes to 2. Any
     * other state is left alone.
     */
    public void showButtonStatus(DownloadProgressButton btnShow, int position, int progress) {
        if (btnShow.isDownLoadFinish()) {
            return;
        }


        // Example: a button in state 0 with progress 30, called with progress 5, moves to state 1
        // showing t10 at 35; the next call moves it to state 2 showing t11.
        if (btnShow.getState() == 0 || btnShow.getState() == 2) {
            btnShow.setState(1);
            btnShow.setProgressText(this.mContext.getString(R.string.t10), btnShow.getProgress() + progress, false);
        } else if (btnShow.getState() == 1) {
            btnShow.setState(2);
            btnShow.setCurrentText(mContext.getString(R.string.t11));
        }
    }

    /**
     * Truncates toward zero: 250 dp at density 2.75 gives 687.5, returned as 687.
     */
    private int dp2px(int dpValue) {
        float scale = this.mContext.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale);
    }

    /**
     * Builds a new dialog on every call and keeps it in mDialog, replacing any earlier reference;
     * pos is captured for the delete button.
     */
    public void showDeleDialog(int pos) {
        mDialog = new Dialog(mContext, R.style.mydialog);
        Window dlgwin = mDialog.getWindow();
        View popupwindow_view = mLayoutInflater.inflate(R.layout.popupwindow_del_layout, null);
        if (mFunType == FUN_TYPE_UPDATE) {
            TextView showTip = (TextView) popupwindow_view.findViewById(R.id.txt_showtip);
            showTip.setText(R.string.app_task_delete_update_tip);
        }
        mDialog.setContentView(popupwindow_view);

        WindowManager.LayoutParams lp = dlgwin.getAttributes();
        // Fixes the window at 250 by 240 dp, converted to pixels for the current screen density.
        lp.width = dp2px(250);
        lp.height = dp2px(240);
        dlgwin.setAttributes(lp);

        Button btnPopDel = (Button) popupwindow_view.findViewById(R.id.btn_pop_delete);
        Button btnPopCancel = (Button) popupwindow_view.findViewById(R.id.btn_pop_cancel);
        btnPopDel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The dialog closes before the listener runs, so the listener works with the
                // dialog already gone.
                mDialog.dismiss();
                mOnDeleteClickListener.onItemClick(view, pos);
            }
        });
        btnPopCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });

        mDialog.show();
    }

    /**
     * Clears the old drawable's callback before the new drawable replaces it.
     */
    public void setImageView(ImageView iv, Drawable icon) {
        Drawable oldIcon = iv.getDrawable();
        if (oldIcon != null) {
            oldIcon.setCallback(null);
        }
        iv.setImageDrawable(icon);
        iv.setVisibility(View.VISIBLE);
    }

    /**
     * Same detach step, then the address goes to the shared image loader.
     */
    public void setImageView(ImageView iv, String icon) {
        Drawable oldIcon = iv.getDrawable();
        if (oldIcon != null) {
            oldIcon.setCallback(null);
        }
        GlideHelper.CreatedGlide().load(icon).into(iv);
        iv.setVisibility(View.VISIBLE);
    }
}
