package com.dalbenor.emulib;

/**
 * Runs on a later pass and delivers the stored result to a pending check if one exists.
 */
final class DeferredLicenseRunnable implements Runnable {
    final com.google.android.vending.licensing.l result;
    final MainActivity activity;

    DeferredLicenseRunnable(MainActivity mainActivity, com.google.android.vending.licensing.l result) {
        activity = mainActivity;
        this.result = result;
    }

    @Override
    public final void run() {
        if (activity.pendingCheck != null) {
            activity.licenseCheck = activity.pendingCheck;
            activity.pendingCheck = null;
            activity.licenseCheck.a(result);
            return;
        }
        if (activity.licenseError == null) {
            // With no check object and no error, the counter grows by 90.
            activity.licenseCounter += (activity.licenseCheck == null ? 90 : 0);
        }
    }
}
