/*
 * Runs an app search screen. The user types a keyword or taps a suggested hot word, and the search
 * text is checked against a punctuation pattern. The result list is cleared and
 * MarketAPI.getV2SearchApps is called with this activity as the listener. onSuccess and onError
 * then switch which view is shown: the hot-word view, the result RecyclerView or the tip text.
 * onResume repeats the request for whatever text is in the field. An input filter on the field
 * rejects emoji as they are typed.
 */
package com.jx.market.ui.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jx.market.R;
import com.jx.market.common.MyApplication;
import com.jx.market.common.net.ApiAsyncTask;
import com.jx.market.common.net.MarketAPI;
import com.jx.market.common.util.MobclickAgentUtil;
import com.jx.market.common.util.Utils;
import com.jx.market.common.util.ZyLog;
import com.jx.market.ui.ProductDetailActivityV3;
import com.jx.market.ui.newui.utils.LikeKeysView;
import com.jx.market.ui.v2.adapter.HomeRecyclerAdapter;
import com.jx.market.ui.v2.util.V2Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 搜索应用
 *
 */
public class V2SearchAppsActivity extends com.jx.market.common.widget.BaseActivity implements ApiAsyncTask.ApiRequestListener {
    /**
     * Holds the word of the last request; onSuccess reads it again to build the analytics event,
     * so it must be set before the asynchronous reply arrives.
     */
    String seaerchWord = "";
    String userId = "";
    Context mContext;
    RecyclerView searchView;
    HomeRecyclerAdapter searchAdapter;
    ImageButton ibClear;
    EditText et_searchApps;
    LikeKeysView likeKeysView;
    List<String> hotWords;
    TextView tv_searchTip;//输入完毕点击搜索必要的提示语

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ZyLog.i("搜索应用", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v3_activity_search_apps);
        // Hot words come from the application object and are handed to likeKeysView in initView,
        // so they must be loaded before initView runs.
        hotWords = MyApplication.getInstance().getWords();
        mContext = this;
        // initView creates searchAdapter as its last step, so initLister, which registers a
        // listener on that adapter, must run after it.
        initView();
        initLister();
        // searchView is only assigned inside initView, so this call has to come after initView.
        knobEventEncoder.setScrollView(searchView);
    }

    private void initView() {
        ibClear = (ImageButton) findViewById(R.id.search_edit_clear);
        et_searchApps = (EditText) findViewById(R.id.search_apps_et);
        tv_searchTip = (TextView) findViewById(R.id.searchTip_tv);
        likeKeysView = (LikeKeysView) findViewById(R.id.hotword);
        likeKeysView.setList(hotWords);
        likeKeysView.notifyDataSetChanged();
        likeKeysView.setOnItemClickLisener(new LikeKeysView.OnItemClickLisener() {

            @Override
            public void onItemClick(String keywords) {
                // Setting the text first matters because requstData reads the keyword back from
                // the field; the text watcher also shows the clear button since the length is now
                // above zero. Hot words skip the punctuation check that typed searches get.
                et_searchApps.setText(keywords);
                searchAdapter.clearData();
                searchAdapter.notifyDataSetChanged();
                likeKeysView.setVisibility(View.GONE);
                tv_searchTip.setVisibility(View.VISIBLE);
                tv_searchTip.setText(R.string.searching);
                requstData();
            }
        });
        likeKeysView.setVisibility(View.VISIBLE);
        ibClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Emptying the field also fires onTextChanged with length 0, whose branch makes
                // the same view changes, so the screen returns to the hot-word state.
                et_searchApps.setText("");
                searchAdapter.clearData();
                ZyLog.i("搜索应用", "searchAdapter.getItemCount()=" + searchAdapter.getItemCount());
                searchAdapter.notifyDataSetChanged();
                searchView.setVisibility(View.GONE);
                likeKeysView.setVisibility(View.VISIBLE);
                tv_searchTip.setVisibility(View.GONE);
            }
        });
        et_searchApps.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Only an empty field resets the screen; editing non-empty text leaves earlier
                // results visible until a new search is submitted.
                if (s.length() > 0) {
                    ibClear.setVisibility(View.VISIBLE);
                } else {
                    ibClear.setVisibility(View.GONE);
                    searchAdapter.clearData();
                    searchAdapter.notifyDataSetChanged();
                    searchView.setVisibility(View.GONE);
                    likeKeysView.setVisibility(View.VISIBLE);
                    tv_searchTip.setVisibility(View.GONE);

                }
            }


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }


            @Override
            public void afterTextChanged(Editable s) {

            }
        });
