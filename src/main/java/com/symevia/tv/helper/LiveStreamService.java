/*
 * Android service that owns one LiveStreamProxy for as long as it lives: onCreate builds and
 * starts it, onDestroy stops it, and onBind returns null so no client can bind.
 */
package com.symevia.tv.helper;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;

public class LiveStreamService
		extends Service
{
	private LiveStreamProxy liveStreamProxy;

	@Override
	public void onCreate()
	{
		super.onCreate();
		liveStreamProxy = new LiveStreamProxy();
		// A start failure is only printed, so the service still comes up and onDestroy still calls
		// stop.
		try {
			liveStreamProxy.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy()
	{
		liveStreamProxy.stop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
