/*
 * Receives the results the WeChat SDK sends back after a login request and reports them. Every
 * intent, whether it starts the activity or reaches an existing one, goes to the application's
 * WeChat helper with this activity as handler. The helper calls onResp, which passes the response
 * on and closes the activity.
 */
package com.tc.metro.tokyo.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tc.TCApplication;
import com.tc.TCStatusListener;
import com.tc.metro.tokyo.TKYApplication;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TCApplication) getApplication()).getTCWeiXin().handleIntent(getIntent(), this);
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// setIntent makes getIntent return the new intent rather than the one that first started
		// the activity.
		setIntent(intent);
		((TCApplication) getApplication()).getTCWeiXin().handleIntent(getIntent(), this);
	}
	@Override
	public void onReq(BaseReq req) { }
	@Override
	public void onResp(BaseResp resp) {
		((TCApplication) getApplication()).getTCWeiXin().handleWXEntryOnResp(getApplication(), resp, new TCStatusListener() {
			
			@Override
			public void onTCStatus(boolean isSuccess, Object object) {
				// On success, a broadcast carries event 17 under BROAD_CAST_EVENT_KEY to the rest
				// of the app, and the push registration is refreshed.
				if(isSuccess) {
					sendBroadcast(new Intent(TKYApplication.BROAD_CAST_FILTER).putExtra("BROAD_CAST_EVENT_KEY", 
							17));
					((TKYApplication) getApplication()).updateBaiduPush(null);
					Toast.makeText(getApplication(), "登录成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplication(), "登录失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Closes right after handing off; the callback uses only the application context for its
		// broadcast and toasts.
		finish();
	}
	
	
}
