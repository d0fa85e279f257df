/*
 * Drives a destination field: it shows the chosen spot's name and a static map image, and forwards
 * taps anywhere on the given layout to a SubmitOptionPicker. Taps do nothing until setOptionPicker
 * has been called. Each map is loaded by putting its URL in the image view's tag and passing the
 * view to AsyncImageLoader.
 */
package com.obmelix.app.activity.timeline;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelix.R;
import com.obmelix.dataaccess.Memory;
import com.obmelix.entity.Spot;
import com.obmelix.parser.AsyncImageLoader;

/**
 * 选择出行的目的地
 */
final class DestinationController implements View.OnClickListener {
    private final TextView tvDest;

    private ImageView mMapView;
    private SubmitOptionPicker optionPicker;

    public DestinationController(View layout, AsyncImageLoader imageLoader) {
        layout.setOnClickListener(this);
        tvDest = (TextView) layout.findViewById(R.id.tvDest);

        mMapView = (ImageView) layout.findViewById(R.id.map_view);
        // The first map is centered on Memory.lo and Memory.la, with the screen height as its
        // width and the screen width as its height.
        mMapView.setTag("http://api.map.baidu.com/staticimage?zoom=11&center=" + Memory.lo + "," + Memory.la
                + "&width=" + Memory.screenHeight + "&height=" + Memory.screenWidth);
        imageLoader.loadBitmap(mMapView);
    }

    public void setOptionPicker(SubmitOptionPicker optionPickListener) {
        this.optionPicker = optionPickListener;
    }

    public void updateDesination(Spot spot, AsyncImageLoader imageLoader) {
        // A picked spot replaces the name and the map center; this map URL carries no size
        // parameters. A null spot clears only the name and leaves the current map in place.
        if (spot != null) {
            tvDest.setText(spot.getName());

            mMapView.setTag("http://api.map.baidu.com/staticimage?zoom=11&center=" + spot.getLo()
                    + "," + spot.getLa());
            imageLoader.loadBitmap(mMapView);

        } else {
            tvDest.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        if (optionPicker != null) {
            optionPicker.onDestinationPick();
        }
    }


}
