// Stand-in for the licence library: the policy that keeps the server's last answer.
// No answer ever allows access here: allowAccess() is always false.
package com.google.android.vending.licensing;

import android.content.Context;

public class s implements Policy {
    public s(Context context, AESObfuscator obfuscator) {
    }

    @Override
    public boolean allowAccess() {
        return false;
    }
}
