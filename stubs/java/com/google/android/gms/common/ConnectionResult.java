// Stand-in for Google Play services (not served here; a device service): the result handed to a
// failed connection's listener. The stand-in's client always connects, so none is ever made.
package com.google.android.gms.common;

public final class ConnectionResult {
}
