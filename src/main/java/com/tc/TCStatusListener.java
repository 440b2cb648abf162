/*
 * Callback with a success flag and a result object whose type each caller defines.
 */
package com.tc;

/**
 * Result callback of the framework's asynchronous work.
 */
public interface TCStatusListener {
	void onTCStatus(boolean isSuccess, Object object);
}
