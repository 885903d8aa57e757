/*
 * Shows a list of image URLs in a RecyclerView, loading each one through GlideHelper. The item at
 * position 1 also shows an ad in its ad view, and every other item has its ad view cleared.
 */
package com.jx.market.common.apapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jx.market.R;
import com.jx.market.ui.v2.util.GlideHelper;
import com.belranex.adsdk.ADSDK;

import java.util.List;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {

    private List<String> mSrcList;
    private Context mContext;

    public ImageAdapter(List<String> srcList) {
        mSrcList = srcList;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context is taken here because the constructor receives none; onBindViewHolder needs
        // it and runs only after a holder exists.
        mContext = parent.getContext();
        return new ImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image, parent, false));
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {

        String src = mSrcList.get(position);
        if(position==1){//在这个位置展示广告
            ADSDK.showAD("YOUR_AD_SLOT_ID",holder.adView,new TextView(mContext), (int) mContext.getResources().getDimension(R.dimen.dp_28));
        }else{
            // Holders are reused, so a holder that showed the ad at position 1 would keep it at
            // other positions without this call.
            ADSDK.dismissAD(holder.adView,new TextView(mContext));
        }
        GlideHelper.CreatedGlide().load(src).into(holder.imageView);
    }

    @Override
    public int getItemCount() {
        return mSrcList.size();
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        View adView;

        public ImageViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.item_iv);
            adView = itemView.findViewById(R.id.ad);
        }
    }

    public interface OnItemClickListener{
        public void onItemClick(View v);
    }
}
