package com.tencent.mm.sdk.openapi;

import android.content.Intent;

/**
 * Stand-in for the WeChat SDK: the API object the app talks to.
 */
public interface IWXAPI {
	/**
	 * Only handleIntent here; the SDK's IWXAPI has more methods.
	 */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
