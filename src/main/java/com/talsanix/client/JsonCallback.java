/*
 * Callback taking a status code, a JSON object and an exception in one call.
 */
package com.talsanix.client;

import org.json.JSONObject;

interface JsonCallback
{
    void onResponse(int code, JSONObject json, Exception error);
}
