/*
 * Checks the main screen's Home tab against the stub server's catalogue: the category tabs, the
 * first page with adverts spliced in, paging on scroll, an empty category, advert targets, offline
 * behaviour and the back key. openMainScreen serves the shipped data, builds the activity and
 * waits until the list adapter has rows. The tests then work through the shared main and list
 * fields. shownNames reads only the rows currently attached to the RecyclerView, not every adapter
 * item, so it reflects what is on screen.
 */
package com.jx.market.ui.newui;

import static com.jx.market.AppTestSupport.app;
import static com.jx.market.AppTestSupport.waitFor;
import static com.jx.market.AppTestSupport.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.jx.market.AppTestSupport;
import com.jx.market.R;
import com.jx.market.ui.ProductDetailActivityV3;
import com.jx.market.ui.newui.activity.TabLayoutMainActivity;
import com.jx.market.ui.v2.V2SearchAppsActivity;
import com.jx.market.ui.v2.WebViewActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

/** The main screen and its Home tab against the stub server's catalogue. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * openMainScreen sets this, and the offline test assigns it directly. Each test builds its own
     * activity.
     */
    private TabLayoutMainActivity main;
    private RecyclerView list;

    private void openMainScreen() {
        AppTestSupport.serveShippedData();
        main = Robolectric.buildActivity(TabLayoutMainActivity.class).setup().get();
        list = main.findViewById(R.id.recycler_view);
        // Loading is asynchronous, so right after setup the adapter may still be null or empty.
        waitFor("the first page", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
    }

    private List<String> shownNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.item_tv);
            // A name counts only when both the text view and its parent are visible. Rows that
            // keep a name view but hide it or its container are left out.
            if (name != null && name.getVisibility() == View.VISIBLE && ((View) name.getParent()).getVisibility() == View.VISIBLE) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    @Test
    public void showsTheCategoriesAndTheFirstPageAndABottomTapSwitchesThePage() {
        openMainScreen();
        TabLayout tabs = main.findViewById(R.id.tablayout);
        waitFor("the category tabs", () -> tabs.getTabCount() == 5);
        assertEquals("热门推荐", tabs.getTabAt(0).getText().toString());
        assertEquals("学习", tabs.getTabAt(1).getText().toString());
        // the 15 products of the first page with an advert after every fifth row
        assertEquals(18, list.getAdapter().getItemCount());
        assertTrue(shownNames().toString(), shownNames().contains("ABC英语"));
        // row 4 carries the ad slot that the ad app fills
        View slot = list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.adWapper);
        // The tag is compared by value and polled, since the advert is filled in after the page
        // has been bound.
        waitFor("the ad app's advert on row 4", () -> "010007040002005022".equals(slot.getTag()));
        // the slot shows once its picture has loaded
        waitFor("the advert's picture", () -> slot.getVisibility() == View.VISIBLE && slot.getBackground() != null);

        // Row 0 shows the not-installed status text because none of the catalogue's packages has
        // been installed in this test.
        assertEquals(main.getString(R.string.uninstalled), ((TextView) list.findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.item_tv_status)).getText().toString());

        ViewPager pager = main.findViewById(R.id.viewpager);
        BottomNavigationView nav = main.findViewById(R.id.navigation);
        // The bottom items select pager pages: Download selects page 1 and Mine selects page 2.
        nav.findViewById(R.id.action_download).performClick();
        assertEquals(1, pager.getCurrentItem());
        TextView noTasks = main.findViewById(R.id.txt_tip);
        assertEquals(main.getString(R.string.no_apps_download_task), noTasks.getText().toString());
        assertEquals(View.VISIBLE, noTasks.getVisibility());
        nav.findViewById(R.id.action_mine).performClick();
        assertEquals(2, pager.getCurrentItem());
        // The Mine list has five rows. AboutUsActivityTest relies on the last of them being at
        // position 4.
        assertEquals(5, ((RecyclerView) main.findViewById(R.id.apps_content)).getAdapter().getItemCount());
    }

    @Test
    public void theSecondPageLoadsWhenTheListIsScrolledToItsEnd() {
        openMainScreen();
        // Scrolling to the last adapter position is what triggers the next page load.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // 9 more products on the second, last page, with an advert after every fifth row
        waitFor("the second page", () -> list.getAdapter().getItemCount() == 18 + 10);
    }

    @Test
    public void aCategoryWithNoAppsEmptiesTheListAndStopsLoading() {
        openMainScreen();
        TabLayout tabs = main.findViewById(R.id.tablayout);
        waitFor("the category tabs", () -> tabs.getTabCount() == 5);
        // 工具 has no apps now
        AppTestSupport.serveEditedData(s -> s.replace("\"category\": \"4\"", "\"category\": \"1\""));
        tabs.getTabAt(4).select();
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh_layout);
        // The refresh spinner stopping shows that the load finished, even though it brought
        // nothing.
        waitFor("the load to end", () -> !refresh.isRefreshing());
        assertTrue(shownNames().toString(), shownNames().isEmpty());
    }

    private void tapAdvertAt(int position) {
        // findViewHolderForAdapterPosition returns null for rows not yet laid out, so the helper
        // scrolls and then waits before tapping the advert image.
        list.scrollToPosition(position);
        waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        AppTestSupport.tap(list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_iv_adv));
    }

    @Test
    public void eachKindOfAdvertOpensItsTarget() {
        openMainScreen();
        // the shipped adverts, spliced in at rows 5, 10 and 15: an app, a web page, a screen of this app
        tapAdvertAt(5);
        // The detail screen receives the advert's product as a HashMap extra. Its appid shows
        // which app the advert pointed to.
        HashMap<?, ?> product = (HashMap<?, ?>) waitForStarted(ProductDetailActivityV3.class)
                .getSerializableExtra("extra.product.detail");
        assertEquals("1013", product.get("appid"));

        tapAdvertAt(10);
        assertEquals("http://market.example:7700/files/page/summer.html",
                waitForStarted(WebViewActivity.class).getStringExtra("url"));

        tapAdvertAt(15);
        // For the advert that opens a screen of this app, only the launch of that screen is
        // checked.
        waitForStarted(V2SearchAppsActivity.class);
    }

    @Test
    public void offlineTheListStopsLoadingAndSaysSo() {
        // Clearing the active network makes the device look offline before the activity is built.
        // openMainScreen is not used here because it waits for rows that never arrive.
        ShadowConnectivityManager network = shadowOf(app().getSystemService(ConnectivityManager.class));
        network.setActiveNetworkInfo(null);
        main = Robolectric.buildActivity(TabLayoutMainActivity.class).setup().get();
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh_layout);
        waitFor("the offline notice", () -> main.getString(R.string.no_network).equals(ShadowToast.getTextOfLatestToast()));
        // After the failed load the spinner must be stopped rather than left running.
        assertFalse(refresh.isRefreshing());
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void theFirstBackAsksForASecondOneAndStays() {
        // the second back within 2 s exits the process, which a test can't run
        openMainScreen();
        // The press is sent as a down event followed by an up event, the pair the system delivers
        // for one back press.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("再操作一次退出", ShadowToast.getTextOfLatestToast());
        // The first press only shows the prompt toast. The activity is not finishing.
        assertFalse(main.isFinishing());
    }
}
