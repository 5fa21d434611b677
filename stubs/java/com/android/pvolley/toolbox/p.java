// Stand-in for a type of the maker's obfuscated Volley (com.android.pvolley.toolbox.p): the SDK holds
// fields of it but calls none of its members, so nothing shows which Volley class it stands for.
package com.android.pvolley.toolbox;

public class p {
}
