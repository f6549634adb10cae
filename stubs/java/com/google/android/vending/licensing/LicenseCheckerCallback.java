// Stand-in for the licence library: the callback a licence check answers through.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    /** The check failed with an error code. */
    void b(int reason);

    /** The app is licensed. */
    void c();

    /** The app is not licensed. */
    void d();
}
