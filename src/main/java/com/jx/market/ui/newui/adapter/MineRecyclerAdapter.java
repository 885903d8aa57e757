/*
 * Supplies the five rows of a menu list to a RecyclerView, pairing icons and string resources by
 * position. onBindViewHolder fills each row and forwards clicks with the row position to the item
 * listener. For the update row it shows a badge with the upgrade count read from the session and
 * also reports that count to the update listener. clearData and initData empty and refill the name
 * list, which alone sets the row count.
 */
package com.jx.market.ui.newui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jx.market.R;
import com.jx.market.common.session.Session;
import com.makeramen.roundedimageview.RoundedImageView;

public class MineRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Parallel to mNames: index i of both arrays describes row i, so both must keep the same
     * length and order.
     */
    private int[] mIcons = new int[]{R.mipmap.icon_account_v3, R.mipmap.icon_update_v3, R.mipmap.icon_del_v3, R.mipmap.icon_setting_v3,
            R.mipmap.icon_about_v3};
    private int[] mNames = new int[]{R.string.menu_0, R.string.menu_2, R.string.menu_3, R.string.menu_4,
            R.string.menu_6};

    private OnItemClickListener mListener;
    private OnUpdateAppListener mOnUpdateAppListener;

    private Context context;

    public MineRecyclerAdapter(Context context) {
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener mListener) {
        this.mListener = mListener;
    }

    public void setOnUpdateAppListener(OnUpdateAppListener mOnUpdateAppListener) {
        this.mOnUpdateAppListener = mOnUpdateAppListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.v2_setting_item_app, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof Holder) {
            Holder itemHolder = (Holder) holder;
            // position indexes both arrays directly, so mNames may never hold more entries than
            // mIcons.
            itemHolder.mTextView.setText(mNames[position]);
            itemHolder.mImageView.setImageResource(mIcons[position]);
            // Each bind installs a new listener, so a recycled holder reports the position of the
            // row it now shows.
            itemHolder.mClView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onItemClick(position);
                    }
                }
            });

            // The badge row is found by its icon rather than by its position, so reordering both
            // arrays together keeps the badge on the update row.
            if (mIcons[position] == R.mipmap.icon_update_v3){
                int count = Session.get(context).getUpgradeNumber();
                if (count > 0){
                    String countStr = count + "";
                    // Counts above 99 are capped for display, e.g. 150 shows as "99+"; the update
                    // listener still receives 150.
                    if (count > 99){
                        countStr ="99+";
                    }
                    itemHolder.mTextView2.setText(countStr);
                    itemHolder.mTextView2.setVisibility(View.VISIBLE);
                    // Fires on every bind of this row while the count is positive, so the listener
                    // can receive the same value more than once.
                    if (mOnUpdateAppListener != null){
                        mOnUpdateAppListener.OnUpdateApp(count);
                    }
                }else {
                    itemHolder.mTextView2.setVisibility(View.GONE);
                }
            }else {
                // A recycled holder may still show the badge from the update row, so every other
                // row hides it explicitly.
                itemHolder.mTextView2.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // After clearData the adapter reports zero rows until initData restores the names.
        return mNames !=null ? mNames.length : 0;
    }

    public void clearData(){
        mNames = null;
    }

    public void initData(){
        // Refills only after clearData, with the rows that mIcons and the click handler follow. A
        // list that still has names is left unchanged.
        if (mNames == null){
            mNames = new int[]{R.string.menu_0, R.string.menu_2, R.string.menu_3, R.string.menu_4,
                    R.string.menu_6};
        }
    }

    class Holder extends RecyclerView.ViewHolder {
        View mClView;
        RoundedImageView mImageView;
        TextView mTextView;

        TextView mTextView2;

        public Holder(View itemView) {
            super(itemView);
            mClView = itemView.findViewById(R.id.item_cl);
            mImageView = itemView.findViewById(R.id.item_iv);
            mTextView = itemView.findViewById(R.id.item_tv);
            mTextView2 = itemView.findViewById(R.id.item_tip);
        }
    }

    /**
     * Receives the adapter position of the tapped row; while no listener is set, taps do nothing.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * 查看版本更新消息
     * */
    public interface OnUpdateAppListener {
        void OnUpdateApp(int total);
    }
}
