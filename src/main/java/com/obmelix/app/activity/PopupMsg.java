/*
 * Wraps a progress dialog and a custom toast, each built on its own inflated popup_msg layout. The
 * dialog shows a spinning image with optional text, and the toast shows an icon and text at the
 * screen centre. isDialogShowing follows the show and hide calls, and destoryProgressDialog is for
 * the owner's teardown.
 */
package com.obmelix.app.activity;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obmelix.R;

final class PopupMsg {
	private final Dialog progressDialog;
	private final Animation loadingAnimation;

	private final ImageView toastImg;
	private final TextView toastTxt;
	private final TextView popupTxt;
	private final Toast toast;

	/**
	 * Changed only by showProgressDialog and hideProgressDialog; a user cancel or
	 * destoryProgressDialog leaves it as it was.
	 */
	private boolean isDialogShowing;

	public PopupMsg(Context context, boolean cancelAble) {
		loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.reload_rotate);
		loadingAnimation.setInterpolator(new LinearInterpolator());

		View progressView = View.inflate(context, R.layout.popup_msg, null);

		View progressImageView = progressView.findViewById(R.id.img);
		// The rotation is started once here, on the dialog's image, and not on each show.
		progressImageView.startAnimation(loadingAnimation);
		popupTxt = (TextView) progressView.findViewById(R.id.txt);
		progressDialog = new Dialog(context, R.style.noBgDialog);
		// When true, the Back key can cancel the dialog, which leaves isDialogShowing at true.
		progressDialog.setCancelable(cancelAble);
		progressDialog.setContentView(progressView);

		View toastLayout = View.inflate(context, R.layout.popup_msg, null);
		toastImg = (ImageView) toastLayout.findViewById(R.id.img);
		toastTxt = (TextView) toastLayout.findViewById(R.id.txt);
		toast = new Toast(context);
		toast.setDuration(3000);
		toast.setView(toastLayout);
		toast.setGravity(Gravity.CENTER, 0, 0);
	}

	public void showToat(String text, int duration) {
		// This overload always uses the saved icon, whatever the text says.
		toastImg.setImageResource(R.drawable.icon_saved);
		toastTxt.setText(text);
		toast.setDuration(duration);
		toast.show();
	}

	public void showToat(int imgRes, String text, int duration) {
		toastImg.setImageResource(imgRes);
		toastTxt.setText(text);
		toast.setDuration(duration);
		toast.show();
	}

	public boolean isPopupWindowShowing() {
		return isDialogShowing;
	}

	public void destoryProgressDialog() {
		// A hidden dialog reports that it is not showing but keeps its window, so it is
		// dismissed either way; dismissing a dialog that was never shown does nothing.
		progressDialog.dismiss();
	}

	public void hideProgressDialog() {
		// hide keeps the dialog's window, so the same dialog can be shown again with new text.
		progressDialog.hide();
		isDialogShowing = false;
	}

	public void showProgressDialog(String text) {
		popupTxt.setText(text);
		// Empty text hides the text view so only the spinner shows; null text throws here.
		popupTxt.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
		progressDialog.show();
		isDialogShowing = true;
	}
}
