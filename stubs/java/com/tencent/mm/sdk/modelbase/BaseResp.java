package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

/**
 * Stand-in for the WeChat SDK: a response from WeChat, read from the intent's extras with the
 * SDK's keys.
 */
public abstract class BaseResp {
	/**
	 * Only two codes here; the SDK also defines ERR_USER_CANCEL.
	 */
	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_COMM = -1;
	}

	public int errCode;
	public String errStr;
	public String openId;

	public void fromBundle(Bundle bundle) {
		errCode = bundle.getInt("_wxapi_baseresp_errcode");
		errStr = bundle.getString("_wxapi_baseresp_errstr");
		openId = bundle.getString("_wxapi_baseresp_openId");
	}
}
