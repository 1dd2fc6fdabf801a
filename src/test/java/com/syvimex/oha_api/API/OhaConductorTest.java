package com.syvimex.oha_api.API;

import static com.syvimex.oha_api.oMass.OmassCtrlTest.await;
import static com.syvimex.oha_api.oMass.OmassCtrlTest.conductor;
import static org.junit.Assert.*;

import android.app.Activity;

import com.syvimex.stub.usb.OmassPlug;
import com.syvimex.stub.usb.OmassStandIn;
import com.syvimex.stub.usb.ShadowOmassConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** OHA read/write frames over USB to the stand-in device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowOmassConnection.class)
public class OhaConductorTest
{
	@Test
	public void deviceIsIdentifiedFromItsFramesAndWritesChangeWhatItReports() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		OhaConductor conductor = conductor(activity);
		// Firmware 1.05 on product 0x7168 has no fixed name, so the host reads the device's own
		OmassStandIn device = new OmassStandIn("/dev/bus/usb/002/003", 0x7168, 1, 3, "105");
		device.setIdentity("oPad", "http://devices.example/oPad/", "SN42");
		OmassPlug.plugIn(activity, device);
		// Identification runs off the test thread, so the test polls until the conductor lists the
		// device.
		await(() -> conductor.hasDevices());

		// The device's details come back in a ParamList: key holds the model, description and
		// label the two page addresses, hint the firmware "105" as "1.05", and unit the device's
		// ID string.
		ParamList found = conductor.getDevices().get(0);
		assertEquals("oPad", found.key);
		assertEquals("http://devices.example/oPad/default.html", found.description);
		assertEquals("http://devices.example/oPad/Config.html", found.label);
		assertEquals("1.05", found.hint);
		assertEquals("01123456789abcde", found.unit);

		// maxValue carries the device ID that every later call on this device takes.
		int id = found.maxValue;
		// 85 characters, longer than 64 bytes, so the write and the read back must carry the whole
		// address.
		String url = "http://devices.example/" + "oPad/pages/with/a/long/path/beyond/sixty/four/bytes/index.html";
		conductor.writeDevUrl(id, url);
		conductor.writeModelName(id, "oPad2");
		assertEquals(url, device.url());
		assertEquals(url, conductor.readDevUrl(id));
		assertEquals("oPad2", conductor.readModelName(id));
		assertTrue(conductor.readSerialId(id).startsWith("SN42"));

		// Three bytes are written to register 20/01; the rcmd read asks for 03 bytes and gets each
		// one back as hex with a trailing space, joined by colons.
		assertEquals("OK", conductor.runUrlCmd2(id, -1, "oha://wcmd_20_01__0A:0B:0C"));
		assertEquals("0A :0B :0C ", conductor.runUrlCmd2(id, -1, "oha://rcmd_20_01__03"));
		assertEquals("Sa:b", conductor.runUrlCmd2(id, -1, "oha://cr_" + id + "_G:20:01:02"));
		// A register the device never had is refused
		assertEquals("FAIL", conductor.runUrlCmd2(id, -1, "oha://rcmd_21_01__03"));
	}
}
