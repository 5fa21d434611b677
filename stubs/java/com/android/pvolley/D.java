// Stand-in for the maker's obfuscated Volley (com.android.pvolley), which no registry serves:
// the error of a request. Field a is null when no answer came, else the server's answer.
package com.android.pvolley;

public class D extends Exception {
    public final NetworkResponse a;

    public D(String message, NetworkResponse answer) {
        super(message);
        this.a = answer;
    }

    public D(Throwable cause) {
        super(cause);
        this.a = null;
    }

    /** A server's answer: a is the HTTP status, b the body. */
    public static final class NetworkResponse {
        public final int a;
        public final byte[] b;

        public NetworkResponse(int status, byte[] body) {
            this.a = status;
            this.b = body;
        }
    }
}
