package com.syvimex.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The host's part (with HomeHost): the app's own services live as Android keeps them. A start or a
 * bind creates the service when none runs (onCreate); a start runs onStartCommand, a first bind
 * onBind, whose binder is handed over; once it is neither started nor bound, it is destroyed. Nothing here is the app's own logic.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostServices extends ShadowContextImpl
{
	static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	static final Set<Class<?>> started = new HashSet<>();
	static final Map<ServiceConnection, Class<?>> connections = new HashMap<>();

	static android.app.Application app;

	static Class<?> hosted(Intent intent)
	{
		// Each test's app is a new process: no service of the one before runs.
		if (app != RuntimeEnvironment.getApplication())
			newProcess();
		if (intent == null || intent.getComponent() == null)
			return null;
		for (Class<?> c : HomeHost.services)
			if (c.getName().equals(intent.getComponent().getClassName()))
				return c;
		return null;
	}

	/** The running service of the class, created (onCreate) when none runs. */
	@SuppressWarnings("unchecked")
	static ServiceController<? extends Service> service(Class<?> c, Intent intent)
	{
		if (!running.containsKey(c))
			running.put(c, Robolectric.buildService((Class<? extends Service>) c, intent).create());
		return running.get(c);
	}

	@Implementation
	@Override
	protected boolean bindService(Intent intent, ServiceConnection connection, int flags)
	{
		Class<?> c = hosted(intent);
		if (c != null)
		{
			if (!connections.containsValue(c))
				shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
						new ComponentName(RuntimeEnvironment.getApplication(), c), service(c, intent).get().onBind(intent));
			connections.put(connection, c);
		}
		return super.bindService(intent, connection, flags);
	}

	@Implementation
	@Override
	protected void unbindService(ServiceConnection connection)
	{
		super.unbindService(connection);
		Class<?> c = connections.remove(connection);
		if (c != null)
			end(c);
	}

	@Implementation
	@Override
	protected android.content.ComponentName startService(Intent intent)
	{
		Class<?> c = hosted(intent);
		if (c != null)
		{
			started.add(c);
			// onStartCommand comes on the main thread, as on Android
			new Handler(Looper.getMainLooper()).post(() -> service(c, intent).startCommand(0, 1));
		}
		return super.startService(intent);
	}

	@Implementation
	@Override
	protected boolean stopService(Intent intent)
	{
		Class<?> c = hosted(intent);
		if (c != null)
		{
			started.remove(c);
			end(c);
		}
		return super.stopService(intent);
	}

	/** A service that is neither started nor bound any more is destroyed. */
	static void end(Class<?> c)
	{
		if (running.containsKey(c) && !connections.containsValue(c) && !started.contains(c))
			running.remove(c).destroy();
	}

	static void newProcess()
	{
		app = RuntimeEnvironment.getApplication();
		running.clear();
		started.clear();
		connections.clear();
	}
}
