package com.symevia.tv.helper;

import com.symevia.tv.helper.net.HttpHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start: Robolectric stands in for the Android device and creates the service, which serves until Ctrl-C
@RunWith(RobolectricTestRunner.class)
public class LiveStreamHost
{
	@Test
	public void serve() throws InterruptedException
	{
		Robolectric.buildService(LiveStreamService.class).create();
		System.out.println("LiveStreamProxy serves at " + HttpHelper.getLocalServerUrl() + " until Ctrl-C");
		Thread.currentThread().join();
	}
}
