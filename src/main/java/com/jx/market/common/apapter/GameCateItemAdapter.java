/*
 * Shows category names as coloured tiles. getView inflates game_cate_item once per recycled view,
 * keeps its background view and label in an ItemViewTag, and colours each tile from a fixed
 * palette by position.
 */
package com.jx.market.common.apapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jx.market.R;

import java.util.ArrayList;
import java.util.HashMap;

public class GameCateItemAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	private Context mCtx;
	private ArrayList<HashMap<String, Object>> mData;

	class ItemViewTag {
		protected View mBg;
		protected TextView mName;

		public ItemViewTag(View bg, TextView name) {
			this.mBg = bg;
			this.mName = name;
		}
	}
	
	/**
	 * Eight ARGB colours used in turn: position 10 takes 10 % 8 = 2, the third colour.
	 */
	private int[] color_id = new int[]{
			0xFF33C377, 0xFFF15E83, 0xFFFF9822, 0xFF4AB6E4, 
			0xFF09C9B5, 0xFFF758C1, 0xFFFD6B4D, 0xFFB578DD,
	};

	public GameCateItemAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
		mCtx = context;
		// A null list becomes an empty one; a given list is kept by reference, so addData appends
		// to the caller's list.
		if (data == null) {
			mData = new ArrayList<HashMap<String,Object>>();
		}else {
			mData = data;
		}
		mInflater = LayoutInflater.from(mCtx);
	}
	
	public void addData(ArrayList<HashMap<String, Object>> data) {
		if (data == null || data.size() <= 0)
			return;
		mData.addAll(getCount(), data);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		if (mData == null || position >= getCount())
			return null;
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemViewTag tag = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.game_cate_item, null);

			View bg = convertView.findViewById(R.id.item_bg);
			TextView name = (TextView) convertView.findViewById(R.id.ItemText);
			tag = new ItemViewTag(bg, name);
			convertView.setTag(tag);
		}else {
			tag = (ItemViewTag) convertView.getTag();
		}
		
		((GradientDrawable)tag.mBg.getBackground().mutate()).setColor(color_id[position%color_id.length]);
		HashMap<String, Object> data = mData.get(position);
		tag.mName.setText((String)data.get("name"));
		
		return convertView;
	}
}
