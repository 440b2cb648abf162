package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Stand-in for the WeChat SDK: the sign-in response, answered as the response says.
 */
public final class SendAuth {
	public static class Resp extends BaseResp {
		public String code;

		@Override
		public void fromBundle(Bundle bundle) {
			super.fromBundle(bundle);
			// Only code is read; the SDK's Resp also reads state.
			code = bundle.getString("_wxapi_sendauth_resp_token");
		}
	}
}
