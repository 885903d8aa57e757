/*
 * Builds a fixed settings menu in a RecyclerView from two parallel arrays of resource IDs, so row
 * i shows the label mNames[i] and the icon mIcons[i]. The row whose icon is the update icon also
 * shows a badge with the pending upgrade count read from Session, and it reports that count to
 * OnUpdateAppListener while binding. The row count depends on mNames alone. clearData empties the
 * menu by nulling that array, and initData restores the same seven entries; the caller must notify
 * the adapter before either change shows.
 */
package com.jx.market.ui.v2.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jx.market.R;
import com.jx.market.common.session.Session;
import com.makeramen.roundedimageview.RoundedImageView;

public class SettingRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private OnItemClickListener mListener; // 自定义点击事件接口
    private Context context;
    /**
     * Index-aligned with mNames, so reordering one array without the other pairs icons with the
     * wrong labels.
     */
    private int[] mIcons = {
            R.drawable.icon_account,
            R.drawable.icon_install,
            R.drawable.icon_download,
            R.drawable.icon_update,
            R.drawable.icon_del,
            R.drawable.icon_setting,
            R.drawable.icon_search2};
    /**
     * Sets the row count through getItemCount and must match mIcons in length, because every bound
     * position indexes both arrays.
     */
    private int[] mNames = {
            R.string.menu_0,
            R.string.menu_00,
            R.string.menu_1,
            R.string.menu_2,
            R.string.menu_3,
            R.string.menu_4,
            R.string.menu_01};
    /**
     * Called each time the update row is bound with a count above zero, so it can fire repeatedly
     * as that row scrolls back into view or is rebound.
     */
    private OnUpdateAppListener mOnUpdateAppListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    public void setOnUpdateAppListener(OnUpdateAppListener listener){
        this.mOnUpdateAppListener = listener;
    }

    public interface OnUpdateAppListener{
        void OnUpdateApp(int count);
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public SettingRecyclerAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.v2_setting_item_app, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        if (holder instanceof Holder) {
            ((Holder) holder).mTextView.setText(mNames[position]);
            ((Holder) holder).mImageView.setImageResource(mIcons[position]);
            ((Holder) holder).mClView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onItemClick(position);
                    }
                }
            });

            // The update row is found by its icon resource rather than by a fixed index, so it
            // keeps its badge if the menu order changes.
            if (mIcons[position] == R.drawable.icon_update) {
                int count = Session.get(context).getUpgradeNumber();
                if(count > 0){
                    String msg = String.valueOf(count);
                    // The badge is capped: 150 shows "99+" while 42 shows "42", and the listener
                    // still receives the real count.
                    if(count > 99){
                        msg = "99+";
                    }
                    ((Holder) holder).mTextView2.setText(msg);
                    ((Holder) holder).mTextView2.setVisibility(View.VISIBLE);
                    // Reports the count from inside binding, so the listener runs on the UI thread
                    // during layout.
                    if (mOnUpdateAppListener != null) {
                        mOnUpdateAppListener.OnUpdateApp(count);
                    }
                } else {
                    ((Holder)holder).mTextView2.setVisibility(View.GONE);
                }
            } else {
                ((Holder)holder).mTextView2.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Returns zero after clearData, because mNames is then null.
        return mNames != null ? mNames.length : 0;
    }

    public void clearData() {
        mNames = null;
    }

    public void initData() {
        // Does nothing while mNames still holds data, and it does not call notifyDataSetChanged
        // itself.
        if (mNames == null) {
            mNames = new int[]{
                    R.string.menu_0,
                    R.string.menu_00,
                    R.string.menu_1,
                    R.string.menu_2,
                    R.string.menu_3,
                    R.string.menu_4,
                    R.string.menu_01};
        }
    }

    class Holder extends RecyclerView.ViewHolder {
        RoundedImageView mImageView;
        TextView mTextView;
        TextView mTextView2;
        View mClView;

        public Holder(@NonNull View itemView) {
            super(itemView);
            mClView = itemView.findViewById(R.id.item_cl);
            mImageView = (RoundedImageView) itemView.findViewById(R.id.item_iv);
            mTextView = (TextView) itemView.findViewById(R.id.item_tv);
            mTextView2 = (TextView) itemView.findViewById(R.id.item_tip);
        }
    }
}
