/*
 * Shows the home-page grid of apps and ad banners, with an optional caller-supplied header view at
 * adapter position 0. The header shifts every data row by one, so getItemCount adds one and
 * getRealPosition subtracts one to map a holder to its index in mDataSource. Binding a row chooses
 * among three things: an SDK ad in the row's wrapper at data indices 4 and 12, an image banner for
 * rows fetched as ad lists, or an app card. The app card shows the name, icon and an install or
 * update status read from the device and the local database.
 */
package com.jx.market.ui.v2.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.jx.market.R;
import com.jx.market.common.entity.AppItem;
import com.jx.market.common.entity.UpgradeInfo;
import com.jx.market.common.session.Session;
import com.jx.market.common.util.DBUtils;
import com.jx.market.ui.v2.util.GlideHelper;
import com.makeramen.roundedimageview.RoundedImageView;
import com.belranex.adsdk.ADSDK;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types returned by getItemViewType: 0 is the header row, 1 is any data row.
     */
    public static final int TYPE_HEADER = 0; //说明是带有Header的
    public static final int TYPE_NORMAL = 1;
    private Context context;
    private View mHeaderView;
    /**
     * One map per data row. Keys read here include "name", "icon_url", "packagename", "appid",
     * "requestMethod" and "adimg", and the adapter writes "hasShowAd" during binding.
     */
    private ArrayList<HashMap<String, Object>> mDataSource = new ArrayList<HashMap<String, Object>>();

    private HomeRecyclerAdapter.OnItemClickListener mListener;

    public HomeRecyclerAdapter(Context context){
        this.context = context;
    }

    public interface OnItemClickListener {
        public void onItemClick(int position, HashMap<String, Object> infoItem);
    }

    /**
     * The header is used as given rather than inflated. onBindViewHolder leaves it untouched, and
     * setting it announces an insertion at position 0.
     */
    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
        notifyItemInserted(0);
    }

    public View getHeaderView() {
        return mHeaderView;
    }

    @Override
    public int getItemViewType(int position) {
        if (mHeaderView == null){
            return TYPE_NORMAL;
        }
        if (position == 0){
            return TYPE_HEADER;
        }
        return TYPE_NORMAL;
    }

    public void setOnItemClickListener(HomeRecyclerAdapter.OnItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Appends at getCount(), the data size without the header. A null or empty list is ignored.
     */
    public void addData(ArrayList<HashMap<String, Object>> dataSource) {
        if (null != dataSource && dataSource.size() > 0) {
            this.mDataSource.addAll(getCount(), dataSource);
            this.notifyDataSetChanged();
        }
    }

    public void addData(HashMap<String, Object> dataSource) {
        if (null != dataSource) {
            this.mDataSource.add(getCount(), dataSource);
            this.notifyDataSetChanged();
        }
    }

    public void clearData() {
        if (null != mDataSource) {
            mDataSource.clear();
            this.notifyDataSetChanged();
        }
    }

    /**
     * Turns a holder's layout position into a data index. With a header, layout position 5 maps to
     * data index 4.
     */
    public int getRealPosition(RecyclerView.ViewHolder holder) {
        int position = holder.getLayoutPosition();
        return mHeaderView == null ? position : position-1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the header view type reuses mHeaderView. Every data row inflates its own item
        // layout.
        if (mHeaderView != null && viewType == TYPE_HEADER) return new Holder(mHeaderView);
        Context context = parent.getContext();
        View itemView = LayoutInflater.from(context).inflate(R.layout.v2_home_item_app, parent, false);
        return new Holder(itemView);
    }

    private void scaleUp(View view) {
        ViewCompat.animate(view).setDuration(200).scaleX(1.08f).scaleY(1.08f).start();
    }

    private void scaleDown(View view) {
        ViewCompat.animate(view).setDuration(200).scaleX(1f).scaleY(1f).start();
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        int viewType = getItemViewType(position);

        if(viewType == TYPE_HEADER){
            return;
        }

        if (holder instanceof Holder) {
            final int pos = getRealPosition(holder);
            final HashMap<String, Object> info = mDataSource.get(pos);
            String isAd = (String) info.get("isAd");
            String hasShowAd = (String) info.get("hasShowAd");
            String requestMethod = (String) info.get("requestMethod");
            Log.e("AAAA", "pos : " + pos);
            //广告位1：4
            //广告位2：12

            if(pos == 4 || pos ==12){
                holder.setIsRecyclable(false);
                mDataSource.get(pos).put("hasShowAd", "1");
                ADSDK.showAD("010007040002005022", ((Holder) holder).adWapper, new TextView(context), (int)context.getResources().getDimension(R.dimen.dp_6));
            }else {
                mDataSource.get(pos).put("hasShowAd", "0");
                ADSDK.dismissAD(((Holder) holder).adWapper,  new TextView(context));
            }


            Log.d("aeee", "ACTION_V2_GET_ADVLIST req_method="+requestMethod +",position="+position);

            // Rows fetched as ad lists hide the app card and show only the "adimg" image, with a
            // placeholder until it loads. All other rows show the app card.
            if("ACTION_V2_GET_ADVLIST".equals(requestMethod)){
                String iconUrl = (String) info.get("adimg");
                Log.d("aeee", "ACTION_V2_GET_ADVLIST iconUrl="+iconUrl);
                ((Holder) holder).mClView.setVisibility(View.GONE);
                ((Holder) holder).mImageViewAdv.setVisibility(View.VISIBLE);
                RequestOptions requestOptions = new RequestOptions()
                        .placeholder(R.drawable.adv_default);
                GlideHelper.CreatedGlide().setDefaultRequestOptions(requestOptions)
                        .load(iconUrl)
                        .into(((Holder) holder).mImageViewAdv);
                ((Holder) holder).mImageViewAdv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null) {
                            // This passes the adapter position, which counts the header, while
                            // info comes from the data index. With a header, data index 4 is
                            // reported as position 5.
                            mListener.onItemClick(position, info);
                        }
                    }
                });
            }else {
                ((Holder) holder).mClView.setVisibility(View.VISIBLE);
                ((Holder) holder).mImageViewAdv.setVisibility(View.GONE);
                Session session = Session.get(context);
                String packageName = (String) info.get("packagename");
                // For one company setting and one package name, a fixed label replaces the item's
                // "name".
                if ("zunrui_custom".equals(session.getJxCompany()) && "com.tencent.wechatkids".equals(packageName)) {
                    ((Holder) holder).mTextView.setText("学生微信");
                } else {
                    ((Holder) holder).mTextView.setText((String) info.get("name"));
                }

                String iconUrl = (String) info.get("icon_url");
                GlideHelper.CreatedGlide().load(iconUrl).into(((Holder) holder).mImageView);
                ((Holder) holder).mClView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null) {
                            mListener.onItemClick(position, info);
                        }
                    }
                });

                //显示可升级提示语
                boolean isInstall = AppItem.isAvilible(context, (String) info.get("packagename"));
                HashMap<String, UpgradeInfo> mUMap = DBUtils.queryUpdateProduct(context);
                if (isInstall) {
                    ((Holder) holder).mTextView2.setText(R.string.has_installed);
                    ((Holder) holder).mTextView2.setTextColor(0x80ffffff);

                    for (String pkgName : mUMap.keySet()) {
                        // The loop does not stop at the first match, and any match leaves the
                        // update text in place.
                        if (Integer.parseInt(mUMap.get(pkgName).pid) == Integer.parseInt((String) info.get("appid"))) {
                            ((Holder) holder).mTextView2.setText(R.string.app_to_update);
                            ((Holder) holder).mTextView2.setTextColor(0x80ffffff);
                        }
                    }
                } else {
                    ((Holder) holder).mTextView2.setText(R.string.uninstalled);
                    ((Holder) holder).mTextView2.setTextColor(0x80ffffff);
                }
            }

        }
    }

    @Override
    public int getItemCount() {
        // Counts the header as one extra row, so 10 maps and a header give 11.
        int size = mDataSource != null ? mDataSource.size() : 0;
        return mHeaderView == null ? size : size + 1;
    }

    /**
     * Data size without the header, used as the append index by both addData overloads.
     */
    private int getCount() {
        return mDataSource != null ? mDataSource.size() : 0;
    }

    /**
     * True only for position 0, and only while a header is set.
     */
    public boolean isHeader(int position) {
        return position == 0 && mHeaderView != null;
    }

    class Holder extends RecyclerView.ViewHolder {

        Boolean showAd = false;
        View mClView, adWapper;
        RoundedImageView mImageView;
        TextView mTextView;
        TextView mTextView2;
        TextView mTagIv;
        RoundedImageView mImageViewAdv;//广告

        public Holder(View itemView) {
            super(itemView);
            mClView = itemView.findViewById(R.id.item_cl);
            mImageView = (RoundedImageView)itemView.findViewById(R.id.item_iv);
            mTextView = (TextView)itemView.findViewById(R.id.item_tv);
            mTextView2 = (TextView)itemView.findViewById(R.id.item_tv_status);
            mTagIv = (TextView)itemView.findViewById(R.id.item_tv_status2);
            mImageViewAdv= (RoundedImageView)itemView.findViewById(R.id.item_iv_adv);
            // Container in which the ad SDK places or clears an ad for this row.
            adWapper = itemView.findViewById(R.id.adWapper);
        }
    }
}
