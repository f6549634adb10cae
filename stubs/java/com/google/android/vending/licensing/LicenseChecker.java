// Stand-in for the licence library: the checker that asks the licence server.
// It stands in for a server that always refuses: every check answers "not licensed" (d()).
// There is no key, setting or policy that makes it pass.
package com.google.android.vending.licensing;

import android.content.Context;
import android.util.Log;

public class LicenseChecker {
    public LicenseChecker(Context context, Policy policy, String publicKey) {
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        Log.i("LicenseChecker", "Licence stand-in: not licensed");
        callback.d();
    }

    public synchronized void onDestroy() {
    }
}
