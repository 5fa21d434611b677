package com.talsanix.client;

/** What Placer.getDebugApi() hands to the app */
public interface IPlacerDebug {
}
