// Stand-in for the URL shortening service (a goo.gl-style server that can't be reached here), which
// UrlShortener posts to and UrlResolver expands from. A small HTTP server on 127.0.0.1 at a free
// port: POST / with a long URL as its body answers a short link http://goo.gl:PORT/CODE (stubs/hosts
// sends goo.gl here), and GET /CODE answers 301 with the long URL as Location. Point UrlShortener
// at it with the system property app.shortener.service = url().
package app.shortener;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ShortLinkService
{
	private final HttpServer server;
	private final List<String> links = new CopyOnWriteArrayList<String>();

	public ShortLinkService() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Where UrlShortener posts. */
	public String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		if ("POST".equals(ex.getRequestMethod()))
		{
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = ex.getRequestBody();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) != -1; )
				body.write(buf, 0, n);
			String longUrl = body.toString("UTF-8").trim();
			int code = links.indexOf(longUrl);
			if (code < 0)
			{
				links.add(longUrl);
				code = links.indexOf(longUrl);
			}
			answer(ex, 200, "http://goo.gl:" + server.getAddress().getPort() + "/" + Integer.toString(code, 36));
			return;
		}
		try
		{
			String target = links.get(Integer.parseInt(path.substring(1), 36));
			ex.getResponseHeaders().set("Location", target);
			answer(ex, 301, target);
		}
		catch (RuntimeException e)
		{
			answer(ex, 404, "no such link");
		}
	}

	private static void answer(HttpExchange ex, int status, String text) throws IOException
	{
		byte[] b = text.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(status, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}
}
