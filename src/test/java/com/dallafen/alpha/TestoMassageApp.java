package com.dallafen.alpha;

import com.syvimex.home.HomeHost;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

/**
 * The host's part: Robolectric runs the app under this name ("Test" + its application class) in the
 * tests. A test is a process of its own: when it ends, the Home it started is finishing, so work
 * the app left running (the update notice's thread) finds it gone, as after the app on a device,
 * and posts nothing into the next test. Nothing here is the app's own logic.
 */
public class TestoMassageApp extends oMassageApp implements TestLifecycleApplication
{
	@Override
	public void beforeTest(Method method) {}

	@Override
	public void prepareTest(Object test) {}

	@Override
	public void afterTest(Method method)
	{
		if (HomeHost.started != null)
			HomeHost.started.finish();
		HomeHost.started = null;
	}
}
