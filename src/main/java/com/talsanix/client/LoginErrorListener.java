package com.talsanix.client;

import com.talsanix.client.comm.ServerError;

final class LoginErrorListener implements com.android.pvolley.x {
    private PlacerService service;

    LoginErrorListener(PlacerService service) {
        this.service = service;
    }

    @Override
    public final void a(com.android.pvolley.D error) {
        if (error.a != null) {
            try {
                ServerError serverError = (ServerError) MonitorPostListener.createGson().fromJson(new String(error.a.b), ServerError.class);
                if (serverError.getErrorCode() == 3002 || serverError.getErrorCode() == 1003) {
                    PlacerLogger.e("Error during login:" + serverError.getErrorCode());
                } else {
                    this.service.sendAnalyticsEvent(DeviceUtils.describeError("loginError:", error));
                }
            } catch (Exception e) {
                PlacerService.logException(e);
                String logMessage = "LoginErrorResponse-Unable to parse: " + new String(error.a.b);
                PlacerLogger.e(logMessage);
                this.service.sendAnalyticsEvent(logMessage);
            }
        } else {
            PlacerLogger.e("login error: " + error.getMessage());
            this.service.sendAnalyticsEvent(DeviceUtils.describeError("loginError:", error));
        }
    }
}
