/*
 * Send queue screen listing queued timeline posts, loaded off the main thread by QueueLoadTask. A
 * handler registered under this class name receives WHAT_SENDING_START and WHAT_SENDING_DONE with
 * the item's local database id, and marks that row as sending or drops it. Tapping a row asks to
 * delete it. A confirmed delete removes it from the queue and the adapter, asks the home timeline
 * to reload from cache and sends the sync screen the remaining count. Tapping the error icon of a
 * failed item offers a retry, which resets its status and calls Memory.msgLockNotify.
 */
package com.obmelix.app.activity.timeline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obmelix.R;
import com.obmelix.app.activity.base.BaseActivity;
import com.obmelix.app.activity.setting.SyncSettingActivity;
import com.obmelix.dataaccess.DataCenter;
import com.obmelix.dataaccess.Memory;
import com.obmelix.dataaccess.PublishListDao;
import com.obmelix.entity.TimeLine;
import com.obmelix.util.HandlerManager;
import com.obmelix.widget.TopBar;

import java.util.ArrayList;

/**
 * 发送队列
 * 
 */
public final class SendQueueActivity extends BaseActivity {

	public static final int WHAT_SENDING_START = 0;
	public static final int WHAT_SENDING_DONE = 1;

	/**
	 * Written by the row or icon click just before a dialog is shown, and read by that dialog's
	 * positive button.
	 */
	private int selectedIndex;
	private Dialog delDialog;
	private Dialog retryDialog;

	private ListView listView;
	private SendQueueAdapter adapter;
	/**
	 * Field initializer, so Memory.mSelf is read when the activity is constructed.
	 */
	private PublishListDao sendQueueDB = new PublishListDao(Memory.mSelf.getId());

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// msg.obj is parsed through toString; a non-numeric value throws
			// NumberFormatException, and ids of 0 or less are ignored.
			int dbId = Integer.parseInt(msg.obj.toString());
			if (dbId > 0) {
				if (msg.what == WHAT_SENDING_START)
					adapter.updateSendingItem(dbId);
				else if (msg.what == WHAT_SENDING_DONE)
					adapter.removeSendedItem(dbId);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sendqueue);

		TopBar topBar = (TopBar) findViewById(R.id.topBar);
		topBar.setTitle(R.string.send_queue);
		// Tapping the top bar scrolls the list back to the first row.
		topBar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listView.setSelectionFromTop(0, 0);
			}
		});

		adapter = new SendQueueAdapter(this);
		adapter.setOnIconClick(new SendQueueAdapter.OnStateIconClick() {
			@Override
			public void onErrIconClick(int position) {
				// 状态3为发送失败
				if (adapter.getItem(position).getSendingStatus() == 3) {
					selectedIndex = position;
					retryDialog.show();
				}
			}
		});
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View view, int position, long id) {
				selectedIndex = position;
				delDialog.show();
			}
		});

		// Both dialogs are built in onCreate, before any click can show them.
		this.delDialog = new AlertDialog.Builder(this).setTitle(R.string.sendqueue_del_confirm)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int tableId = adapter.getItem(selectedIndex).getLocalId();
						// A local id of 0 or less does nothing, not even remove the row.
						if (tableId > 0) {
							DataCenter.removeItemFromQueue(tableId);
							adapter.removeData(selectedIndex);
							Handler homeHandler = HandlerManager.getHandler(HomeTimelineActivity.class.getName());
							if (homeHandler != null)
								homeHandler.obtainMessage(HomeTimelineActivity.WHAT_UPDATE_TIMELINE_ITEM).sendToTarget();
							Handler syncHandler = HandlerManager.getHandler(SyncSettingActivity.class.getName());
							if (syncHandler != null)
								syncHandler.sendEmptyMessage(sendQueueDB.getTimelineCount(false));
						}
					}
				}).create();

		retryDialog = new AlertDialog.Builder(this).setTitle(R.string.sendqueue_retry_confirm)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The row is updated first, then the database status is reset for its
						// local id, and only then is Memory.msgLockNotify called.
						adapter.retryFailedItem(selectedIndex);
						sendQueueDB.resetSendingStatus(adapter.getItem(selectedIndex).getLocalId());
						Memory.msgLockNotify();
					}
				}).create();

		HandlerManager.putHandler(SendQueueActivity.class.getName(), handler);

		// Runs after the handler is registered, so updates can reach this screen while the queue
		// is loading.
		new QueueLoadTask().execute((Void) null);
	}

	private final class QueueLoadTask extends AsyncTask<Void, Void, ArrayList<TimeLine>> {

		protected ArrayList<TimeLine> doInBackground(Void... nl) {
			return DataCenter.getSendQueue();
		}

		protected void onPreExecute() {
			showProgress(R.string.progress_send_queue);
		}

		protected void onPostExecute(ArrayList<TimeLine> result) {
			hideProgress();
			// A null or empty result leaves the list empty; the progress indicator is hidden
			// either way.
			if (result != null && result.size() > 0) {
				adapter.addData(result);
				adapter.notifyDataSetChanged();
				listView.setSelectionFromTop(0, 0);
			}
		}

	}

}
