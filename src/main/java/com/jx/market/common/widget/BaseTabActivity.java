package com.jx.market.common.widget;

import android.app.TabActivity;
import android.os.Bundle;

import com.jx.market.common.session.Session;

/**
 * Base of the old tab-host screens: it only provides the session, set in onCreate.
 */
public class BaseTabActivity extends TabActivity {

    protected Session mSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSession = Session.get(this);
    }
}
