/*
 * Hands a successful login response to the service's onLoggedIn along with the notifyUser flag
 * fixed at construction, so each login request carries its own choice of whether to notify.
 */
package com.talsanix.client;

import com.android.volley.Response;
import com.talsanix.client.comm.LoginResponse;

final class LoginListener implements Response.Listener<LoginResponse> {
    private boolean notifyUser;
    private PlacerService service;

    LoginListener(PlacerService service, boolean notifyUser) {
        this.service = service;
        this.notifyUser = notifyUser;
    }

    private void handleLoginResponse(LoginResponse response) {
        this.service.onLoggedIn(response, this.notifyUser);
    }

    @Override
    public final void onResponse(LoginResponse response) {
        this.service.onLoggedIn(response, this.notifyUser);
    }
}
