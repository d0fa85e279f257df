/*
 * Reuses its parent shake screen with a tourist title, tip text and tip image, and after the
 * parent's setup sets the inherited addFriendType and nearOnly fields to 1.
 */
package com.obmelix.app.activity.friend;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelix.R;
import com.obmelix.widget.TopBar;

public final class TouristActivity extends ShakeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((TopBar) findViewById(R.id.top_bar)).setTitle(R.string.tourist);
        ((TextView) findViewById(R.id.tip1))
                .setText(R.string.tourist_tip);
        ((ImageView) findViewById(R.id.tip2))
                .setImageResource(R.drawable.wz_yao2);

        addFriendType = 1;
        nearOnly = 1;
    }
}
