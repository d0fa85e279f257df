/*
 * Runs the three third-party binding rows of the account screen: each row's view tag holds its
 * type. Labels and checkboxes are drawn from BindParser. A click on a bound row opens an unbind
 * confirmation, and a click on an unbound row asks the listener to bind it. The last clicked type
 * is kept in onBindingType, and both the unbind dialog and updateBindResult read it afterwards.
 * Clicks do nothing until a listener is set.
 */
package com.obmelix.app.activity.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelix.R;
import com.obmelix.app.activity.web.BindParser;

final class BindController implements View.OnClickListener {
	private final View itemBindQQ;
	private final View itemBindSina;
	private final View itemBindRenren;
	private final TextView txtBindQQ;
	private final TextView txtBindSina;
	private final TextView txtBindRenren;
	private final ImageView ivBindQQ;
	private final ImageView ivBindSina;
	private final ImageView ivBindRenren;
	/**
	 * All bind state is read from this parser; the controller itself keeps only the last clicked
	 * type.
	 */
	private final BindParser bindParser = new BindParser(false);
	private final Dialog unbindDialog;

	private OnBindOperationListener listener;
	/**
	 * Set on each row click; it stays null until the first click, when updateBindResult finds no
	 * icon to change.
	 */
	private String onBindingType;

	/**
	 * The activity's layout must already be set, since every view is found by id. The tags set
	 * here are the type strings passed to the parser and to the listener.
	 */
	public BindController(Activity act) {
		itemBindQQ = act.findViewById(R.id.itemBindQQ);
		itemBindSina = act.findViewById(R.id.itemBindSina);
		itemBindRenren = act.findViewById(R.id.itemBindRenren);

		itemBindQQ.setTag("qq");
		itemBindSina.setTag("sina");
		itemBindRenren.setTag("renren");

		itemBindQQ.setOnClickListener(this);
		itemBindSina.setOnClickListener(this);
		itemBindRenren.setOnClickListener(this);

		txtBindQQ = (TextView) act.findViewById(R.id.txtBindQQ);
		txtBindSina = (TextView) act.findViewById(R.id.txtBindSina);
		txtBindRenren = (TextView) act.findViewById(R.id.txtBindRenren);

		ivBindQQ = (ImageView) act.findViewById(R.id.ivBindQQ);
		ivBindSina = (ImageView) act.findViewById(R.id.ivBindSina);
		ivBindRenren = (ImageView) act.findViewById(R.id.ivBindRenren);

		unbindDialog = new AlertDialog.Builder(act)
				.setTitle(R.string.unbind_confirm)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confrim,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The dialog is shown only from onClick after its listener check,
								// so listener is set here; it unbinds the type of the row clicked
								// last.
								listener.onUnbind(onBindingType);
							}
						}).create();
	}

	public boolean isAccountCreatedByWeibo() {
		return bindParser.isCreatedFromWeibo();
	}

	public void setOnBindOperationListener(OnBindOperationListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets the checkbox of the row being bound; a success also asks the listener for user
	 * verification.
	 */
	public void updateBindResult(boolean isBindSucceed) {
		ImageView iv = getOnbindingImageView();
		if (iv != null)
			iv.setImageResource(isBindSucceed ? R.drawable.icon_checkbox_over
					: R.drawable.icon_checkbox_normal);

		if (isBindSucceed && listener != null)
			listener.onRequestUserVerify();
	}

	/**
	 * Each label is the platform's string followed by the bound nickname from the parser.
	 */
	public void updateBindInfoDisplay() {
		txtBindQQ.setText(R.string.qq);
		txtBindQQ.append(bindParser.getBindedNickname("qq"));

		txtBindSina.setText(R.string.sina);
		txtBindSina.append(bindParser.getBindedNickname("sina"));

		txtBindRenren.setText(R.string.renren);
		txtBindRenren.append(bindParser.getBindedNickname("renren"));

		ivBindQQ.setImageResource(bindParser.isBinded("qq") ? R.drawable.icon_checkbox_over
				: R.drawable.icon_checkbox_normal);
		ivBindSina.setImageResource(bindParser
				.isBinded("sina") ? R.drawable.icon_checkbox_over
				: R.drawable.icon_checkbox_normal);
		ivBindRenren.setImageResource(bindParser
				.isBinded("renren") ? R.drawable.icon_checkbox_over
				: R.drawable.icon_checkbox_normal);
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			// Reads the clicked row's tag; if that type is already bound the unbind dialog asks to
			// confirm, otherwise the listener starts a bind.
			onBindingType = v.getTag().toString();
			if (bindParser.isBinded(onBindingType))
				unbindDialog.show();
			else
				listener.onBind(onBindingType);
		}
	}

	/**
	 * Maps the last clicked type to its checkbox; an unknown or null type gives null.
	 */
	private ImageView getOnbindingImageView() {
		return "qq".equals(onBindingType) ? ivBindQQ
				: "sina".equals(onBindingType) ? ivBindSina
						: "renren".equals(onBindingType) ? ivBindRenren
								: null;
	}

	/**
	 * Implemented by AccountActivity, which starts unbind, bind and verify work from these
	 * callbacks.
	 */
	interface OnBindOperationListener {
		void onUnbind(String type);

		void onBind(String type);

		void onRequestUserVerify();
	}
}
