/*
 * Binds a list of app entries to RecyclerView rows, each with an icon, name, description, size, a
 * progress button and a delete link. Rows are read by position from an ordered map. In download
 * mode, the button's state comes from a task map keyed by package name; that map is fetched from
 * the session at construction or replaced through setDownloadingTask. Touches, clicks, long clicks
 * and confirmed deletes go to listeners set by the owner, which receive the row's current layout
 * position. Callers change data with addData and removeData, then call refresh so the rows are
 * bound again.
 */
package com.jx.market.common.apapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jx.market.R;
import com.jx.market.common.download.DownloadManager;
import com.jx.market.common.entity.AppItem;
import com.jx.market.common.entity.DownloadInfo;
import com.jx.market.common.interfaces.OnItemClickListener;
import com.jx.market.common.interfaces.OnItemLongClickListener;
import com.jx.market.common.interfaces.OnItemProgressButtonOnTouchUpListener;
import com.jx.market.common.session.Session;
import com.jx.market.common.util.ListOrderedMap;
import com.jx.market.common.util.ZyLog;
import com.jx.market.ui.v2.util.GlideHelper;
import com.jx.market.ui.view.DownloadProgressButton;

import java.util.HashMap;

public class DownloadingAdapter extends RecyclerView.Adapter<DownloadingAdapter.ItemViewHolder> {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Mode values for the constructor. The mode picks the idle button label and the delete dialog
     * tip, and only download mode loads the task map at construction.
     */
    public static final int FUN_TYPE_DOWLOAD = 0x01;//下载
    public static final int FUN_TYPE_UPDATE = 0x02;//更新

    /**
     * Any mode other than FUN_TYPE_DOWLOAD falls to the update label when a row is idle.
     */
    private int mFunType = 0;
    /**
     * Supports lookup by position for binding and by key for getItem(String). It is never null
     * once the constructor has run.
     */
    private ListOrderedMap mDataSource;
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;
    private OnItemProgressButtonOnTouchUpListener mOnItemProgressButtonOnTouchUpListener;
    private OnItemClickListener mOnDeleteClickListener;
    private boolean isInitItem = false;
    private Dialog mDialog;

    /**
     * In update mode this stays null unless setDownloadingTask supplies a map, so every row shows
     * the idle label.
     */
    private HashMap<String, DownloadInfo> mDownloadingTask;

