/*
 * Shows a product's screenshots in a horizontal, card-scaled list. The product map and starting
 * index come from the launching intent. initScreenshotData turns the product's "thumbs" JSON
 * string into mScreenShots, and initView hands that list to a ShortcutAdapter and centres the
 * CardScaleHelper on the requested index. The activity adds itself to the MyApplication registry
 * in onCreate and removes itself in onDestroy.
 */
package com.jx.market.ui.v2;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jx.market.R;
import com.jx.market.common.MyApplication;
import com.jx.market.common.util.MobclickAgentUtil;
import com.jx.market.ui.v2.adapter.ShortcutAdapter;
import com.jx.market.ui.v2.util.CardScaleHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class V2ScreenshotActivity extends BaseActivity {
    private List<View> viewlist = new ArrayList<View>();
    private LinearLayout mIndicator;
    private HashMap<String, Object> mProduct;
    private int mIndex;
    private ImageView mIndicatorDrawable;
    private ArrayList<String> mScreenShots;
    private Button mClose;
    private Animation outAnim, inAnim;
    private GestureDetector mGestureDetector;
    private ImageView mScreenShot;
    private ShortcutAdapter mShortcutAdaper;
    private RecyclerView mRecyclerView;
    private CardScaleHelper mCardScaleHelper = null;

    @Override
    protected void initListener() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        MobclickAgentUtil.onEventPage(this, "屏幕截图页面");
    }

    @Override
    protected void initView() {
        // This must run before the adapter is built below, because the adapter takes mScreenShots
        // and only this call assigns it.
        initScreenshotData();
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mRecyclerView = findViewById(R.id.recyclerview);
        LinearLayoutManager manager = new LinearLayoutManager(V2ScreenshotActivity.this, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(manager);
        mShortcutAdaper = new ShortcutAdapter(V2ScreenshotActivity.this, mScreenShots);
        mRecyclerView.setAdapter(mShortcutAdaper);

        mCardScaleHelper = new CardScaleHelper();
        // The requested index, 0 when the intent has no "extra.screenshot.id", goes to the helper
        // before it is attached to the list.
        mCardScaleHelper.setCurrentItemPos(mIndex);
        mCardScaleHelper.attachToRecyclerView(mRecyclerView);
    }

    @Override
    protected void initData() {

    }

    /**
     * Reads "extra.product.detail" and "extra.screenshot.id" from the intent, then copies each
     * element of the product's "thumbs" JSON array string into mScreenShots as a string, in order;
     * for example, ["a","b"] gives two entries.
     */
    protected void initScreenshotData() {
        Intent intent = getIntent();
        mProduct = (HashMap<String, Object>) intent.getSerializableExtra("extra.product.detail");
        mIndex = intent.getIntExtra("extra.screenshot.id", 0);

        mScreenShots = new ArrayList<>();
        try {
            JSONArray thumbs = new JSONArray((String) mProduct.get("thumbs"));
            if (thumbs.length() > 0) {
                for (int i = 0; i < thumbs.length(); i++) {
                    mScreenShots.add(thumbs.getString(i));
                }
            }
        } catch (JSONException e) {
            // A JSONException is only printed. mScreenShots keeps the entries added before the
            // failure, and stays empty if the string itself does not parse.
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().delActivity(this);
    }

    @Override
    protected int getLayoutID() {
        return R.layout.v2_product_screenshot_activity;
    }

}
