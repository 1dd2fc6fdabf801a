package com.syvimex.stub.oss;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for the object-storage service that the OSS SDK (com.aliyun.dpa:oss-android-sdk) talks
 * to: a small HTTP server on 127.0.0.1 and an ephemeral port that keeps each object as the file
 * ROOT/bucket/key. It answers the SDK's requests as it sends them with an IP endpoint (path
 * style, /bucket/key): PUT stores the body, GET returns it, HEAD its headers, with ETag and
 * x-oss-request-id; a missing key gets 404 and an XML NoSuchKey error, a request without an
 * Authorization header 403 AccessDenied. Signatures are not checked.
 * The native stand-ins SecurityAPI and SecurityNew hand the app its endpoint from the system
 * property oha.oss.endpoint: set it to endpoint(). Run alone: java com.syvimex.stub.oss.OssStandIn ROOT
 */
public class OssStandIn {

	private final File root;
	private HttpServer server;
	private static OssStandIn shared;

	/**
	 * One stand-in for a whole test run, started on first use on a fresh folder, with
	 * oha.oss.endpoint set to it: ohaAliyunOssCtrl makes its client, and so reads the endpoint,
	 * once per process.
	 */
	public static synchronized OssStandIn shared() throws IOException {
		if (shared == null) {
			shared = new OssStandIn(Files.createTempDirectory("oss-store").toFile()).start();
			System.setProperty("oha.oss.endpoint", shared.endpoint());
		}
		return shared;
	}

	public OssStandIn(File root) {
		this.root = root;
	}

	public OssStandIn start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public String endpoint() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The stored object ROOT/bucket/key. */
	public File object(String bucket, String key) {
		return new File(new File(root, bucket), key);
	}

	private void handle(HttpExchange ex) throws IOException {
		String requestId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
		ex.getResponseHeaders().set("x-oss-request-id", requestId);
		ex.getResponseHeaders().set("Server", "AliyunOSS");
		String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8");
		int slash = path.indexOf('/', 1);
		String bucket = slash > 0 ? path.substring(1, slash) : path.substring(1);
		String key = slash > 0 ? path.substring(slash + 1) : "";
		File file = object(bucket, key);
		String method = ex.getRequestMethod();
		try {
			if (ex.getRequestHeaders().getFirst("Authorization") == null) {
				error(ex, 403, "AccessDenied", "Anonymous access is forbidden.", requestId, key, method);
			} else if (key.isEmpty() || !file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
				error(ex, 400, "InvalidObjectName", "The object name is not valid.", requestId, key, method);
			} else if (method.equals("PUT")) {
				file.getParentFile().mkdirs();
				try (InputStream in = ex.getRequestBody()) {
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				ex.getResponseHeaders().set("ETag", etag(file));
				ex.sendResponseHeaders(200, -1);
			} else if (method.equals("GET") || method.equals("HEAD")) {
				if (!file.isFile()) {
					error(ex, 404, "NoSuchKey", "The specified key does not exist.", requestId, key, method);
					return;
				}
				String type = URLConnection.guessContentTypeFromName(file.getName());
				ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
				ex.getResponseHeaders().set("ETag", etag(file));
				SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
				http.setTimeZone(TimeZone.getTimeZone("GMT"));
				ex.getResponseHeaders().set("Last-Modified", http.format(new Date(file.lastModified())));
				if (method.equals("HEAD")) {
					ex.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
					ex.sendResponseHeaders(200, -1);
				} else {
					ex.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
					try (OutputStream out = ex.getResponseBody()) {
						Files.copy(file.toPath(), out);
					}
				}
			} else {
				error(ex, 405, "MethodNotAllowed", "The specified method is not allowed.", requestId, key, method);
			}
		} finally {
			ex.close();
		}
	}

	private static String etag(File file) throws IOException {
		try {
			StringBuilder sb = new StringBuilder("\"");
			for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())))
				sb.append(String.format("%02X", b));
			return sb.append('"').toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	private static void error(HttpExchange ex, int status, String code, String message, String requestId, String key, String method) throws IOException {
		byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + code + "</Code>\n  <Message>" + message
				+ "</Message>\n  <RequestId>" + requestId + "</RequestId>\n  <HostId>127.0.0.1</HostId>\n  <Key>" + key
				+ "</Key>\n</Error>\n").getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/xml");
		if (method.equals("HEAD")) {
			ex.sendResponseHeaders(status, -1);
			return;
		}
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		OssStandIn oss = new OssStandIn(new File(args.length > 0 ? args[0] : "oss-store")).start();
		System.out.println(oss.endpoint());
	}
}
