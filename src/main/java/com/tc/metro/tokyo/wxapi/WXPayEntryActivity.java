/*
 * Receives WeChat payment results and forwards each one to a listener the caller supplied. A
 * caller registers that listener through the static setter before starting a payment. When a
 * response arrives, the application's WeChat helper judges it. The verdict goes to the listener at
 * most once and is also shown as a toast.
 */
package com.tc.metro.tokyo.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tc.TCApplication;
import com.tc.TCStatusListener;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	/**
	 * Static so a caller can register it before this activity exists; cleared after one use.
	 */
	private static TCStatusListener payStatusListener;
	/** 设置支付结果回调，收到结果后只回调一次 */
	public static void setPayStatusListner(TCStatusListener payStatusListener) {
		WXPayEntryActivity.payStatusListener = payStatusListener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TCApplication) getApplication()).getTCWeiXin().handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// setIntent makes getIntent return the new intent, so the helper reads the latest result.
		setIntent(intent);
		((TCApplication) getApplication()).getTCWeiXin().handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) { }

	@Override
	public void onResp(BaseResp resp) {
		((TCApplication) getApplication()).getTCWeiXin().handleWXPayEntryOnResp(resp,new TCStatusListener() {
			@Override
			public void onTCStatus(boolean isSuccess, Object object) {
				if(payStatusListener != null) {
					payStatusListener.onTCStatus(isSuccess, object);
					// Clearing it makes the listener fire only once; a later result with no new
					// listener only shows the toast.
					payStatusListener = null;
				}
				if(isSuccess) {
					Toast.makeText(getApplication(), "支付成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplication(), "支付失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Closes immediately; the callback depends only on the static listener and the application
		// context.
		finish();
	}

}
