// Stand-in for the maker's obfuscated Volley (com.android.pvolley), which no registry serves:
// a type the SDK holds fields of; none of its members is called.
package com.android.pvolley.toolbox;

public class p {
}
