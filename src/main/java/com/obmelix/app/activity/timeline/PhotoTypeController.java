/*
 * Tracks which of three photo layout types is chosen and shows the picked photo's preview. Each
 * type button stores its number, 1 to 3, as its view tag. A click copies that tag into
 * currnetPhotoType, and updatePhotoType then marks the chosen button disabled with white text and
 * re-enables the other two. Taps on either image view go to the SubmitOptionPicker if one has been
 * set. setPhoto swaps the ivPhoto1 view for ivPhoto once a bitmap is available.
 */
package com.obmelix.app.activity.timeline;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.obmelix.R;

/**
 * 图片显示模式控制类，预览图片与图片布局结合
 * 
 */
final class PhotoTypeController implements View.OnClickListener {

	private final Button btnPhotoType1;
	private final Button btnPhotoType2;
	private final Button btnPhotoType3;
	private final ImageView ivPhoto1;
	private final ImageView ivPhoto;

	/**
	 * Starts at 1; the constructor's updatePhotoType call shows button 1 selected from the outset.
	 */
	private int currnetPhotoType = 1;

	private SubmitOptionPicker optionPicker;

	public PhotoTypeController(View photoOptionLayout) {
		btnPhotoType1 = (Button) photoOptionLayout.findViewById(R.id.btnPhotoType1);
		// Stored as an autoboxed Integer, which onClick casts back.
		btnPhotoType1.setTag(1);
		btnPhotoType1.setOnClickListener(this);
		btnPhotoType2 = (Button) photoOptionLayout.findViewById(R.id.btnPhotoType2);
		btnPhotoType2.setTag(2);
		btnPhotoType2.setOnClickListener(this);
		btnPhotoType3 = (Button) photoOptionLayout.findViewById(R.id.btnPhotoType3);
		btnPhotoType3.setTag(3);
		btnPhotoType3.setOnClickListener(this);

		ivPhoto1 = (ImageView) photoOptionLayout.findViewById(R.id.ivPhoto1);
		ivPhoto = (ImageView) photoOptionLayout.findViewById(R.id.ivPhoto);

		ivPhoto1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored until setOptionPicker supplies a picker; both image views share
				// this behaviour.
				if (optionPicker != null)
					optionPicker.onPhotoPick();
			}
		});

		ivPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (optionPicker != null)
					optionPicker.onPhotoPick();
			}
		});

		updatePhotoType();
	}

	/**
	 * btnPhotoType 1~3的显示与隐藏
	 */
	public void showTypeVisibility(int visibility) {
		btnPhotoType1.setVisibility(visibility);
		btnPhotoType2.setVisibility(visibility);
		btnPhotoType3.setVisibility(visibility);
	}

	public void setPhoto(Bitmap bm) {
		// 开始处理预览图
		ivPhoto1.setVisibility(View.GONE);
		// ivPhoto1 is hidden for good; nothing here shows it again.
		ivPhoto.setVisibility(View.VISIBLE);
		ivPhoto.setImageBitmap(bm);
	}

	public int getCurrnetPhotoType() {
		return currnetPhotoType;
	}

	public void setOptionPicker(SubmitOptionPicker optionPicker) {
		this.optionPicker = optionPicker;
	}

	private void updatePhotoType() {
		// All three are reset first and then one is marked, so any value outside 1 to 3 leaves all
		// three enabled and black.
		btnPhotoType1.setEnabled(true);
		btnPhotoType1.setTextColor(Color.BLACK);
		btnPhotoType2.setEnabled(true);
		btnPhotoType2.setTextColor(Color.BLACK);
		btnPhotoType3.setEnabled(true);
		btnPhotoType3.setTextColor(Color.BLACK);

		if (currnetPhotoType == 1) {
			btnPhotoType1.setEnabled(false);
			btnPhotoType1.setTextColor(Color.WHITE);
		} else if (currnetPhotoType == 2) {
			btnPhotoType2.setEnabled(false);
			btnPhotoType2.setTextColor(Color.WHITE);
		} else if (currnetPhotoType == 3) {
			btnPhotoType3.setEnabled(false);
			btnPhotoType3.setTextColor(Color.WHITE);
		}
	}

	@Override
	public void onClick(View v) {
		// The constructor tags each button that gets this listener with an Integer, so the cast
		// holds for them.
		currnetPhotoType = (Integer) v.getTag();
		updatePhotoType();
	}

}
