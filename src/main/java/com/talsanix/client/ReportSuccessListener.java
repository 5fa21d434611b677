package com.talsanix.client;

final class ReportSuccessListener implements com.android.pvolley.y {
	private InteractiveLocationHandler handler;

	ReportSuccessListener(InteractiveLocationHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void a(Object response) {
		PlacerLogger.d("InteractiveLocationHandler: location reported");
		InteractiveLocationHandler.reportInProgress = false;
	}
}
