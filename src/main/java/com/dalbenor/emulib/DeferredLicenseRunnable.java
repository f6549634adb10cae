/*
 * Starts a deferred license check once. The first run moves licenseCheck into pendingLicense and
 * clears it, so a later run cannot start the same check again. Otherwise, when fallbackLicense is
 * null, it adds 90 to licenseCounter if no check is pending.
 */
package com.dalbenor.emulib;

final class DeferredLicenseRunnable implements Runnable {
    final com.google.android.vending.licensing.LicenseCheckerCallback result;
    final MainActivity activity;

    DeferredLicenseRunnable(MainActivity mainActivity, com.google.android.vending.licensing.LicenseCheckerCallback result) {
        activity = mainActivity;
        this.result = result;
    }

    @Override
    public final void run() {
        if (activity.licenseCheck != null) {
            activity.pendingLicense = activity.licenseCheck;
            activity.licenseCheck = null;
            activity.pendingLicense.checkAccess(result);
            return;
        }
        if (activity.fallbackLicense == null) {
            activity.licenseCounter += (activity.pendingLicense == null ? 90 : 0);
        }
    }
}
