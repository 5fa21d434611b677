// Stand-in for the maker's obfuscated Volley (com.android.pvolley), which no registry serves:
// the error listener of a request. The project's comm.NetworkRequestQueue does the sending.
package com.android.pvolley;

public interface x {
    void a(D error);
}
