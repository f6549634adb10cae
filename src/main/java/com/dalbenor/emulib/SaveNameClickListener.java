/*
 * Checks the name typed into the save dialog. A non-blank name is passed to
 * StateExchange.requestStates. Blank input shows a message dialog built from the empty-name string
 * resources and requests nothing.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

final class SaveNameClickListener implements DialogInterface.OnClickListener {
    final StateExchange exchange;
    final EditText input;
    final Activity activity;
    SaveNameClickListener(StateExchange exchange, EditText input, Activity activity) {
        this.exchange = exchange;
        this.input = input;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        // Only leading and trailing whitespace is removed, so "  my save " becomes "my save" and
        // keeps its inner space.
        String value = input.getText().toString().replaceAll("^\\s+", "").replaceAll("\\s+$", "");
        if (!value.equals("")) {
            StateExchange.requestStates(exchange, value);
        } else
            AppInfo.showMessageDialog(activity, exchange.getString(StringIds.emptyNameTitle), exchange.getString(StringIds.emptyNameMessage), "Ok");
    }
}
