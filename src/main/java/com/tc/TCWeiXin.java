/*
 * Thin layer over the WeChat SDK's IWXAPI. Entry activities pass incoming intents through
 * handleIntent, and the SDK's responses come back to handleWXEntryOnResp or
 * handleWXPayEntryOnResp, which report to a TCStatusListener. The last sign-in value is kept in
 * memory only, and TKYApplication.updateBaiduPush reads it.
 */
package com.tc;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat helper: hands WeChat's intents to the SDK and turns its sign-in and pay responses into
 * results.
 */
public class TCWeiXin {
	private final IWXAPI api = WXAPIFactory.createWXAPI();
	private String signIn;

	public void handleIntent(Intent intent, IWXAPIEventHandler handler) {
		api.handleIntent(intent, handler);
	}

	/** The last successful sign-in's code (or openId), null before one. */
	public String getSignIn() {
		return signIn;
	}

	/** Sign-in: success gives the response's code, or its openId when there is no code. */
	public void handleWXEntryOnResp(Context context, BaseResp resp, TCStatusListener listener) {
		// Anything other than a successful SendAuth.Resp, including a pay response routed here,
		// reports false with the SDK's error text and keeps the earlier signIn.
		if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
			String code = ((SendAuth.Resp) resp).code;
			signIn = code != null ? code : resp.openId;
			listener.onTCStatus(true, signIn);
		} else {
			listener.onTCStatus(false, resp.errStr);
		}
	}

	public void handleWXPayEntryOnResp(BaseResp resp, TCStatusListener listener) {
		// The whole response goes to the listener in both cases, so callers can read its error
		// code.
		listener.onTCStatus(resp instanceof PayResp && resp.errCode == BaseResp.ErrCode.ERR_OK, resp);
	}
}
