package com.bravitec.bhajans.utils;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

// An Otto bus whose subscribers always hear on the main thread: a post from any other thread is handed to the main looper
public class MainThreadBus extends Bus {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	@Override
	public void post(final Object event) {
		// On the main thread, delivery is synchronous. From any other thread, it happens later and
		// the caller does not wait.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			super.post(event);
		} else {
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					// The qualified super is needed because a bare super inside the anonymous
					// Runnable would mean Object.
					MainThreadBus.super.post(event);
				}
			});
		}
	}
}
