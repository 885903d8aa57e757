/*
 * Backs a list or grid view with a list of string-keyed maps, one per product, each bound to an
 * inflated common_product_grid_item row that shows the "icon_url" image and the "name" text.
 * Callers change the list through the add, insert, remove and clear methods, and each of these
 * calls notifyDataSetChanged so the view redraws. The list given to the constructor is kept by
 * reference, so changes made through the adapter also appear in the caller's list, and the
 * reverse.
 */
package com.jx.market.common.apapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jx.market.R;
import com.jx.market.ui.v2.util.GlideHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class ProductListAdapter extends BaseAdapter {
    /**
     * Never null after construction, because a null constructor argument is replaced by a new
     * empty list.
     */
    private ArrayList<HashMap<String, Object>> mDataSource;
    private Context mContext;
    private LayoutInflater mInflater;

    public ProductListAdapter(Context context, ArrayList<HashMap<String, Object>> list) {
        if(list == null) {
            this.mDataSource = new ArrayList<>();
        } else {
            this.mDataSource = list;
        }
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount() {
        if(mDataSource == null) {
            return 0;
        }else {
            return mDataSource.size();
        }
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end return null instead of throwing.
        if(mDataSource != null && position < getCount()) {
            return mDataSource.get(position);
        }
        return null;
    }

    public void clearData() {
        if(mDataSource != null) {
            mDataSource.clear();
            notifyDataSetChanged();
        }
    }

    public void addData(ArrayList<HashMap<String, Object>> list) {
        if(list != null && list.size() > 0) {
            // Inserting at getCount() appends, so the new items follow the current ones in their
            // given order.
            mDataSource.addAll(getCount(), list);
            notifyDataSetChanged();
        }
    }

    public void addData(HashMap<String, Object> data) {
        if(data != null) {
            mDataSource.add(getCount(), data);
            notifyDataSetChanged();
        }
    }

    public void removeData(HashMap<String, Object> data) {
        if(mDataSource != null) {
            // Removal matches by map equality, so the first map with equal contents goes; the view
            // is refreshed even when nothing matched.
            mDataSource.remove(data);
            notifyDataSetChanged();
        }
    }

    public void removeData(int pos) {
        if(mDataSource != null) {
            // An index outside the list makes ArrayList.remove throw before the refresh runs.
            mDataSource.remove(pos);
            notifyDataSetChanged();
        }
    }

    public void insertData(HashMap<String, Object> data) {
        if(data != null) {
            // Index 0 puts the item first, while addData appends it at the end.
            mDataSource.add(0, data);
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewTag viewTag;
        // Rows are reused: a view is inflated and its three child views cached in an ItemViewTag
        // only when none is handed in; otherwise the cached tag is read back.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.common_product_grid_item, null);
            viewTag = new ItemViewTag((ImageView)convertView.findViewById(R.id.iv_logo),
                    (ImageView)convertView.findViewById(R.id.iv_star), (TextView) convertView.findViewById(R.id.tv_name));
            convertView.setTag(viewTag);
        } else {
            viewTag = (ItemViewTag) convertView.getTag();
        }

        HashMap<String, Object> data = mDataSource.get(position);
        // Map values are cast to String, so a value of another type under these keys throws
        // ClassCastException.
        GlideHelper.CreatedGlide().load((String) data.get("icon_url")).into(viewTag.mImageIcon);
        viewTag.mName.setText((String) data.get("name"));
        // The star image is hidden on every bind, reused rows included.
        viewTag.mImageFlag.setVisibility(View.GONE);
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holds the child views found once per inflated row so later binds skip findViewById.
     */
    class ItemViewTag {
        protected ImageView mImageIcon;

        protected TextView mName;

        protected ImageView mImageFlag;

        public ItemViewTag(ImageView icon, ImageView flag, TextView name) {
            this.mImageIcon = icon;
            this.mImageFlag = flag;
            this.mName = name;
        }
    }
}
