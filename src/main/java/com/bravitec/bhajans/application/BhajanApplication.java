/*
 * Holds one process-wide bus that carries playback events between the service and its subscribers.
 */
package com.bravitec.bhajans.application;

import android.app.Application;

import com.bravitec.bhajans.utils.MainThreadBus;

public class BhajanApplication extends Application {

    public static MainThreadBus bus = new MainThreadBus();
}
