// Stand-in for the MOGA controller library: the link to the controller service.
// It stands in for a device with no controller attached: init() finds no service and no event
// is ever delivered to the listener.
package com.bda.controller;

import android.content.Context;
import android.os.Handler;

public class Controller {
    private ControllerListener listener;
    private Handler handler;

    private Controller(Context context) {
    }

    public static Controller getInstance(Context context) {
        return new Controller(context);
    }

    /** Never throws; false: no controller service on this device. */
    public boolean init() {
        return false;
    }

    public void setListener(ControllerListener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void exit() {
        listener = null;
        handler = null;
    }
}
