/*
 * Handles a tap on the floating rate button. In a custom build it opens the rating page of the
 * deluxe package, with a prompt that has the app name in place of "XXX". Otherwise it hides the
 * button for good, records that in preferences, shows a thank-you toast and opens the rating page
 * of this app's own package. Each branch logs a page view through prefHelper first.
 */
package com.dalbenor.emulib;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

final class RateButtonClickListener implements View.OnClickListener {
    final Preferences preferences;
    final FAButton button;
    final SharedPreferences prefs;
    RateButtonClickListener(Preferences preferences, FAButton button, SharedPreferences prefs) {
        this.preferences = preferences;
        this.button = button;
        this.prefs = prefs;
    }

    @Override
    public final void onClick(View v) {
        // The custom-build branch leaves the button visible and writes no preference.
        if (preferences.prefHelper.isCustomBuild()) {
            preferences.prefHelper.trackPage("MarketFAB");
            preferences.prefHelper.rateApp(preferences.prefHelper.getDeluxePackage(),
                preferences.getString(StringIds.deluxePrompt).replace("XXX", AppInfo.getAppName())
            );
        } else {
            // Remove the rate button on click
            button.setVisibility(View.GONE);

            // Remember that the rate button has been used
            SharedPreferences.Editor editor = prefs.edit();
            // Stored under "RateButtonUsed"; commit writes it at once, before the rating page is
            // opened.
            editor.putBoolean("RateButtonUsed", true);
            editor.commit();

            Toast.makeText(preferences.getApplicationContext(), preferences.getString(StringIds.rateMessage), Toast.LENGTH_LONG).show();

            preferences.prefHelper.trackPage("AppRate");
            // A null prompt is passed here, unlike the deluxe branch.
            preferences.prefHelper.rateApp(preferences.getPackageName(), null);
        }
    } 
}
