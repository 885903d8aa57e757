/*
 * Shows a growing list of app entries, each a map holding a "name" and an "icon" URL, as a card
 * with a label and a rounded image loaded through Glide. Callers append maps with addData or empty
 * the list with clearData, and each change refreshes the whole list. Tapping a card passes its
 * position and map to the registered listener.
 */
package com.jx.market.ui.v2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jx.market.R;
import com.jx.market.ui.v2.util.GlideHelper;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class CustomRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * One map per row, in display order. onBindViewHolder reads its "name" and "icon" values, and
     * both must be Strings or the cast fails.
     */
    private ArrayList<HashMap<String, Object>> mDataSource = new ArrayList<HashMap<String, Object>>();

    private CustomRecyclerAdapter.OnItemClickListener mListener;

    public interface OnItemClickListener {
        public void onItemClick(int position, HashMap<String, Object> infoItem);
    }

    public void setOnItemClickListener(CustomRecyclerAdapter.OnItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Appends at index getItemCount(), which is the end of the list. A null or empty list is
     * ignored and triggers no refresh.
     */
    public void addData(ArrayList<HashMap<String, Object>> dataSource) {
        if (null != dataSource && dataSource.size() > 0) {
            this.mDataSource.addAll(getItemCount(), dataSource);
            this.notifyDataSetChanged();
        }
    }

    public void addData(HashMap<String, Object> dataSource) {
        if (null != dataSource) {
            this.mDataSource.add(getItemCount(), dataSource);
            this.notifyDataSetChanged();
        }
    }

    public void clearData() {
        if (null != mDataSource) {
            mDataSource.clear();
            this.notifyDataSetChanged();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View itemView = LayoutInflater.from(context).inflate(R.layout.v2_item_app, parent, false);
        return new Holder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof Holder) {
            // The click listener captures this bound position and map. With no listener set, taps
            // do nothing.
            final HashMap<String, Object> info = mDataSource.get(position);

            ((Holder) holder).mTextView.setText((String)info.get("name"));
            String iconUrl = (String)info.get("icon");
            GlideHelper.CreatedGlide().load(iconUrl).into(((Holder) holder).mImageView);
            ((Holder) holder).mClView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onItemClick(position, info);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Equals the number of maps, or 0 if the list is null.
        return mDataSource != null ? mDataSource.size() : 0;
    }

    /**
     * Caches the card's clickable root, image and label, which findViewById looks up once per
     * inflated row.
     */
    class Holder extends RecyclerView.ViewHolder {

        View mClView;
        RoundedImageView mImageView;
        TextView mTextView;

        public Holder(View itemView) {
            super(itemView);
            mClView = itemView.findViewById(R.id.item_cl);
            mImageView = (RoundedImageView)itemView.findViewById(R.id.item_iv);
            mTextView = (TextView)itemView.findViewById(R.id.item_tv);
        }
    }
}
