package com.talsanix.client;

final class ReportErrorListener implements com.android.pvolley.x {
	private InteractiveLocationHandler handler;

	ReportErrorListener(InteractiveLocationHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void a(com.android.pvolley.D error) {
		PlacerLogger.e(DeviceUtils.describeError("reportImmediateLocation:", error));
		InteractiveLocationHandler.reportInProgress = false;
	}
}
