package com.talsanix.client;

import com.android.volley.Response;
import com.talsanix.client.comm.MonitorResponse;

final class ReportSuccessListener implements Response.Listener<MonitorResponse> {
	private InteractiveLocationHandler handler;

	ReportSuccessListener(InteractiveLocationHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onResponse(MonitorResponse response) {
		PlacerLogger.d("InteractiveLocationHandler: location reported");
		InteractiveLocationHandler.reportInProgress = false;
	}
}
