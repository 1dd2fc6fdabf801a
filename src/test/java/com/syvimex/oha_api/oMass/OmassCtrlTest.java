package com.syvimex.oha_api.oMass;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.syvimex.home.HomeHost;
import com.syvimex.oha_api.API.OhaConductor;
import com.syvimex.stub.usb.OmassPlug;
import com.syvimex.stub.usb.OmassStandIn;
import com.syvimex.stub.usb.ShadowOmassConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The oMass USB link as OhaConductor sets it up, with the stand-in device plugged in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowOmassConnection.class)
public class OmassCtrlTest
{
	/**
	 * Polls up to 500 times, each time idling the main looper and then sleeping 20 ms, which
	 * allows about 10 s of wall time for work that other threads post back to the main thread. An
	 * interrupt ends the loop early, and the final assert then fails unless the condition already
	 * holds.
	 */
	public static void await(BooleanSupplier done)
	{
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(20); } catch (InterruptedException e) { return; }
		}
		assertTrue(done.getAsBoolean());
	}

	/** OhaConductor as OhaCtrl makes it, with the services bound as Android binds them. */
	public static OhaConductor conductor(Activity activity)
	{
		HomeHost.bindServices();
		return new OhaConductor(activity);
	}

	@Test
	public void pluggedDeviceIsCertifiedKeptAliveAndDriven()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		OhaConductor conductor = conductor(activity);
		// Product 0x7168 with firmware 1.01 is named "oMass" by the host's table
		OmassStandIn device = new OmassStandIn("/dev/bus/usb/002/002", 0x7168, 1, 3, "101");
		OmassPlug.plugIn(activity, device);
		await(() -> conductor.hasDevices());

		assertTrue(device.isCertified());
		assertEquals("oMass", conductor.getDevices().get(0).key);
		assertEquals("1.01", conductor.getOmassCtrl().getCertVersion());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		await(() -> device.keepAlives() > 0);

		OmassCtrl ctrl = conductor.getOmassCtrl();
		// The device record's maxValue is the id that each OmassCtrl call below takes.
		int id = conductor.getDevices().get(0).maxValue;
		ctrl.setFrequency(id, 3, false);
		ctrl.setStrength(id, 5, false);
		ctrl.setPulseWidthAndRun(id, 2, false);
		ctrl.startOutputPolling(id, false);
		await(device::isOutputOn);
		// In each packed word, << binds before |, so the second code lands in the high byte: codes
		// 0x12 and 0x34 give 0x1234. The third value, 2, is the pulse width that was just sent.
		assertArrayEquals(new int[] {MassTables.sequenceCodes[11] | MassTables.sequenceCodes[10] << 8,
				MassTables.commandBytes[7] | MassTables.commandBytes[6] << 8, 2, 0}, device.output());

		ctrl.stopOutput(id, false);
		assertFalse(device.isOutputOn());
	}

	/** From firmware 1.1 the strength's voltages above 117 take the table's top step. */
	@Test
	public void topVoltagesOnFirmwareOnePointOneTakeTheTopStep()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		OhaConductor conductor = conductor(activity);
		OmassPlug.plugIn(activity, new OmassStandIn("/dev/bus/usb/002/002", 0x7168, 1, 3, "110"));
		await(() -> conductor.hasDevices());
		OmassCtrl ctrl = conductor.getOmassCtrl();
		// Firmware "110" reads as 1.10, just as "101" gave "1.01" above. Here 117 still maps below
		// the top step, while 120 maps to it.
		assertEquals(59, ctrl.mapVoltageToStep(117));
		assertEquals(107, ctrl.mapVoltageToStep(120));
	}
}
