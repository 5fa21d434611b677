package com.talsanix.client;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class ReportErrorListener implements Response.ErrorListener {
	private InteractiveLocationHandler handler;

	ReportErrorListener(InteractiveLocationHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onErrorResponse(VolleyError error) {
		PlacerLogger.e(DeviceUtils.describeError("reportImmediateLocation:", error));
		InteractiveLocationHandler.reportInProgress = false;
	}
}
