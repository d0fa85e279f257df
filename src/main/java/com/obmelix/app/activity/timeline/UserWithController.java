/*
 * Fills a row of four head views and a count label from a JSON array of tourists, and forwards
 * taps on the whole layout to a SubmitOptionPicker. The constructor binds the four HeadViews,
 * setOptionPicker supplies the picker, and updateTouristsInfo redraws everything on each call.
 */
package com.obmelix.app.activity.timeline;

import android.view.View;
import android.widget.TextView;

import com.obmelix.R;
import com.obmelix.entity.Tourist;
import com.obmelix.parser.AsyncImageLoader;
import com.obmelix.parser.TouristsParser;
import com.obmelix.widget.HeadView;

import java.util.ArrayList;

import org.json.JSONArray;

final class UserWithController implements View.OnClickListener {

    private final TextView tvUserCount;
    
    private SubmitOptionPicker optionPicker;

    private final ArrayList<HeadView> ivArray;

    public UserWithController(View layout) {
        
        ivArray = new ArrayList<HeadView>();
        // The click listener is set before any picker exists; taps do nothing until
        // setOptionPicker is called.
        layout.setOnClickListener(this);
        
        tvUserCount = (TextView)layout.findViewById(R.id.tvUserCount);
        int[] resids = {
            R.id.ivUser1,
            R.id.ivUser2,
            R.id.ivUser3,
            R.id.ivUser4 };

        for(int i = 0; i < resids.length; ++i) {
            HeadView head = (HeadView)layout.findViewById(resids[i]);
            head.setDefaultImg(R.drawable.head_60_bg,R.drawable.head_60_mask_white,R.drawable.head_60_shadow);
            ivArray.add(head);
        }
    }

    public void setOptionPicker(SubmitOptionPicker optionPicker) {
        this.optionPicker = optionPicker;
    }

    public void updateTouristsInfo(JSONArray tourists, AsyncImageLoader imageLoader) {
        // Every head is reset first, so images from an earlier call do not remain.
        for (HeadView iv : ivArray) {
            iv.getHead().setImageResource(R.drawable.bg_user_with);
        }
        final ArrayList<Tourist> data = TouristsParser.getTouristsArray(tourists);
        int touristCount = data.size();
        // More than four tourists gives "等N人", one to four gives "N人", and none gives an empty
        // label. Example: 6 tourists gives 等6人.
        if (touristCount > 4) {
            tvUserCount.setText("等" + touristCount + "人");
        }else if (touristCount > 0) {
            tvUserCount.setText(touristCount + "人");
        }else {
            tvUserCount.setText("");
        }

        final int headCount = ivArray.size();
        int i = 0;
        // Only tourists with a non-empty image take a head slot. i counts the filled heads, and
        // the loop stops once all four are used.
        for (Tourist t : data) {
            if (t.getProfileImg().length() > 0) {
                HeadView iv = ivArray.get(i);
                iv.getHead().setTag(t.getProfileImg());
                imageLoader.loadBitmap(iv.getHead());
                ++i;
            }
            if (i >= headCount) break;
        }
        // The remaining slots, up to the tourist count, get the plain head background. Example:
        // with 3 tourists and one lacking an image, heads 0 and 1 load images, head 2 gets
        // head_60_bg and head 3 keeps bg_user_with.
        for (; i < headCount && i < touristCount; ++i) {
            ivArray.get(i).getHead().setImageResource(R.drawable.head_60_bg);
        }
    }

    @Override
    public void onClick(View v) {
        if (optionPicker != null) {
            optionPicker.onUserWithPick();
        }
    }
}
