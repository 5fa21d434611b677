/*
 * Contract for an object whose Android Context is set and read back by callers.
 */
package com.talsanix.client;

import android.content.Context;

public interface ContextHolder {
	void setContext(Context context);
	Context getContext();
}
