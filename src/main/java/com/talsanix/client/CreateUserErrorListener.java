/*
 * Handles a failed create-user request. It first clears the in-progress flag, then reads the
 * server's error body to decide whether to log in, stop the service, disable the SDK or just
 * report. A local flag decides whether a service restart is scheduled at the end. The flag stays
 * set for an unparsable body, for code 6001 and when there is no response at all.
 */
package com.talsanix.client;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talsanix.client.comm.ServerError;

final class CreateUserErrorListener implements Response.ErrorListener {
    private PlacerService service;

    CreateUserErrorListener(PlacerService service) {
        this.service = service;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        boolean reschedule = true;
        // Cleared before any branch, so every error path resets the in-progress flag.
        PlacerService.setUserCreationInProgress(this.service, false);
        PlacerLogger.e(error);
        if (error.networkResponse != null) {
            ServerError serverError;
            try {
                // A body that throws while parsing is handled like a null Gson result: the
                // exception is logged and the unparsable branch below runs.
                serverError = MonitorPostListener.createGson().fromJson(new String(error.networkResponse.data), ServerError.class);
            } catch (Exception e) {
                PlacerService.logException(e);
                serverError = null;
            }
            if (serverError == null) {
                String logMessage = "CreateUser(): Unable to parse:" + new String(error.networkResponse.data);
                this.service.sendAnalyticsEvent(logMessage);
                PlacerLogger.e("Disabling SDK");
                PlacerService.disable(this.service);
            } else if (serverError.getErrorCode() == 1006) {
                this.service.sendAnalyticsEvent("createUser(): user already exists");
                PlacerService.login(this.service, false);
                reschedule = false;
            } else if (serverError.getErrorCode() == 3003) {
                Log.e("Placer", "App doesn't exist. contact Acme support !!!");
                this.service.sendAnalyticsEvent("createUser(): App doesnt exist");
                this.service.stopSelf();
                reschedule = false;
            } else if (serverError.getErrorCode() == 6001) {
                PlacerLogger.e("Disabling user hatching for 24 hours !!!");
                this.service.deviceState.disableUserCreation();
                this.service.sendAnalyticsEvent("createUser(): appDisabled");
                PlacerService.disable(this.service);
            } else {
                this.service.sendAnalyticsEvent("createUser(): " + serverError.toString());
                reschedule = false;
            }
        } else {
            // No response body, as with a Volley timeout or connection failure: only a description
            // of the error is reported, and the restart below still runs.
            this.service.sendAnalyticsEvent(DeviceUtils.describeError("createUser():", error));
        }
        if (reschedule) {
            this.service.scheduleRestart(false);
        }
    }
}
