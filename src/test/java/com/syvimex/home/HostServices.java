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
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The host's part (with HomeHost): the app's own services live as Android keeps them. A start or a
 * bind creates the service when none runs (onCreate); a start runs onStartCommand, a first bind
 * onBind, whose binder is handed over; once it is neither started nor bound, it is destroyed. Each start
 * hands over its own intent and start id; a service that stops itself after its latest start is no
 * longer started (SelfStop). Nothing here is the app's own logic.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostServices extends ShadowContextImpl
{
	static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	static final Set<Class<?>> started = new HashSet<>();
	/** The latest start id of each class (a service's first start is 1). */
	static final Map<Class<?>, Integer> startIds = new java.util.concurrent.ConcurrentHashMap<>();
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
			// onStartCommand comes on the main thread, as on Android
			new Handler(Looper.getMainLooper()).post(() -> {
				started.add(c);
				service(c, intent).withIntent(intent).startCommand(0, startIds.merge(c, 1, Integer::sum));
			});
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
		startIds.clear();
		connections.clear();
	}

	/** A service's stopSelf: it stops when no start came after the one it names (stopSelf(): any). */
	@Implements(Service.class)
	public static class SelfStop extends ShadowService
	{
		@RealObject Service self;

		@Implementation
		@Override
		protected void stopSelf()
		{
			stopSelfResult(-1);
		}

		@Implementation
		@Override
		protected void stopSelf(int startId)
		{
			stopSelfResult(startId);
		}

		/** Whether the start id names the latest start of the class (-1, stopSelf(), names any). */
		static boolean latest(Class<?> c, int startId)
		{
			return startId < 0 || Integer.valueOf(startId).equals(startIds.get(c));
		}

		@Implementation
		@Override
		protected boolean stopSelfResult(int startId)
		{
			Class<?> c = self.getClass();
			if (!latest(c, startId))
				return false;
			new Handler(Looper.getMainLooper()).post(() -> {
				// a start that came in the meantime keeps the service
				if (latest(c, startId) && running.containsKey(c) && running.get(c).get() == self)
				{
					started.remove(c);
					end(c);
				}
			});
			return true;
		}
	}

	/** The same for an IntentService, which stops itself after each intent (its shadow must be a SelfStop too). */
	@Implements(android.app.IntentService.class)
	public static class SelfStopIntentService extends SelfStop {}
}
