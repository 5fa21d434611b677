package com.talsanix.client;

import com.talsanix.client.comm.LoginResponse;

final class LoginListener implements com.android.pvolley.y {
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
    public final void a(Object response) {
        this.service.onLoggedIn((LoginResponse) response, this.notifyUser);
    }
}
