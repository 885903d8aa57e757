package com.jx.market.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Blank tab content for ProductTabActivity, whose pages are shown by its ViewPager instead.
 */
public class EmptyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new View(this));
    }
}
