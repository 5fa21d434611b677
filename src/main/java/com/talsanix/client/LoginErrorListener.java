/*
 * Reports a failed login. For a parsable server error, codes 3002 and 1003 are only logged locally
 * and other codes go to analytics. An unparsable body or a missing response is both logged and
 * sent as an analytics event, and no state changes or retries happen here.
 */
package com.talsanix.client;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talsanix.client.comm.ServerError;

final class LoginErrorListener implements Response.ErrorListener {
    private PlacerService service;

    LoginErrorListener(PlacerService service) {
        this.service = service;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        if (error.networkResponse != null) {
            try {
                // Any exception here, whether from parsing or from reading a null result, goes to
                // the catch below and is treated as an unparsable body.
                ServerError serverError = MonitorPostListener.createGson().fromJson(new String(error.networkResponse.data), ServerError.class);
                if (serverError.getErrorCode() == 3002 || serverError.getErrorCode() == 1003) {
                    PlacerLogger.e("Error during login:" + serverError.getErrorCode());
                } else {
                    this.service.sendAnalyticsEvent(DeviceUtils.describeError("loginError:", error));
                }
            } catch (Exception e) {
                PlacerService.logException(e);
                String logMessage = "LoginErrorResponse-Unable to parse: " + new String(error.networkResponse.data);
                PlacerLogger.e(logMessage);
                this.service.sendAnalyticsEvent(logMessage);
            }
        } else {
            PlacerLogger.e("login error: " + error.getMessage());
            this.service.sendAnalyticsEvent(DeviceUtils.describeError("loginError:", error));
        }
    }
}
