package com.tencent.mm.sdk.openapi;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayResp;

/**
 * Stand-in for the WeChat SDK: makes the API whose handleIntent turns an intent from WeChat
 * (extra "_wxapi_command_type": 1 sign-in, 5 pay) into a response for the handler.
 */
public class WXAPIFactory {
	/**
	 * Takes no arguments here; the SDK's createWXAPI takes a context and an app id.
	 */
	public static IWXAPI createWXAPI() {
		return new IWXAPI() {
			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				Bundle bundle = intent == null ? null : intent.getExtras();
				if (bundle == null) {
					return false;
				}
				BaseResp resp;
				switch (bundle.getInt("_wxapi_command_type")) {
				case 1:
					resp = new SendAuth.Resp();
					break;
				case 5:
					resp = new PayResp();
					break;
				default:
					return false;
				}
				resp.fromBundle(bundle);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
