package com.dallafen.alpha;

import com.syvimex.home.HomeHost;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

/**
 * The host's part: Robolectric runs the app under this name ("Test" + its application class) in the
 * tests. A test is a process of its own, which ends with it (HomeHost.end). Nothing here is the
 * app's own logic.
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
		HomeHost.end();
	}
}
