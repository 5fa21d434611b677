/*
 * Declares a callback with one no-argument onComplete method and no result.
 */
package com.talsanix.client;

public interface Callback2
{
    public void onComplete();
}
