/*
 * Binds AppItem rows into a RecyclerView list of downloads or updates, showing icon, name,
 * version, size, a delete/ignore link and a DownloadProgressButton whose state follows the item's
 * status and progress. Rows are read from listItem, which supplies the count, full binds and
 * payload binds. The ListOrderedMap in mDataSource is a second, package-name-keyed store that only
 * the map methods read or change. Touches, clicks, long clicks and confirmed deletions are
 * reported to listeners the caller registers, passing the holder's layout position at the time of
 * the event.
 */
package com.jx.market.common.apapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.jx.market.common.widget.IosAlertDialog;
import com.jx.market.ui.v2.util.GlideHelper;
import com.jx.market.ui.view.DownloadProgressButton;

import java.util.ArrayList;
import java.util.List;

public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.ItemViewHolder> {

    /**
     * Function types picked at construction; they decide the button label for items with mId 0 and
     * the text of the delete link.
     */
    public static final int FUN_TYPE_DOWLOAD = 1;
    public static final int FUN_TYPE_UPDATE = 2;
    private Context mContext;
    private ListOrderedMap mDataSource;
    private LayoutInflater mLayoutInflater;
    private Dialog mDialog;
    /**
     * Stays 0 unless a constructor sets it; 0 matches neither constant, so such an adapter labels
     * idle buttons "更新" like the update mode.
     */
    private int mFunType = 0;
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;
    private OnItemClickListener mOnDeleteClickListener;
    private OnItemProgressButtonOnTouchUpListener mOnItemProgressButtonOnTouchUpListener;
    private boolean isInitItem = false;
    private ArrayList<AppItem> listItem = new ArrayList<>();

    /**
     * A null map is replaced by an empty ListOrderedMap so the map methods always have a store;
     * listItem keeps its empty default until setListItem is called.
     */
    public DownloadAdapter(Context context, ListOrderedMap dataSource,int functype) {
        mContext = context;
        if (dataSource == null) {
            mDataSource = new ListOrderedMap();
        } else {
            mDataSource = dataSource;
        }
        mLayoutInflater = LayoutInflater.from(context);
        this.mFunType = functype;
    }

    /**
     * Keeps the caller's list itself, not a copy, and leaves mDataSource null, which turns every
     * map method into a no-op.
     */
    public DownloadAdapter(Context context,ArrayList<AppItem> itemList,int functype) {
        mContext = context;
        listItem = itemList;
        mLayoutInflater = LayoutInflater.from(context);
        this.mFunType = functype;
    }


    @Override
    public DownloadAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = mLayoutInflater.inflate(R.layout.item_download, parent, false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final DownloadAdapter.ItemViewHolder itemViewHolder, int position) {

        // Only string icons are loaded; for any other mIcon type the ImageView keeps whatever a
        // recycled holder last showed.
        AppItem appItem = listItem.get(position);
        if (appItem.mIcon instanceof  String){
            setImageView(itemViewHolder.icon,(String)appItem.mIcon);
        }
        itemViewHolder.txtAppName.setText(appItem.mAppName);
        itemViewHolder.txtDescible.setText("版本:" + appItem.mCurrentVersion);
        itemViewHolder.txtSize.setText(appItem.mInfo);

        // Only update mode changes the link text (to "忽略此版本"); in download mode the layout's own
        // text is left as is.
        if ( mFunType == FUN_TYPE_UPDATE ){
            itemViewHolder.txtDelete.setText("忽略此版本");
        }

        // Items with a non-zero mId get a button state from mStatus: 46, 45 and 44 map to states
        // 3, 2 and 1, and any other value to state 0. For example mStatus 44 with mProgress 30
        // gives state 1, text "30%" and progress 30.
        if ( appItem.mId != 0 ){
            if (appItem.mStatus == 46 ){
                itemViewHolder.mDownloadProgressButton.setState(3);
                itemViewHolder.mDownloadProgressButton.setProgressText(appItem.mInfo,100,true);
            }else if (appItem.mStatus == 45 ){
                itemViewHolder.mDownloadProgressButton.setState(2);
                itemViewHolder.mDownloadProgressButton.setProgressText("暂停",appItem.mProgress,true);
            }else if (appItem.mStatus == 44 ){
                itemViewHolder.mDownloadProgressButton.setState(1);
                itemViewHolder.mDownloadProgressButton.setProgressText(appItem.mProgress + "%",appItem.mProgress,false);
            }else{
                itemViewHolder.mDownloadProgressButton.setState(0);
                itemViewHolder.mDownloadProgressButton.setProgressText("下载",0,false);
            }
        }else {
            // With mId 0 the button is idle and its label depends only on the function type.
            itemViewHolder.mDownloadProgressButton.setState(0);
            if (mFunType == FUN_TYPE_DOWLOAD ){
                itemViewHolder.mDownloadProgressButton.setProgressText("下载",0,false);
            }else {
                itemViewHolder.mDownloadProgressButton.setProgressText("更新",0,false);
            }
        }

        // Returning true consumes every touch event, so the button's own click handling never
        // runs; the up event is the only action forwarded.
        itemViewHolder.mDownloadProgressButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                DownloadProgressButton btn = (DownloadProgressButton)v;
                switch (event.getAction() ) {
                    case MotionEvent.ACTION_DOWN:
                        btn.setBackgroundSecondColor(true);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        btn.setBackgroundSecondColor(false);
                        break;
                    case MotionEvent.ACTION_UP:
                        btn.setBackgroundSecondColor(false);
                        int position = itemViewHolder.getLayoutPosition();
                        // The position is read at release time and range-checked, because the
                        // holder may have been rebound or moved since it was bound.
                        if (mOnItemProgressButtonOnTouchUpListener != null && position >= 0 && position < getItemCount()){
                            mOnItemProgressButtonOnTouchUpListener.onItemProgressButtonOnTouchUp(v,position);
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        itemViewHolder.txtDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = itemViewHolder.getLayoutPosition();
                showDeleDialog(position);
            }
        });

        // The hasOnClickListeners check installs the click and long-click listeners once per
        // holder instead of on every rebind. They read the layout position when fired, so a
        // recycled holder still reports its current row. If no item click listener is set at bind
        // time, the long-click listener is not installed either.
        if (mOnItemClickListener != null && !itemViewHolder.itemView.hasOnClickListeners()) {
            ZyLog.d("ListAdapter","setOnClickListener");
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
                    // Returns true even when no long-click listener is registered, so the long
                    // press is always consumed.
                    return true;
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position, List<Object> payloads) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            AppItem appItem = listItem.get(position);
            Utils.D("onBindViewHolder() payloads position="+position);
            if ( appItem.mId != 0 ){
                if (appItem.mStatus == 46 ){
                    holder.mDownloadProgressButton.setState(3);
                    holder.mDownloadProgressButton.setProgressText(appItem.mInfo,100,true);
                }else if (appItem.mStatus == 45 ){
                    holder.mDownloadProgressButton.setState(2);
                    holder.mDownloadProgressButton.setProgressText("暂停",appItem.mProgress,true);
                }else if (appItem.mStatus == 44 ){
                    holder.mDownloadProgressButton.setState(1);
                    holder.mDownloadProgressButton.setProgressText(appItem.mProgress + "%",appItem.mProgress,false);
                }else{
                    holder.mDownloadProgressButton.setState(0);
                    holder.mDownloadProgressButton.setProgressText("下载",0,false);
                }
            }else {
                holder.mDownloadProgressButton.setState(0);
                if (mFunType == FUN_TYPE_DOWLOAD ){
                    holder.mDownloadProgressButton.setProgressText("下载",0,false);
                }else {
                    holder.mDownloadProgressButton.setProgressText("更新",0,false);
                }
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        mOnItemLongClickListener = onItemLongClickListener;
    }

    public void setOnItemProgressButtonOnTouchUpListener(OnItemProgressButtonOnTouchUpListener onItemProgressButtonOnTouchUpListener) {
        mOnItemProgressButtonOnTouchUpListener = onItemProgressButtonOnTouchUpListener;
    }

    public void setOnDeleteClickListener(OnItemClickListener clickListener) {
        mOnDeleteClickListener = clickListener;
    }

    public void setListItem(ArrayList<AppItem> itemlist) {
        // ArrayList.clone makes a shallow copy, so later changes to the caller's list do not reach
        // the adapter, but the AppItem objects are shared.
        listItem = (ArrayList<AppItem>)itemlist.clone();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (listItem != null)
            return listItem.size();
        return 0;
    }

    /**
     * Returns null instead of throwing for a null list or a position outside 0 to count-1.
     */
    public AppItem getItem(int position) {
        if (listItem != null && ( position >= 0 && position < getItemCount() )){
            return listItem.get(position);
        }
        return null;
    }

    /**
     * Only the upper bound is checked, so callers must pass a non-negative position. Nothing is
     * notified here; the caller must trigger a rebind, for instance with a payload so that only
     * the button refreshes.
     */
    public void setItem(int position,AppItem appItem){
        if (listItem != null && position < getItemCount() ){
            listItem.set(position,appItem);
        }
    }

    /**
     * Looks up mDataSource by key, not listItem, and returns null when the map is null.
     */
    public AppItem getItem(String key) {
        AppItem item = null;
        if (mDataSource != null) {
            item = mDataSource.getValue(key);
        }

        return item;
    }

    /**
     * Keys the item by its package name, so adding a second item with the same package goes to the
     * same key; no notification is sent.
     */
    public void addData(AppItem itemData) {
        if (mDataSource != null) {
            mDataSource.put(itemData.mPackageName, itemData);
        }
    }

    public void removeData(AppItem itemData) {
        if (mDataSource != null) {
            mDataSource.remove(itemData.mPackageName);
            notifyDataSetChanged();
        }
    }

    /**
     * Removes from listItem without notifying; removeDataByPkgName pairs it with
     * notifyItemRemoved.
     */
    public void removeData(int position) {
        if (listItem != null) {
            listItem.remove(position);
        }
    }

    public void removeData(String key) {
        if (mDataSource != null) {
            mDataSource.remove(key);
        }
    }

    public void removeDataByPkgName(String pkgname){
        int i = 0;
        // Removes only the first match and returns at once, which also avoids continuing a
        // for-each loop over a list that has just changed. For example, with packages a, b, c and
        // pkgname b, index 1 is removed and notified.
        for (AppItem item : listItem ){
            if (item.mPackageName.equals(pkgname)){
                removeData(i);
                notifyItemRemoved(i);
                return;
            }
            i++;
        }
    }

    public ListOrderedMap getDataSource() {
        return mDataSource;
    }

    public void clearData() {
        // Notifies only when the map held entries; an empty or null map causes no redraw.
        if (mDataSource != null && mDataSource.size() > 0) {
            mDataSource.clear();

            notifyDataSetChanged();
        }
    }

    public void setDataSource(ListOrderedMap dataSource) {
        mDataSource = dataSource;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Toggles the button without touching the item. State 0 or 2 becomes 1 with text "暂停" and
     * progress raised by percentages, so state 2 at progress 40 with percentages 5 becomes state 1
     * at 45. State 1 becomes 2 with text "继续". Any other state, or a finished download, is left
     * unchanged.
     */
    public void showButtonStatus(DownloadProgressButton btn, int clicks, int percentages) {
        if (btn.isDownLoadFinish()) {
            return;
        }
        if (btn.getState() == 0 || btn.getState() == 2) {
            btn.setState(1);
            btn.setProgressText("暂停", btn.getProgress() + percentages, false);
        } else if (btn.getState() == 1) {
            btn.setState(2);
            btn.setCurrentText("继续");
        }

    }

    /**
     * Scales by screen density and truncates, so 3 dp at density 1.5 gives 4.5, stored as 4.
     */
    private int dp2px(int dp) {
        return (int) (dp * mContext.getResources().getDisplayMetrics().density);
    }

    /**
     * Looks up each child view once per inflated row, so binds can reuse the references without
     * calling findViewById again.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView txtAppName, txtDescible, txtSize;
        DownloadProgressButton mDownloadProgressButton;
        TextView txtDelete;

        public ItemViewHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.ige_icon);
            txtAppName = (TextView) itemView.findViewById(R.id.txt_name);
            txtDescible = (TextView) itemView.findViewById(R.id.txt_download_describe);
            txtSize = (TextView) itemView.findViewById(R.id.txt_size);
            mDownloadProgressButton = (DownloadProgressButton) itemView.findViewById(R.id.btn_download);
            txtDelete = (TextView) itemView.findViewById(R.id.txt_delete);
        }
    }

    /**
     * The dialog cannot be dismissed by cancel, so the user has to pick a button. Delete only
     * forwards the captured position to mOnDeleteClickListener, so removing the row is up to that
     * listener; the cancel handler has no code of its own.
     */
    public void showDeleDialog(final int postion) {
        IosAlertDialog dialog = new IosAlertDialog(mContext).builder();
        dialog.setCancelable(false);
        dialog.setTitle(mContext.getString(R.string.kindly_reminder));
        dialog.setMsg(mContext.getString(R.string.app_task_delete_update_tip))
                .setPositiveButton(mContext.getString(R.string.delete), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnDeleteClickListener != null) {
                            mOnDeleteClickListener.onItemClick(v, postion);
                        }
                    }
                })
                .setNegativeButton(mContext.getString(R.string.cancel), new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }).show();
    }

    // Detach the previous drawable's callback before replacing the image
    public void setImageView(ImageView imageView, Drawable drawable){
        Drawable keepDrawable = imageView.getDrawable();
        if (keepDrawable != null){
            keepDrawable.setCallback(null);
        }

        imageView.setImageDrawable(drawable);
        imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the old drawable's callback as the Drawable overload does, then starts a GlideHelper
     * load that fills the view later; the view is made visible at once.
     */
    public void setImageView(ImageView imageView,String imageUrl){
        Drawable keepDrawable = imageView.getDrawable();
        if (keepDrawable != null){
            keepDrawable.setCallback(null);
        }
        GlideHelper.CreatedGlide().load(imageUrl).into(imageView);
        imageView.setVisibility(View.VISIBLE);
    }
}
