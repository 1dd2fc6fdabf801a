package com.syvimex.OHA.WebCtrl;

import static org.junit.Assert.*;

import com.syvimex.home.Home;
import com.syvimex.home.HomeHost;
import com.syvimex.stub.oss.OssStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Page UIs read from the object-storage stand-in (bucket oha-oss) when the host race picks it. */
@RunWith(RobolectricTestRunner.class)
public class AliyunUiOssCtrlTest
{
	final String[] hostNames = NetworkManager.hostNames;
	final int[] ports = NetworkManager.ports;

	@After
	public void restoreSettings()
	{
		NetworkManager.hostNames = hostNames;
		NetworkManager.ports = ports;
		NetworkManager.isTestServer = false;
	}

	/** Runs the call off the main thread, as the race refuses to run there. */
	static <T> T inBackground(Callable<T> call) throws Exception
	{
		ExecutorService worker = Executors.newSingleThreadExecutor();
		try {
			return worker.submit(call).get(20, TimeUnit.SECONDS);
		} finally {
			worker.shutdown();
		}
	}

	static File store(OssStandIn oss, String key, byte[] content) throws Exception
	{
		File f = oss.object("oha-oss", key);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content);
		return f;
	}

	@Test
	public void pageUiAndConfigComeFromObjectStorageThroughTheHostRace() throws Exception
	{
		OssStandIn oss = OssStandIn.shared();
		byte[] html = "<html><body><h1>oMass</h1></body></html>\n".getBytes("UTF-8");
		store(oss, "sync/OHA/OHA_API/oMass/default.html", html);
		// a title whose characters straddle the 1024-byte reads
		StringBuilder title = new StringBuilder();
		for (int i = 0; i < 400; i++)
			title.append("按摩");
		store(oss, "sync/OHA/OHA_API/oMass/config.js", ("{\"Model\":\"oMass\",\"Title\":\"" + title + "\"}").getBytes("UTF-8"));
		int port = Integer.parseInt(oss.endpoint().substring(oss.endpoint().lastIndexOf(':') + 1));
		// every host of the race on this machine; its test mode takes host 1, the object storage
		NetworkManager.hostNames = new String[] {"127.0.0.1", "127.0.0.1", "127.0.0.1"};
		NetworkManager.ports = new int[] {port, port, port};
		NetworkManager.isTestServer = true;
		Home home = HomeHost.start();
		final NetworkManager net = home.getWebCtrlManager();
		final String url = "http://www.vendor.example/OHA/OHA_API/oMass/default.html";

		byte[] got = inBackground(() -> {
			try (InputStream in = net.getInputStream(url)) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[512];
				for (int n; (n = in.read(buf)) > 0; )
					out.write(buf, 0, n);
				return out.toByteArray();
			}
		});
		assertArrayEquals(html, got);
		assertTrue(inBackground(() -> net.exists(url)));
		JSONObject config = inBackground(() -> net.readJson("http://www.vendor.example/OHA/OHA_API/oMass/config.js"));
		assertEquals(title.toString(), config.getString("Title"));
		// a config found nowhere, nor in the cache, is null to the caller (OhaCtrl.loadConfigNew)
		assertNull(inBackground(() -> net.readJson("http://www.vendor.example/OHA/OHA_API/oGone/config.js")));
	}
}
