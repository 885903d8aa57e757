/*
 * Inflates the product detail layout when created; a private field holds one of three collapsing
 * toolbar states defined by a nested enum.
 */
package com.jx.market.ui.v2;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.jx.market.R;

public class V2ProductDetailActivity extends AppCompatActivity {

  private CollapsingToolbarLayoutState state;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.v2_activity_product_detail);
  }

  private enum CollapsingToolbarLayoutState {
    EXPANDED,
    COLLAPSED,
    INTERNEDIATE
  }
}
