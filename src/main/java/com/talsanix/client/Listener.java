/*
 * Declares a listener with one no-argument onEvent method and no result.
 */
package com.talsanix.client;

public interface Listener
{
    public void onEvent();
}
