/*
 * Passes a successful create-user response straight to the service's onUserCreated, which does all
 * the handling; the listener keeps nothing but the service reference.
 */
package com.talsanix.client;

import com.android.volley.Response;
import com.talsanix.client.comm.CreateUserResponse;

final class CreateUserListener implements Response.Listener<CreateUserResponse> {
    private PlacerService service;

    CreateUserListener(PlacerService service) {
        this.service = service;
    }

    private void handleCreateUserResponse(CreateUserResponse response) {
        this.service.onUserCreated(response);
    }

    @Override
    public final void onResponse(CreateUserResponse response) {
        this.service.onUserCreated(response);
    }
}
