/*
 * Draws one dot per page into a given LinearLayout and keeps the dot of the selected ViewPager
 * page highlighted, with the first dot selected at start. It is meant to be registered as the
 * pager's page change listener. Each scroll event restarts a HideControl timer whose callbacks
 * hide or show the dot strip, and passes the page position to an optional listener.
 */
package com.jx.market.ui.v2.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.jx.market.R;
import com.jx.market.ui.v2.util.HideControl;

import java.util.ArrayList;
import java.util.List;

public class PageIndicator implements ViewPager.OnPageChangeListener{
    private int mPageCount;
    private Context context;
    private LinearLayout linearLayout;
    private List<ImageView> mImgList;
    private int img_unSelect;
    private int img_select;
    private OnPageScrolledLisenter onPageScrolledLisenter;

    public PageIndicator(Context context,LinearLayout linearLayout,int PageCount,OnPageScrolledLisenter onPageScrolledLisenter){
        mPageCount = PageCount;
        this.context = context;
        this.linearLayout = linearLayout;
        this.onPageScrolledLisenter = onPageScrolledLisenter;
        mImgList = new ArrayList<>();
        img_select = R.drawable.dot_select;
        img_unSelect = R.drawable.dot_unselect;

        for (int i = 0; i < mPageCount; i++) {
            ImageView imageView = new ImageView(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            //设置左右间隙
            layoutParams.leftMargin = 2;
            // Margins and size are raw pixels, not dp, so the dots come out smaller on denser
            // screens.
            layoutParams.rightMargin = 2;
            layoutParams.height = 8;
            layoutParams.width = 8;

            //默认选项第一个
            if (i == 0) imageView.setBackgroundResource(img_select);
            else imageView.setBackgroundResource(img_unSelect);
            linearLayout.addView(imageView, layoutParams);
            mImgList.add(imageView);
        }
        // hideControl is set by its field initializer, which Java runs before this constructor
        // body even though it is declared further down, so it is not null here.
        hideControl.resetHideTimer();
    }

    //隐藏指示器
    private HideControl hideControl = new HideControl() {
        @Override
        public void HideView() {
            // Hides the strip only while it is VISIBLE and ShowView shows it only while it is
            // GONE, so an INVISIBLE strip is left alone by both.
            if (linearLayout != null) {
                if (linearLayout.getVisibility()==View.VISIBLE) linearLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void ShowView() {
            if (linearLayout != null) {
                if (linearLayout.getVisibility() == View.GONE) linearLayout.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (hideControl != null) {
            hideControl.startHideTimer();
        }
        // Only the position is passed on; the offset values are dropped.
        if (onPageScrolledLisenter != null) onPageScrolledLisenter.onPageScrolled(position);
    }

    @Override
    public void onPageSelected(int position) {
        for (int i = 0; i < mPageCount; i++) {
            // The modulo maps a pager with more pages than dots onto the dots: with 3 dots,
            // position 7 gives 7 % 3 = 1, so the second dot is selected and the rest are cleared.
            if (position % mPageCount == i) mImgList.get(i).setBackgroundResource(img_select);
            else mImgList.get(i).setBackgroundResource(img_unSelect);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public interface OnPageScrolledLisenter{
        void onPageScrolled(int position);
    }
}