    /**
     * A null data map is replaced with an empty one, so counting and lookups work before any data
     * arrives.
     */
    public DownloadingAdapter(Context context, ListOrderedMap data, int funcType) {
        mContext = context;
        if (data == null) {
            mDataSource = new ListOrderedMap();
        } else {
            mDataSource = data;
        }
        mLayoutInflater = LayoutInflater.from(mContext);
        mFunType = funcType;
        if (funcType == FUN_TYPE_DOWLOAD)
            mDownloadingTask = Session.get(mContext).getDownloadingList();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // The row layout is inflated with attachToRoot false because RecyclerView attaches the row
        // itself.
        return new ItemViewHolder(mLayoutInflater.inflate(R.layout.item_download, parent, false));
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder itemViewHolder, int position) {
        // The icon may be a ready Drawable or a URL string. Any other type leaves the recycled
        // image view untouched.
        final AppItem item = mDataSource.getValue(position);

        if (item.mIcon instanceof Drawable) {
            setImageView(itemViewHolder.icon, (Drawable) item.mIcon);
        } else if (item.mIcon instanceof String) {
            setImageView(itemViewHolder.icon, (String) item.mIcon);
        }

        itemViewHolder.txtAppName.setText(item.mAppName);
        itemViewHolder.txtDescible.setText(item.mInfo);
        itemViewHolder.txtSize.setText(item.mSize);
        ZyLog.i("MAK", "onBindViewHolder=" + position);
        // Button state comes from the task map only when it holds the row's package; otherwise
        // the row gets the idle label for the current mode.
        final String packageName = item.mPackageName;
        if (mDownloadingTask != null && mDownloadingTask.containsKey(packageName)) {
            DownloadInfo info = mDownloadingTask.get(packageName);
            // State 3 is used for a successful task, 2 for a paused one and 1 for any other
            // status. For example, a task paused at 40 shows "继续" with the bar at 40.
            if (info.mStatus == DownloadManager.Impl.STATUS_SUCCESS) {
                itemViewHolder.mDownloadProgressButton.setState(3);
                itemViewHolder.mDownloadProgressButton.setProgressText(info.mProgress, 100.0F, true);
            } else if (info.mStatus == DownloadManager.Impl.STATUS_PAUSED_BY_APP) {
                itemViewHolder.mDownloadProgressButton.setState(2);
                itemViewHolder.mDownloadProgressButton.setProgressText("继续", info.mProgressNumber, true);
            } else {
                itemViewHolder.mDownloadProgressButton.setState(1);
                itemViewHolder.mDownloadProgressButton.setProgressText(info.mProgress, info.mProgressNumber, false);
            }
        } else {
            itemViewHolder.mDownloadProgressButton.setState(0);
            if (mFunType == FUN_TYPE_DOWLOAD) {
                itemViewHolder.mDownloadProgressButton.setProgressText("下载", 0, false);
            } else
                itemViewHolder.mDownloadProgressButton.setProgressText("更新", 0, false);
        }
        // The touch listener is replaced on every bind. It tints the button while pressed and, on
        // release, reports the holder's current layout position, so a row that moved after binding
        // still reports its present index. Returning true consumes every event, so the button's
        // own click handling never runs.
        itemViewHolder.mDownloadProgressButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                DownloadProgressButton progressButton = (DownloadProgressButton) v;
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        progressButton.setBackgroundSecondColor(true);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        progressButton.setBackgroundSecondColor(false);
                        break;
                    case MotionEvent.ACTION_UP:
                        progressButton.setBackgroundSecondColor(false);
                        int layoutPosition = itemViewHolder.getLayoutPosition();
                        if (mOnItemProgressButtonOnTouchUpListener != null) {
                            mOnItemProgressButtonOnTouchUpListener.onItemProgressButtonOnTouchUp(v, layoutPosition);
                        }
                        break;
                }
                return true;
            }
        });
        // Deleting goes through a confirmation dialog. The delete listener is called only from
        // that dialog's confirm button.
        itemViewHolder.txtDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int layoutPosition = itemViewHolder.getLayoutPosition();
                showDeleDialog(layoutPosition);
            }
        });

        // A recycled holder already carries the click and long-click handlers from an earlier
        // bind. Those handlers read the layout position at click time, so installing them once per
        // holder is enough. The long-click handler is installed only when an item click listener
        // is set at bind time.
        if ((mOnItemClickListener != null) && itemViewHolder.itemView.hasOnClickListeners() == false) {
            ZyLog.d("ListAdapter", "setOnClickListener");
            itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int layoutPosition = itemViewHolder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(v, layoutPosition);
                }
            });
            itemViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    int layoutPosition = itemViewHolder.getLayoutPosition();
                    if (mOnItemLongClickListener != null) {
                        mOnItemLongClickListener.onItemLongClick(v, layoutPosition);
                    }
                    // The long press is consumed even with no listener, so no click follows it.
                    return true;
                }
            });
        }
    }


    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.mOnItemLongClickListener = onItemLongClickListener;
    }

    public void setOnItemProgressButtonOnTouchUpListener(OnItemProgressButtonOnTouchUpListener onItemProgressButtonOnTouchUpListener) {
        this.mOnItemProgressButtonOnTouchUpListener = onItemProgressButtonOnTouchUpListener;
    }

    public void setOnDeleteClickListener(OnItemClickListener onDeleteClickListener) {
        mOnDeleteClickListener = onDeleteClickListener;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        if (null != mDataSource) {
            count = mDataSource.size();
        }
        return count;
    }

    /**
     * An index at or beyond the count yields null. A negative index is not checked here.
     */
    public AppItem getItem(int index) {
        if (mDataSource != null && index < getItemCount()) {
            return mDataSource.getValue(index);
        }
        return null;
    }

    public AppItem getItem(String key) {
        if (mDataSource != null) {
            return mDataSource.getValue(key);
        }
        return null;
    }

    /**
     * The item is stored under its mKey, and the list is not redrawn until refresh is called.
     */
    public void addData(AppItem item) {
        if (mDataSource != null) {
            mDataSource.put(item.mKey, item);
        }
    }

    /**
     * The lookup key is the package name, not mKey, so the entry is found only when the two keys
     * match.
     */
    public void removeData(AppItem item) {
        if (mDataSource != null) {
            mDataSource.remove(item.mPackageName);
        }
    }

    public void removeData(String key) {
        if (mDataSource != null) {
            mDataSource.remove(key);
        }
    }

    /**
     * The new map changes button states only at the next bind, for example after refresh.
     */
    public void setDownloadingTask(HashMap<String, DownloadInfo> list) {
        mDownloadingTask = list;
    }

    /**
     * Returns null when no task map is set or the key is absent.
     */
    public DownloadInfo getDownloadInfo(String key) {
        if (mDownloadingTask != null)
            return mDownloadingTask.get(key);
        return null;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Toggles a button in place without rebinding. An idle or paused button goes to in progress
     * with the "暂停" label and its progress advanced by the given amount. An in-progress button
     * goes to paused with "继续", and a finished button is left alone. For example, a paused button
     * at 30 called with progress 5 becomes state 1 showing 35.
     */
    public void showButtonStatus(DownloadProgressButton button, int id, int progress) {
        if (button.isDownLoadFinish()) {
            return;
        }
        // 0: before download, 1: downloading, 2: paused
        if (button.getState() == 0 || button.getState() == 2) {
            button.setState(1);
            button.setProgressText("暂停", button.getProgress() + progress, false);
        } else {
            if (button.getState() == 1) {
                button.setState(2);
                button.setCurrentText("继续");
            }
        }
    }

    /**
     * Scales by display density and truncates: 250 dp at density 2.75 gives 687.5, which becomes
     * 687.
     */
    private int dp2px(int val) {
        float density = mContext.getResources().getDisplayMetrics().density;
        return (int) (val * density);
    }

    /**
     * A new dialog is built on each call, and update mode swaps in the update-task tip. The
     * position is captured when delete is tapped, so the delete listener receives the row's index
     * at that moment.
     */
    public void showDeleDialog(final int postion) {
        mDialog = new Dialog(mContext, R.style.mydialog);
        Window window = mDialog.getWindow();
        View view = mLayoutInflater.inflate(R.layout.popupwindow_del_layout, null);
        if (mFunType == FUN_TYPE_UPDATE) {
            TextView txt = (TextView) view.findViewById(R.id.txt_showtip);
            txt.setText(R.string.app_task_delete_update_tip);
        }
        mDialog.setContentView(view);
        // The dialog window is fixed at 250 by 240 dp, converted to pixels, whatever its content.
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = dp2px(250);
        lp.height = dp2px(240);
        window.setAttributes(lp);

        Button bt_ok = (Button) view.findViewById(R.id.btn_pop_delete);
        Button bt_no = (Button) view.findViewById(R.id.btn_pop_cancel);
        bt_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                mOnDeleteClickListener.onItemClick(v, postion);
            }
        });
        bt_no.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mDialog.dismiss();
            }
        });
        mDialog.show();
    }

    /**
     * Caches the row's child views once per holder, so binding does no view lookups.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView txtAppName;
        TextView txtDescible;
        TextView txtSize;
        TextView txtDelete;
        DownloadProgressButton mDownloadProgressButton;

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

    public void setImageView(ImageView view, Drawable d) {
        // Clearing the old drawable's callback detaches it from this view before it is replaced,
        // so it no longer asks the view to redraw.
        Drawable old = view.getDrawable();
        if (old != null) {
            old.setCallback(null);
        }
        view.setImageDrawable(d);
        view.setVisibility(View.VISIBLE);
    }

    public void setImageView(ImageView view, String url) {
        Drawable old = view.getDrawable();
        if (old != null) {
            old.setCallback(null);
        }
        // The image loads asynchronously through the shared Glide helper, while the view is made
        // visible right away.
        GlideHelper.CreatedGlide()
                .load(url)
                .into(view);
        view.setVisibility(View.VISIBLE);
    }
}
