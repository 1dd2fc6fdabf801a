// Stand-in for the outside web servers that the app's code names (the vendor's page and update
// server www.vendor.example, and the others listed in stubs/hosts), which cannot be reached here.
// A small static HTTP server on 127.0.0.1 (an ephemeral port) over a folder of plain example files:
// a request for http://HOST/PATH is answered with the file ROOT/HOST/PATH (HOST without its port,
// taken from the absolute request URI when the server is used as an HTTP proxy, else from the
// Host header), and 404 when there is none. A request for NAME.zip with no such file but a folder
// NAME is answered with a zip of that folder's files (entry names relative to it). Text files are
// served as if the server stood on port 80: their links http://HOST/... to a HOST that it serves
// get its port; files of other types go out byte for byte. Answers that depend on the request
// (e.g. a service that reports the caller's address) come from a hook added with
// addHook("HOST/PATH", handler). Start by hand: see main().
package com.syvimex.stub.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StubWebServer {

	private final HttpServer server;
	private final File root;
	private final Map<String, HttpHandler> hooks = new ConcurrentHashMap<>();

	/** Serves the folder root on 127.0.0.1 at a free port, at once. */
	public StubWebServer(File root) throws IOException {
		this.root = root.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "StubWebServer");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	/** The example files shipped in stubs/web (or the folder named by the property stub.web.root). */
	public static File defaultRoot() {
		return new File(System.getProperty("stub.web.root", "stubs/web"));
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** "http://HOST:PORT", the base URL under which this server answers for HOST. */
	public String url(String host) {
		return "http://" + host + ":" + getPort();
	}

	/** Answers requests for http://HOST/PATH (key "HOST/PATH", query aside; "HOST/DIR/" for any file in DIR) with the handler. */
	public void addHook(String hostAndPath, HttpHandler handler) {
		hooks.put(hostAndPath, handler);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost();
			if (host == null) {
				host = ex.getRequestHeaders().getFirst("Host");
				if (host == null) host = "";
				host = host.replaceFirst(":\\d+$", "");
			}
			host = host.toLowerCase();
			String path = uri.getPath() == null ? "/" : uri.getPath();
			HttpHandler hook = hooks.get(host + path);
			if (hook == null) hook = hooks.get(host + path.substring(0, path.lastIndexOf('/') + 1));
			if (hook != null) {
				hook.handle(ex);
				return;
			}
			File file = new File(root, host + path).getCanonicalFile();
			byte[] body = null;
			if (file.toPath().startsWith(root.toPath())) {
				if (file.isFile()) {
					body = Files.readAllBytes(file.toPath());
				} else if (path.endsWith(".zip")) {
					File dir = new File(file.getPath().substring(0, file.getPath().length() - 4));
					if (dir.isDirectory()) body = zip(dir);
				}
			}
			if (body == null) {
				send(ex, 404, "text/plain", ("Not found: " + host + path).getBytes("UTF-8"));
			} else {
				String type = contentType(path);
				if (type.endsWith("UTF-8")) body = withPort(new String(body, "UTF-8")).getBytes("UTF-8");
				send(ex, 200, type, body);
			}
		} finally {
			ex.close();
		}
	}

	/** Sends a whole answer; a HEAD request gets the status and headers only. */
	public static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		if ("HEAD".equals(ex.getRequestMethod())) {
			ex.sendResponseHeaders(status, -1);
			return;
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Points the text's links to the hosts that this server serves at its port. */
	private String withPort(String text) {
		for (String host : root.list()) {
			text = text.replace("://" + host + "/", "://" + host + ":" + getPort() + "/");
		}
		return text;
	}

	private static String contentType(String path) {
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
		switch (ext) {
			case "html": case "htm": return "text/html; charset=UTF-8";
			case "js": return "application/javascript; charset=UTF-8";
			case "json": return "application/json; charset=UTF-8";
			case "css": return "text/css; charset=UTF-8";
			case "png": return "image/png";
			case "zip": return "application/zip";
			case "txt": return "text/plain; charset=UTF-8";
			default: return "application/octet-stream";
		}
	}

	private static byte[] zip(File dir) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			addToZip(zip, dir, "");
		}
		return bytes.toByteArray();
	}

	private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
		File[] files = dir.listFiles();
		if (files == null) return;
		java.util.Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				addToZip(zip, f, prefix + f.getName() + "/");
			} else {
				zip.putNextEntry(new ZipEntry(prefix + f.getName()));
				zip.write(Files.readAllBytes(f.toPath()));
				zip.closeEntry();
			}
		}
	}

	/**
	 * Starts the server by hand: java -cp CLASSES com.syvimex.stub.web.StubWebServer [ROOT]
	 * (ROOT defaults to stubs/web). It prints its port and runs until stopped.
	 */
	public static void main(String[] args) throws Exception {
		File root = args.length > 0 ? new File(args[0]) : defaultRoot();
		StubWebServer stub = new StubWebServer(root);
		GeoIpHooks.install(stub);
		DeviceListHooks.install(stub);
		System.out.println("StubWebServer serving " + stub.root + " on 127.0.0.1:" + stub.getPort());
		Thread.currentThread().join();
	}
}
