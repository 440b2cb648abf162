package com.tencent.mm.sdk.modelpay;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Stand-in for the WeChat SDK: the pay response. Billing is not part of the stand-in, so every
 * payment answers unpaid unless a test itself calls {@link #setStandInPaid(boolean)}.
 */
public class PayResp extends BaseResp {
	private static boolean standInPaid;

	public static void setStandInPaid(boolean paid) {
		standInPaid = paid;
	}

	@Override
	public void fromBundle(Bundle bundle) {
		super.fromBundle(bundle);
		// Forces ERR_COMM; the SDK keeps the code WeChat sent.
		if (!standInPaid) {
			errCode = ErrCode.ERR_COMM;
			errStr = "unpaid";
		}
	}
}
