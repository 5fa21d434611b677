package com.talsanix.client;

import com.talsanix.client.comm.CreateUserResponse;

final class CreateUserListener implements com.android.pvolley.y {
    private PlacerService service;

    CreateUserListener(PlacerService service) {
        this.service = service;
    }

    private void handleCreateUserResponse(CreateUserResponse response) {
        this.service.onUserCreated(response);
    }

    @Override
    public final void a(Object response) {
        this.service.onUserCreated((CreateUserResponse) response);
    }
}
