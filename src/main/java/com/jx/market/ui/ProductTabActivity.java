/*
 * Hosts two embedded screens as pages of a ViewPager, with a TabHost above it kept in step. The
 * extra.category extra picks the set. "game" gives Game and App product lists (category ids "1"
 * and "2"); any other value gives a Hot product list (id "0") and LocalAppActivity (id "3"). Each
 * page is an activity started through the LocalActivityManager by getView, and its decor view
 * becomes the page, while the tabs themselves only load EmptyActivity. Selecting a page sets the
 * current tab, and changing the tab sets the page, so either control drives the other.
 */
package com.jx.market.ui;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jx.market.R;
import com.jx.market.common.MyApplication;
import com.jx.market.common.widget.BaseTabActivity;

import java.util.ArrayList;
import java.util.List;

public class ProductTabActivity extends BaseTabActivity implements TabHost.OnTabChangeListener {

    private static final int MAX_ITEMS = 100;

    private ViewPager pager = null;
    //管理嵌套界面
    LocalActivityManager manager = null;
    //各页面的视图
    List<View> listViews;
    //TabHost对象
    private TabHost mTabHost;
    private String mCategory;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rank);

        Intent intent = getIntent();
        if( intent != null){
            mCategory = intent.getStringExtra("extra.category");
        }


        listViews = new ArrayList<View>();

        manager = getLocalActivityManager();
        // Gives the manager the saved state before any embedded activity is started by getView or
        // by the tabs.
        manager.dispatchCreate(savedInstanceState);

        // Only the exact string "game" picks the game set. A missing or null category falls
        // through to the Hot and Local set.
        if ("game".equals(mCategory)) {//游戏排行榜
            initGameView();
        } else {//应用排行榜
            initIndexView();
        }

        MyApplication.getInstance().addActivity(this);
    }

    private void initGameView(){
        pager = (ViewPager) findViewById(R.id.viewpager);
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        // Setup takes the manager because each tab's content is an intent, and TabHost launches
        // that as an embedded activity.
        mTabHost.setup(manager);

        Intent intent = new Intent(getApplicationContext(), ProductListActivity.class);
        intent.putExtra("extra.category", mCategory);
        intent.putExtra("extra.category.id", "1");
        // Page order in listViews must match the tab order below: index 0 pairs with tab "C" and
        // index 1 with "D". Adding a page means adding a tab at the same position. Tab tags are
        // embedded-activity ids too, so they must differ from the pages' ids "A" and "B".
        listViews.add(getView("A", intent));

        Intent intent2 = new Intent(getApplicationContext(), ProductListActivity.class);
        intent2.putExtra("extra.category", mCategory);
        intent2.putExtra("extra.category.id", "2");
        listViews.add(getView("B", intent2));

        RelativeLayout tabOne = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.layout_tab, null);
        TextView tvTitle = (TextView) tabOne.findViewById(R.id.tv_title);
        tvTitle.setText("Game");
        RelativeLayout tabTwo = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.layout_tab, null);
        TextView tvTitle2 = (TextView) tabTwo.findViewById(R.id.tv_title);
        tvTitle2.setText("App");

        Intent mIntent = new Intent(getApplicationContext(), EmptyActivity.class);  //标签内容为空页面，实际内容由ViewPager显示
        mTabHost.addTab(mTabHost.newTabSpec("C").setIndicator(tabOne).setContent(mIntent));
        mTabHost.addTab(mTabHost.newTabSpec("D").setIndicator(tabTwo).setContent(mIntent));

        pager.setAdapter(new MyPageAdapter(listViews));
        // This listener and the tab listener below call each other. The chain stops because
        // setting the tab or page that is already current does not change anything.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mTabHost.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Tags map to page indexes, "C" to 0 and "D" to 1. Any other tag leaves the pager
                // where it is.
                if ("C".equals(tabId)) {
                    pager.setCurrentItem(0);
                }
                if ("D".equals(tabId)) {
                    pager.setCurrentItem(1);
                }
            }
        });
    }

    /**
     * Same wiring as initGameView. Only the page intents, the tab titles and the second page's
     * activity differ.
     */
    private void initIndexView(){
        pager = (ViewPager) findViewById(R.id.viewpager);
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(manager);

        Intent intent = new Intent(getApplicationContext(), ProductListActivity.class);
        intent.putExtra("extra.category", mCategory);
        intent.putExtra("extra.category.id", "0");
        listViews.add(getView("A", intent));

        Intent intent2 = new Intent(getApplicationContext(), LocalAppActivity.class);
        intent2.putExtra("extra.category", mCategory);
        intent2.putExtra("extra.category.id", "3");
        listViews.add(getView("B", intent2));

        RelativeLayout tab1 = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.layout_tab, null);
        TextView tvTitle = (TextView) tab1.findViewById(R.id.tv_title);
        tvTitle.setText("Hot");
        RelativeLayout tab2 = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.layout_tab, null);
        TextView tvTitle2 = (TextView) tab2.findViewById(R.id.tv_title);
        tvTitle2.setText("Local");

        Intent mIntent =new Intent(getApplicationContext(), EmptyActivity.class);  //标签内容为空页面，实际内容由ViewPager显示
        mTabHost.addTab(mTabHost.newTabSpec("C").setIndicator(tab1).setContent(mIntent));
        mTabHost.addTab(mTabHost.newTabSpec("D").setIndicator(tab2).setContent(mIntent));

        pager.setAdapter(new MyPageAdapter(listViews));
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mTabHost.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if ("C".equals(tabId)) {
                    pager.setCurrentItem(0);
                }
                if ("D".equals(tabId)) {
                    pager.setCurrentItem(1);
                }
            }
        });
    }

    /**
     * Serves the prebuilt page views directly. instantiateItem adds the view for a position and
     * returns that view as its own key, so isViewFromObject is an identity test, and destroyItem
     * removes it again. Views are never rebuilt, so each keeps its embedded activity's state while
     * off screen. saveState returns null, so the pager stores no page state of its own.
     */
    private class MyPageAdapter extends PagerAdapter
    {
        private List<View> list;
        private MyPageAdapter(List<View> list)
        {
            this.list=list;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(list.get(position));
        }
        @Override
        public void finishUpdate(View container) {
        }
        @Override
        public int getCount() {
            // The count comes from listViews, so it is 2 in both set-ups.
            return list.size();
        }
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager)container).addView(list.get(position));
            return list.get(position);
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view==object;
        }
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }
        @Override
        public Parcelable saveState() {
            return null;
        }
        @Override
        public void startUpdate(View container) {
        }
    }

    /**
     * Asks the manager to start the activity under the given id and returns the decor view of its
     * window, which the pager shows as a page.
     */
    private View getView(String id, Intent intent)
    {
        //设置嵌套Activity的多窗口

        return manager.startActivity(id, intent).getDecorView();

    }

    /**
     * Key events go straight to the parent activity, so this screen is expected to run embedded
     * inside another activity.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return getParent().onKeyDown(keyCode, event);
    }

    @Override
    public void onTabChanged(String tabId) {


    }

}
