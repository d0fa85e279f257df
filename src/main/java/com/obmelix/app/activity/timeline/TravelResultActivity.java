package com.obmelix.app.activity.timeline;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obmelix.R;
import com.obmelix.app.activity.base.BaseActivity;
import com.obmelix.app.activity.web.BindParser;
import com.obmelix.dataaccess.DataCenter;
import com.obmelix.dataaccess.Memory;
import com.obmelix.entity.Form;
import com.obmelix.entity.HttpResult;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 结束旅途Activity
 * 显示旅行信息,选择是否自动发布游记和是否要分享到微博空间
 */
public final class TravelResultActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 出行天数
     */
	private TextView tvDays;
	/**
	 * 出行公里数
	 */
	private TextView tvMeters;
	/**
	 * 到访景点数量 
	 */
	private TextView tvSpotCount;
	/**
	 * 发表故事数量
	 */
	private TextView tvStoryCount;
	/**
	 * 发表照片数量
	 */
	private TextView tvPhotoCount;
	/**
	 * 创建贴士数量
	 */
	private TextView tvTipCount;
	/**
	 * "分享到空间"选择按钮
	 */
	private CheckBox cbShare;
    /**
     * 完结按钮
     */
    private Button btnComplete;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.travel_result);

        tvDays = (TextView)findViewById(R.id.tvDays);
        tvMeters = (TextView)findViewById(R.id.tvMeters);
        tvSpotCount = (TextView)findViewById(R.id.tvSpotCount);
        tvStoryCount = (TextView)findViewById(R.id.tvStoryCount);
        tvPhotoCount = (TextView)findViewById(R.id.tvPhotoCount);
        tvTipCount = (TextView)findViewById(R.id.tvTipCount);

        cbShare = (CheckBox)findViewById(R.id.check_share);
        BindParser bp = new BindParser();
        // The share box is shown and pre-checked only when at least one of qq, sina or renren is
        // bound. Otherwise it is hidden and unchecked, so onClick sends no share_3rd.
        if(bp.isBinded("qq") || bp.isBinded("sina") || bp.isBinded("renren")){
        	cbShare.setVisibility(View.VISIBLE);
        	cbShare.setChecked(true);
        }else{
        	cbShare.setVisibility(View.GONE);
        	cbShare.setChecked(false);
        }
        
        btnComplete = (Button)findViewById(R.id.btnComplete);
        btnComplete.setOnClickListener(this);
		
		// 获取行程报告
		new PeriodInfoTask().execute((Void) null);
    }

	@Override
    public void onClick(View v) {
		// 是否创建游记
	    // The argument order is fixed: args[0] is gen_youji (always true here) and args[1] is the
	    // share flag. TripReturnTask reads them by index.
	    new TripReturnTask().execute(true,cbShare.isChecked());
    }

	/**
	 * 更新行程报告
	 * @param jsonObj 行程报告的JSONObject对象
	 * @throws JSONException JSON对象解析异常
	 */
    private void updatePeriodInfo(JSONObject jsonObj) throws JSONException {
		// getString throws if any key is missing. The caller swallows that, so views set before
		// the missing key keep their new text and the rest keep the old text.
		JSONObject dataObj = jsonObj.getJSONObject("data");
        tvDays.setText(dataObj.getString("days"));
        tvMeters.setText(dataObj.getString("meter") + " km");
        tvSpotCount.setText(dataObj.getString("spots_num"));
        tvStoryCount.setText(dataObj.getString("story_num"));
        tvTipCount.setText(dataObj.getString("tips_num"));
        tvPhotoCount.setText(dataObj.getString("photo_num"));
    }

    /**
     * 获取行程报告Task
     */
    private final class PeriodInfoTask extends AsyncTask<Void, Void, HttpResult> {

        @Override
		protected HttpResult doInBackground(Void... params) {
        	Form form = new Form("/izy/timeline/get_period_info");
            form.setMode(Form.REQUEST_MODE_GET);
            
            HttpResult result = null;
		    try {
		    	// Any exception is dropped and leaves result null, which onPostExecute treats as a
		    	// silent failure.
		    	result = DataCenter.httpRequest(form);
            } catch (Exception e) {
            }
			return result;
		}

        @Override
		protected void onPreExecute() {
            showProgress(R.string.progress_period);
        }

		@Override
        protected void onPostExecute(HttpResult result) {
			hideProgress();
            
			if(null != result){
				if (result.isSuccess()) {
                    try {
                    	JSONObject jsonObj = new JSONObject(result.getResult().toString());
                        updatePeriodInfo(jsonObj);
                    }catch(JSONException e) {
					}
                }else{
                	showErrMsg(result.getErrorInfo().getErrInfo(),3000);
                }
				// Only reached for a non-null result. On failure both views are hidden, so the
				// trip cannot be completed from this screen. On success, and for a null result, the
				// share box stays as onCreate set it from the bindings.
				cbShare.setVisibility(result.isSuccess() ? cbShare.getVisibility() : View.GONE);
				btnComplete.setVisibility(result.isSuccess() ? View.VISIBLE : View.GONE);
			}
        }
    }

    /**
     * 完成旅程Task
     */
    private final class TripReturnTask extends AsyncTask<Boolean, Void, HttpResult> {

		@Override
		protected HttpResult doInBackground(Boolean... args) {
			boolean bGenYouji = args[0];
			boolean bShare = args[1];
			
			HashMap<String,String> map = new HashMap<String, String>();
		    map.put("gen_youji", bGenYouji ? "1": "0");
		    // When sharing, all three platforms are always sent, whichever of them are actually
		    // bound.
		    if (bShare)
			    map.put("share_3rd", "sina,qq,renren");
		    
		    Form form = new Form("/izy/timeline/create_arrive_trip", map);
		    HttpResult result = null;
		    try {
		    	result = DataCenter.httpRequest(form);
            } catch (Exception e) {
            }
            return result;
		}

        @Override
        protected void onPreExecute() {
        	showProgress(R.string.progress_youji_gen);
        }

        @Override
        protected void onPostExecute(HttpResult result) {
        	// Only a completed trip clears the spot and goes back; a failure is shown and the
        	// screen stays.
        	hideProgress();
            if (result == null || !result.isSuccess()) {
            	showErrMsg(result == null ? getString(R.string.no_connect) : result.getErrorInfo().getErrInfo(), 3000);
            	return;
            }
            // 清空spot对象
            Memory.spot = null;
            Memory.tourists = null;
            
            // 返回上一页
            backToPreviousActivity();
        }
    }
}
