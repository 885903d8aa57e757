/*
 * Opens V2SearchAppsActivity with two hot words stored on MyApplication, and checks a search by
 * hot word, a search by typed keyword, and inputs that send nothing. The @Before method serves the
 * data, sets the words before the activity is built, and keeps the result list and the tip view in
 * fields. resultName needs the row's view holder, so each test waits for the row before reading
 * it.
 */
package com.jx.market.ui.v2;

import static com.jx.market.AppTestSupport.waitFor;
import static com.jx.market.AppTestSupport.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jx.market.AppTestSupport;
import com.jx.market.R;
import com.jx.market.common.MyApplication;
import com.jx.market.ui.ProductDetailActivityV3;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Search: hot words and typed keywords against the stub server's catalogue. */
@RunWith(RobolectricTestRunner.class)
public class V2SearchAppsActivityTest {
    private V2SearchAppsActivity search;
    private RecyclerView results;
    private TextView tip;

    @Before
    public void openSearch() {
        AppTestSupport.serveShippedData();
        // the hot words that the start stored from getconfig
        MyApplication.getInstance().setWords(Arrays.asList("英语", "贪吃蛇"));
        search = Robolectric.buildActivity(V2SearchAppsActivity.class).setup().get();
        results = search.findViewById(R.id.recycler_view);
        tip = search.findViewById(R.id.searchTip_tv);
    }

    /**
     * Callers wait for the row first, because findViewHolderForAdapterPosition gives null for a
     * row not yet laid out.
     */
    private String resultName(int position) {
        return ((TextView) results.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.item_tv)).getText().toString();
    }

    @Test
    public void aHotWordFindsItsApp() {
        TextView hotWords = search.findViewById(R.id.hotword);
        Spanned text = (Spanned) hotWords.getText();
        // Each hot word is a ClickableSpan in one TextView, so the two stored words give two
        // spans.
        ClickableSpan[] words = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, words.length);
        // The second span, 贪吃蛇 in the list above, finds the one app Snake贪吃蛇.
        words[1].onClick(hotWords);

        waitFor("the results", () -> results.getAdapter().getItemCount() == 1);
        waitFor("the row", () -> results.findViewHolderForAdapterPosition(0) != null);
        assertEquals("Snake贪吃蛇", resultName(0));
    }

    @Test
    public void aTypedKeywordFindsTheMatchingAppsAndATapOpensOne() {
        EditText keyword = search.findViewById(R.id.search_apps_et);
        // Upper-case MAZE still finds 迷宫Maze.
        keyword.setText("MAZE");
        // The keyboard's search action sends the keyword without the button.
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        waitFor("the results", () -> results.getAdapter().getItemCount() == 1);
        waitFor("the row", () -> results.findViewHolderForAdapterPosition(0) != null);
        assertEquals("迷宫Maze", resultName(0));
        AppTestSupport.tap(results.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_cl));
        HashMap<?, ?> product = (HashMap<?, ?>) waitForStarted(ProductDetailActivityV3.class)
                .getSerializableExtra("extra.product.detail");
        assertEquals("1012", product.get("appid"));
    }

    @Test
    public void anEmptyOrPunctuatedKeywordSendsNothing() {
        EditText keyword = search.findViewById(R.id.search_apps_et);
        View button = search.findViewById(R.id.search_apps_ib);
        // With an empty box the button shows no toast, and the tip stays hidden.
        button.performClick();
        assertNull(ShadowToast.getLatestToast());
        assertEquals(View.GONE, tip.getVisibility());

        // qq music is refused with the input_error toast, and no search tip appears.
        keyword.setText("qq music");
        button.performClick();
        assertEquals(search.getString(R.string.input_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, tip.getVisibility());

        keyword.setText("迷宫");
        // The appended surrogate pair is dropped by the field, so its text stays 迷宫.
        keyword.append("\uD83D\uDE00");
        assertEquals("迷宫", keyword.getText().toString());

        // With full-width brackets around the word nothing is sent: the tip stays hidden and the
        // list stays empty.
        keyword.setText("【迷宫】");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(View.GONE, tip.getVisibility());
        assertEquals(0, results.getAdapter().getItemCount());
    }
}
