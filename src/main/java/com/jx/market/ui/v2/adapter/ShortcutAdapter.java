/*
 * Shows a strip of images loaded by Glide from a list of strings, one image per item.
 * AdapterMeasureHelper is given each item view when it is created and again on every bind,
 * together with the item's position and the total count.
 */
package com.jx.market.ui.v2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.jx.market.R;
import com.jx.market.ui.v2.util.AdapterMeasureHelper;
import com.jx.market.ui.v2.util.GlideHelper;

import java.util.ArrayList;

public class ShortcutAdapter extends RecyclerView.Adapter<ShortcutAdapter.ViewHolder> {
    /**
     * The constructor replaces this list with the caller's list, and addData appends to that same
     * list object, so the caller sees added items too.
     */
    private ArrayList<String> mList = new ArrayList<>();
    private AdapterMeasureHelper mCardAdapterHelper = new AdapterMeasureHelper();
    private OnItemClickListener mOnItemClickListener;

    private Context mContext;
    public ShortcutAdapter(Context context, ArrayList<String> list) {
        mList = list;
        mContext = context;
    }

    public void setItemClickListenerr(OnItemClickListener onItemClickListenerr) {
        mOnItemClickListener = onItemClickListenerr;
    }

    /*添加数据的方法*/
    public void addData(String item) {
        mList.add(item);
        // A full data-change notification rebinds every visible item, not only the appended one.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.v2_product_screenshot_item, parent, false);
        mCardAdapterHelper.onCreateViewHolder(parent, itemView);
        return new ViewHolder(itemView);

    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Runs on every bind because a recycled view can be moved to a different position in the
        // list.
        mCardAdapterHelper.onBindViewHolder(holder.itemView, position, getItemCount());
        GlideHelper.CreatedGlide().load(mList.get(position)).into(holder.img);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView img;

        public ViewHolder(View itemView) {
            super(itemView);
            img = (ImageView) itemView.findViewById(R.id.imageview);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int pos);
    }
}