//设置输入框点击回车请求网络请求

        et_searchApps.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled. Every path returns false, so the
                // editor's default handling of the action still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    ZyLog.i("搜索应用xu", "输入了回车键");
                    String source2 = et_searchApps.getText().toString();
                    Pattern p = Pattern
                            .compile("[ `~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“'。，、？]");

                    Matcher m = p.matcher(source2);
                    Log.i("搜索应用", "source2 =" + source2);

                    // find() succeeds if any single character of the text is in the class, and the
                    // class includes a space, so "qq music" is rejected with a toast and no
                    // request is made.
                    if (m.find()) {
                        Utils.makeEventToast(mContext, getString(R.string.input_error),
                                false);
                        return false;
                    } else {
                        // The keyboard is hidden and old results are cleared before the request,
                        // so the "searching" tip is the only thing shown while waiting.
                        hideInput(mContext, v);
                        searchAdapter.clearData();
                        ZyLog.i("搜索应用", "searchAdapter.getItemCount()=" + searchAdapter.getItemCount());
                        searchAdapter.notifyDataSetChanged();
                        likeKeysView.setVisibility(View.GONE);
                        tv_searchTip.setVisibility(View.VISIBLE);
                        tv_searchTip.setText(R.string.searching);
                        requstData();
                    }
                }
                return false;
            }
        });
        setEtFilter(et_searchApps);
        //标题栏
        ImageView img_back = (ImageView) findViewById(R.id.img_back);
        TextView txt_title = (TextView) findViewById(R.id.txt_title);
        txt_title.setText(getString(R.string.t4));

        img_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.search_apps_ib).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty field returns silently here, whereas the keyboard action passes empty
                // text on to requstData, which then restores the hot words.
                if (et_searchApps.getText().toString().equals("")) {
                    return;
                }

                String source2 = et_searchApps.getText().toString();
                Pattern p = Pattern
                        .compile("[ `~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“'。，、？]");

                Matcher m = p.matcher(source2);
                Log.i("搜索应用", "source2 =" + source2);

                if (m.find()) {
                    Utils.makeEventToast(mContext, getString(R.string.input_error),
                            false);
                    return;
                } else {
                    ZyLog.i("搜索应用", "点击搜索按钮");
                    hideInput(mContext, v);
                    searchAdapter.clearData();
                    ZyLog.i("搜索应用", "searchAdapter.getItemCount()=" + searchAdapter.getItemCount());
                    searchAdapter.notifyDataSetChanged();
                    tv_searchTip.setVisibility(View.VISIBLE);
                    likeKeysView.setVisibility(View.GONE);
                    tv_searchTip.setText(R.string.searching);
                    requstData();
                }
            }
        });
        searchView = (RecyclerView) findViewById(R.id.recycler_view);
        // The adapter is built only after the listeners above are registered; those listeners use
        // it only when they fire, which is after initView has finished.
        searchAdapter = new HomeRecyclerAdapter(context);
        searchView.setLayoutManager(new LinearLayoutManager(context));
        searchView.setAdapter(searchAdapter);
    }

    private void initLister() {
        searchAdapter.setOnItemClickListener(new HomeRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, HashMap<String, Object> data) {
                ZyLog.i("搜索应用", "点击搜索列表的第" + (position + 1) + "项");
                // The detail page opens only when the row data is non-null and
                // V2Utils.isFastClick() returns true; the whole row map is passed under the
                // "extra.product.detail" key.
                if (data != null && V2Utils.isFastClick()) {
                    Intent intent = new Intent();
                    intent.setClass(V2SearchAppsActivity.this, ProductDetailActivityV3.class);
                    intent.putExtra("extra.product.detail", data);
                    startActivity(intent);
                }
            }
        });
    }

    private void setRefresh(boolean onRefresh) {
    }

    /**
     * Empty text sends no request and shows the hot words instead. Otherwise the call is
     * asynchronous, and its result comes back through onSuccess or onError on this listener.
     */
    private void requstData() {
        seaerchWord = et_searchApps.getText().toString();
        userId = mSession.getUid();
        ZyLog.i("搜索应用", "seaerchWord=" + seaerchWord);
        ZyLog.i("搜索应用", "userId=" + userId);
        if (seaerchWord.equals("")) {
            setRefresh(false);
            likeKeysView.setVisibility(View.VISIBLE);
            tv_searchTip.setVisibility(View.GONE);
        } else {
            MarketAPI.getV2SearchApps(context, this, userId, seaerchWord);
        }
    }

    @Override
    public void onSuccess(int method, Object object) {
        ZyLog.i("搜索应用", "获取成功");
        ZyLog.i("搜索应用", "method=" + method);
        // Stays 0 unless a non-empty list arrives, so the event reports "searchCount=0" for empty
        // results.
        int searcNumResult = 0;//统计搜到的应用个数

        if (object instanceof HashMap<?, ?>) {
            // Any map result shows the list, even for a method other than the search. The branches
            // below then hide it again when the result is empty.
            searchView.setVisibility(View.VISIBLE);
            if (method == MarketAPI.ACTION_V2_GET_SEARCHAPPS) {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> result = (HashMap<String, Object>) object;
                ZyLog.i("搜索应用", "result=" + result);
                @SuppressWarnings("unchecked")
                ArrayList<HashMap<String, Object>> newData = (ArrayList<HashMap<String, Object>>) result
                        .get("product_list");
                ZyLog.i("搜索应用", "newData=" + newData);
                // Both a missing "product_list" key and an empty list show the search_null tip and
                // hide the hot words.
                if (newData == null || newData.size() == 0) {
                    searchView.setVisibility(View.GONE);
                    likeKeysView.setVisibility(View.GONE);
                    tv_searchTip.setVisibility(View.VISIBLE);
                    tv_searchTip.setText(R.string.search_null);

                } else {
                    searchView.setVisibility(View.VISIBLE);
                    likeKeysView.setVisibility(View.GONE);
                    tv_searchTip.setVisibility(View.GONE);
                    // Clearing before adding makes each reply replace the list instead of
                    // appending, e.g. a second search returning 3 rows shows 3, not the earlier
                    // rows plus 3.
                    searchAdapter.clearData();
                    searchAdapter.addData(newData);
                    searcNumResult = newData.size();
                    ZyLog.i("搜索应用", "searchAdapter.getItemCount()=" + searchAdapter.getItemCount());
                    searchAdapter.notifyDataSetChanged();
				}

                setRefresh(false);
                // The event label joins the word and the count, e.g. searching "chess" with 4
                // results sends "chess_searchCount=4".
                MobclickAgentUtil.onEventSearchApp(context, seaerchWord + "_" + "searchCount=" + searcNumResult);
            }


            return;
        } else {
            // Any reply that is not a map, null included, is shown as "no results" instead of as
            // an error.
            searchView.setVisibility(View.GONE);
            likeKeysView.setVisibility(View.GONE);
            setRefresh(false);
            tv_searchTip.setVisibility(View.VISIBLE);
            tv_searchTip.setText(R.string.search_null);
        }
    }

    /**
     * Handles every method and status code the same way; the result list keeps its current
     * visibility and only the failure tip is shown.
     */
    @Override
    public void onError(int method, int statusCode) {
        ZyLog.i("搜索应用", "获取失败");
        tv_searchTip.setVisibility(View.VISIBLE);
        likeKeysView.setVisibility(View.GONE);
        tv_searchTip.setText(R.string.search_fail);

        setRefresh(false);
    }

    /**
     * Runs after onCreate on first start, when the field is empty, so only the hot words appear.
     * When the activity resumes, for example from the detail page, non-empty text is searched
     * again and the list is reloaded from the server.
     */
    @Override
    protected void onResume() {
        ZyLog.i("搜索应用", "进入onResume");
        super.onResume();
        searchAdapter.clearData();
        ZyLog.i("搜索应用", "searchAdapter.getItemCount()=" + searchAdapter.getItemCount());
        searchAdapter.notifyDataSetChanged();
        requstData();
    }

    /**
     * 禁止输入空格
     */

    public void setEditTextInhibitInputSpace(EditText editText) {
        // Returning "" drops the inserted text and returning null accepts it. The check compares
        // the whole inserted chunk, so only a lone typed space is caught; pasting "a b" passes.
        InputFilter filter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start,
                                       int end, Spanned dest, int dstart, int dend) {
                if (source.equals(" ")) {
                    Utils.makeEventToast(mContext, getString(R.string.input_error),
                            false);
                    return "";
                }
                return null;

            }
        };

        // setFilters replaces the field's whole filter array, so any filter installed earlier is
        // discarded.
        editText.setFilters(new InputFilter[]{filter});
    }

    // 禁止输入特殊字符
    public void setEditTextInhibitInputSpeChat(EditText editText) {
        // Uses the same pattern as the submit checks, but applied while typing: if any inserted
        // character matches, the entire inserted chunk is dropped.
        InputFilter filter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start,
                                       int end, Spanned dest, int dstart, int dend) {
                Pattern p = Pattern
                        .compile("[ `~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“'。，、？]");

                Matcher m = p.matcher(source.toString());
                if (m.find()) {
                    Utils.makeEventToast(mContext, getString(R.string.input_error),
                            false);
                    return "";
                }
                return null;
            }
        };

        editText.setFilters(new InputFilter[]{filter});
    }

    /**
     * 禁止输入表情
     */
    public void setEtFilter(EditText v) {
        // A null view is ignored, so no filter is set.
        if (v == null)
            return;
        InputFilter emojiFilter = new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                // The pattern covers the listed surrogate-pair ranges and one BMP symbol range; it
                // is compiled again on every filter call.
                Pattern p = Pattern
                        .compile(
                                "[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]",
                                Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE
                        );
                Matcher m = p.matcher(source);
                Log.i("搜索应用", "source =" + source);

                // A paste that mixes plain text with one matching character is dropped as a whole,
                // and the toast is shown.
                if (m.find()) {
                    Utils.makeEventToast(mContext, getString(R.string.input_error),
                            false);
                    return "";

                }
                return null;
            }
        };

        InputFilter specharFilter = new InputFilter() {

            public CharSequence filter(CharSequence source, int start,
                                       int end, Spanned dest, int dstart, int dend) {
                Pattern p = Pattern
                        .compile("[ `~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“'。，、？]");

                Matcher m = p.matcher(source.toString());
                if (m.find()) {
                    Utils.makeEventToast(mContext, getString(R.string.input_error),
                            false);
                    return "";
                }

                return null;
            }
        };
        // Installs the emoji filter as the field's only filter, replacing any earlier ones;
        // punctuation is instead checked when a search is submitted.
        v.setFilters(new InputFilter[]{emojiFilter});
    }

    /**
     * 隐藏输入法
     */

    public void hideInput(Context context, View view) {
        //隐藏软键盘
        ZyLog.i("搜索应用", "开始隐藏输入法");
        // Uses the given view's window token, so the view must be attached to a window; flag 0
        // requests no special hide behaviour.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
