/*
 * Shows one contact passed in the extras contact_id, pic_id and name, and looks up its first phone
 * number and first email address from the device contacts. Tapping the phone row opens an SMS
 * composer with invite text that includes the name. Tapping the mail row posts an invite to
 * "/izy/user/invite_email" in the background and shows a toast with the outcome. A row with no
 * data is hidden, and the split line is hidden together with the mail row.
 */
package com.obmelix.app.activity.friend;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelix.R;
import com.obmelix.app.activity.base.BaseActivity;
import com.obmelix.dataaccess.DataCenter;
import com.obmelix.entity.Form;
import com.obmelix.entity.HttpResult;
import com.obmelix.widget.TopBar;

import java.util.HashMap;

public final class ContactsDetailActivity extends BaseActivity {

	private View mailArea;
	private View mobileArea;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts_detail);
		
		TopBar topBar = (TopBar) findViewById(R.id.top_bar);
		topBar.setTitle(R.string.contacts_info);
		
		// A missing extra gives 0, which hides no view but leaves the default photo and finds no
		// phone or mail.
		final int contactId = getIntent().getIntExtra("contact_id", 0);
		final int photoId = getIntent().getIntExtra("pic_id", 0);
		final String name = getIntent().getStringExtra("name");
		
		if(photoId > 0) {
			ImageView headView = (ImageView) findViewById(R.id.head);
			headView.setImageURI(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId));
		}
		TextView nameView = (TextView) findViewById(R.id.name);
		nameView.setText(name);
		
		mobileArea = (View) findViewById(R.id.mobile_area);
		mailArea = (View) findViewById(R.id.mail_area);
		
		final String mobile, mail;
		// Both lookups query the contacts provider synchronously before the rows are filled.
		mobile = lookUpPhoneNum(contactId);
		mail = lookUpEMail(contactId);
		
		if(mobile != null) {
			TextView mobileView = (TextView) findViewById(R.id.mobile);
			mobileView.setText(mobile);
			mobileArea.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Builds an smsto URI with the number. The sms_body extra carries the invite
					// text formatted with the contact's name.
					Uri smsToUri = Uri.parse("smsto://" + mobile);
					Intent mIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
					mIntent.putExtra("sms_body", getString(R.string.sms_content, name));
					startActivity(mIntent);
				}
			});
		} else {
			mobileArea.setVisibility(View.GONE);
		}
		
		if(mail != null) {
			TextView mailView = (TextView) findViewById(R.id.mail);
			mailView.setText(mail);
			mailArea.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					sendInvite(mail, name);
				}
			});
		} else {
			mailArea.setVisibility(View.GONE);
			// The split line goes away along with the mail row, so no divider is left without a
			// row under it.
			findViewById(R.id.split_line).setVisibility(View.GONE);
		}
		
	}
	
	@Override
	protected void onGestureToLeftBtn() {
		backToPreviousActivity();
	}

	private String lookUpEMail(int id) {
		String eMail = null;
		// The selection is built from the integer contact id, and only the first matching row is
		// used.
		Cursor emails = getContentResolver().query(Email.CONTENT_URI, null, Email.CONTACT_ID + " = " + id, null, null);
		if (emails.moveToNext()) {
			eMail = emails.getString(emails.getColumnIndex(Email.DATA));
		}
		// The cursor is closed before returning, whether or not a row was found.
		emails.close();
		return eMail;
	}

	private String lookUpPhoneNum(int id) {
		String phoneNum = null;
		// Same approach as lookUpEMail, applied to phone rows: the first number found is returned,
		// and null means none.
		Cursor phones = getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + id, null, null);
		if (phones.moveToNext()) {
			phoneNum = phones.getString(phones.getColumnIndex(Phone.NUMBER));
		}
		phones.close();
		return phoneNum;
	}
	
	private void sendInvite(final String mail, final String nickName) {
		
		new AsyncTask<Void, Void, HttpResult>() {

			@Override
			protected HttpResult doInBackground(Void... ps) {
				HttpResult result = null;
				HashMap<String, String> params = new HashMap<String, String>();
				String action = "/izy/user/invite_email";
				params.put("mail", mail);
				params.put("nick", nickName);
				Form form = new Form(action, params);

				// 网络访问
				try {
					result = DataCenter.httpRequest(form);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}

			@Override
			protected void onPostExecute(HttpResult result) {
				// Success shows a fixed message and a failed result shows the server's error text.
				// A null result shows nothing.
				if (result != null && result.isSuccess()) {
					showToast(R.string.invite_success, true);
				} else if(result != null) {
					showToast(result.getErrorInfo().getErrInfo(), true);
				}
				super.onPostExecute(result);
			}
		}.execute();
	}
}
