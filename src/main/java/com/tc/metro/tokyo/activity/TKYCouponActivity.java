/*
 * Sets up the inherited web view screen's action bar: immersive mode off, a white background, and
 * a left back icon whose tap goes back.
 */
package com.tc.metro.tokyo.activity;

import android.graphics.Color;
import android.view.View;

import com.tc.TCWebViewActivity;
import com.tc.metro.tokyo.R;

public class TKYCouponActivity extends TCWebViewActivity {

    @Override
    protected void onInitActionBar() {
        getTCActionBar().enableImmersiveMode(false);
        getTCActionBar().tc_action_bar.setBackgroundColor(Color.WHITE);
        getTCActionBar().setLeftAction(R.drawable.tky_actionbar_back, -7, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls onBackPressed, the same method the system back key calls, so the icon and
                // the key act the same.
                onBackPressed();
            }
        });
    }
}
