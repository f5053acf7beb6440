/*
 * Robolectric tests that create LiveStreamService and call the local proxy over real HTTP against
 * an in-process upstream server. setUp starts a JDK HttpServer on a free loopback port that serves
 * whatever a test put into upstreamFiles, then creates the service, and tearDown destroys both.
 * Helpers open connections to the local server URL and read bodies from the input or error stream.
 * Each test checks one route family: generated pptv playlists, relayed segments, and playlists
 * fetched from a Base64-encoded upstream URL and rewritten per route.
 */
package com.symevia.tv.helper;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.symevia.tv.helper.net.HttpHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LiveStreamProxyTest
{
	private static final String NOT_FOUND_PAGE = "<h1>404 Not Found !!!</h1>";

	/**
	 * Upstream path to body, filled by each test before its request and read by the handler on the
	 * server's thread.
	 */
	private final Map<String, String> upstreamFiles = new HashMap<>();

	private HttpServer upstream;

	private String upstreamUrl;

	private ServiceController<LiveStreamService> service;

	@Before
	public void setUp() throws IOException
	{
		// Port 0 lets the system pick a free port, read back into upstreamUrl, so it never clashes
		// with the proxy's fixed port.
		upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		upstream.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Unknown paths get an empty body and a 404 below; Content-Range is sent for every
			// path, e.g. "bytes 0-12/13" for 13 bytes.
			byte[] body = upstreamFiles.getOrDefault(path, "").getBytes(UTF_8);
			exchange.getResponseHeaders().add("Content-Range", "bytes 0-" + (body.length - 1) + "/" + body.length);
			// Paths with "gzip" come compressed when the request asks for it
			if (path.contains("gzip") && exchange.getRequestHeaders().getFirst("Accept-Encoding").contains("gzip")) {
				ByteArrayOutputStream compressed = new ByteArrayOutputStream();
				try (GZIPOutputStream gzip = new GZIPOutputStream(compressed)) {
					gzip.write(body);
				}
				// From here the body is compressed, so the length sent below is the compressed
				// size while Content-Range keeps the plain one.
				body = compressed.toByteArray();
				exchange.getResponseHeaders().add("Content-Encoding", "gzip");
			}
			// Paths with "chunked" come with no length, the others with theirs
			exchange.sendResponseHeaders(upstreamFiles.containsKey(path) ? 200 : 404, path.contains("chunked") ? 0 : body.length);
			// Closing the exchange ends the response, including the chunked stream when no length
			// was given.
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		upstream.start();
		upstreamUrl = "http://127.0.0.1:" + upstream.getAddress().getPort();
		// create() runs onCreate, which starts the proxy on its fixed local port.
		service = Robolectric.buildService(LiveStreamService.class).create();
	}

	@After
	public void tearDown()
	{
		service.destroy();
		upstream.stop(0);
	}

	private static HttpURLConnection open(String pathAndQuery) throws IOException
	{
		return (HttpURLConnection) new URL(HttpHelper.getLocalServerUrl() + pathAndQuery).openConnection();
	}

	private static String read(HttpURLConnection connection) throws IOException
	{
		// HttpURLConnection throws from getInputStream for status 400 and above, so error bodies
		// such as the 404 page come from getErrorStream.
		InputStream stream = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		return new String(stream.readAllBytes(), UTF_8);
	}

	private static String get(String pathAndQuery) throws IOException
	{
		return read(open(pathAndQuery));
	}

	private String base64(String upstreamPath)
	{
		// Builds the url parameter the m3u8 routes take, and the proxy's rewritten lines must
		// match this encoding.
		return Base64.getEncoder().encodeToString((upstreamUrl + upstreamPath).getBytes(UTF_8));
	}

	@Test
	public void serviceServesWhileItLives() throws IOException
	{
		// The root is not a route, so a 404 shows the server is listening.
		assertEquals(404, open("/").getResponseCode());
		service.destroy();
		try {
			// After destroy the listener must be closed, so connecting fails instead of giving any
			// status.
			open("/").getResponseCode();
			fail("the port still answers after destroy");
		} catch (ConnectException expected) {
		}
	}

	private static long sequenceOf(String[] playlist)
	{
		return Long.parseLong(playlist[3].replace("#EXT-X-MEDIA-SEQUENCE:", ""));
	}

	private static long timeOf(String[] playlist)
	{
		// Index 5 is the first segment URL, and stripping its fixed prefix and suffix leaves that
		// segment's time in seconds.
		return Long.parseLong(playlist[5].replace("http://h.example/live/7/", "").replace(".ts?k=1&t=a b", ""));
	}

	@Test
	public void pptvPlaylistNamesThreeSegmentsByTime() throws IOException, InterruptedException
	{
		// pr is URL-encoded once here, and the asserted segment URLs expect the proxy to append it
		// decoded as k=1&t=a b.
		String query = "/live/pptv.m3u8?vid=7&host=h.example&pr=" + URLEncoder.encode("k=1&t=a%20b", "UTF-8");
		String[] first = get(query).split("\r\n");
		get(query);
		String[] third = get(query).split("\r\n");
		// Quick reloads do not run the window ahead of time, and the sequence moves with the window
		assertTrue(timeOf(third) - timeOf(first) <= 5);
		// The sequence moves one step per 5 seconds of window shift, so a 5-second shift gives +1
		// and none gives 0.
		assertEquals((timeOf(third) - timeOf(first)) / 5, sequenceOf(third) - sequenceOf(first));
		Thread.sleep(5000);
		String[] later = get(query).split("\r\n");
		assertEquals(timeOf(third) + 5, timeOf(later));
		assertEquals(sequenceOf(third) + 1, sequenceOf(later));
		// Ten CRLF lines: four header lines, then tag and URL pairs with the URLs at indexes 5, 7
		// and 9.
		assertEquals(10, first.length);
		long time = timeOf(first);
		// Segment times are multiples of 5 and start about 300 seconds behind the clock, with 15
		// seconds of slack.
		assertEquals(0, time % 5);
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - 300 - time) < 15);
		assertEquals("http://h.example/live/7/" + (time + 5) + ".ts?k=1&t=a b", first[7]);
		assertEquals("http://h.example/live/7/" + (time + 10) + ".ts?k=1&t=a b", first[9]);
		// Without pr only the two header lines come back, with no segments.
		assertEquals("#EXTM3U\r\n#EXT-X-VERSION:3", get("/live/pptv.m3u8?vid=7&host=h.example"));
	}

	@Test
	public void pptvSegmentIsRelayed() throws IOException
	{
		// The "chunked" name makes the upstream send no length, so an unknown-length relay is
		// covered.
		upstreamFiles.put("/live/7/chunked.ts", "segment bytes");
		HttpURLConnection connection = open("/live/pptv.ts?url=" + URLEncoder.encode(upstreamUrl + "/live/7/chunked.ts", "UTF-8"));
		assertEquals("segment bytes", read(connection));
		assertEquals("video/MP2T", connection.getContentType());
		// Thirteen bytes give 0-12/13, showing the upstream Content-Range is passed through.
		assertEquals("bytes 0-12/13", connection.getHeaderField("Content-Range"));
		// The "gzip" name makes the upstream compress when asked, and the plain text must arrive
		// either way.
		upstreamFiles.put("/live/7/gzip.ts", "gzip segment bytes");
		assertEquals("gzip segment bytes", get("/live/pptv.ts?url=" + URLEncoder.encode(upstreamUrl + "/live/7/gzip.ts", "UTF-8")));
		// With no url parameter the segment route answers with the not-found page.
		assertTrue(get("/live/pptv.ts").contains(NOT_FOUND_PAGE));
	}

	@Test
	public void kdsPlaylistIsRelayedLineByLine() throws IOException
	{
		upstreamFiles.put("/k/index.m3u8", "#EXTM3U\n#EXTINF:10,\nhttp://cdn/a.ts\n");
		// The LF line ends and trailing newline must come back unchanged.
		assertEquals("#EXTM3U\n#EXTINF:10,\nhttp://cdn/a.ts\n", get("/live/91kds.m3u8?url=" + base64("/k/index.m3u8")));
	}

	@Test
	public void wotvFollowsMasterAndRoutesSegmentsThroughThisServer() throws IOException
	{
		// Only hd/3.m3u8 exists upstream, so the proxy must pick that variant and resolve it
		// against the master's directory.
		upstreamFiles.put("/w/index.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nhd/1.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=3\nhd/3.m3u8\n");
		upstreamFiles.put("/w/hd/3.m3u8", "#EXTM3U\n\n#EXTINF:10,\nseg-1.ts\ngzip-2.ts\n");
		upstreamFiles.put("/w/hd/seg-1.ts", "wotv bytes");
		upstreamFiles.put("/w/hd/gzip-2.ts", "wotv gzip bytes");
		// Of the variant's five lines the blank one is dropped, leaving four.
		String[] lines = get("/live/wotv.m3u8?url=" + base64("/w/index.m3u8")).split("\n");
		assertEquals(4, lines.length);
		// Segment paths are resolved against the variant's directory, Base64-encoded and pointed
		// at this server's wotv.ts route.
		assertEquals(HttpHelper.getLocalServerUrl() + "/live/wotv.ts?url=" + base64("/w/hd/seg-1.ts"), lines[2]);
		assertEquals("wotv bytes", get(lines[2].substring(HttpHelper.getLocalServerUrl().length())));
		assertEquals("wotv gzip bytes", get(lines[3].substring(HttpHelper.getLocalServerUrl().length())));
	}

	@Test
	public void mglbDropsSegmentsUntilDifferIsPassed() throws IOException
	{
		upstreamFiles.put("/m/live.m3u8", "#EXTM3U\n#EXT-MGTV-File-SIZE:9\n#EXTINF:4.0,\na.ts\n#EXTINF:4.0,\nb.ts\n#EXTINF:4.0,\nc.ts\n");
		// Per the expected text, differ=6 drops a.ts and b.ts, the EXT-MGTV-File-SIZE tag goes,
		// and c.ts becomes absolute.
		assertEquals("#EXTM3U\n#EXTINF:4.0,\n" + upstreamUrl + "/m/c.ts\n", get("/live/mglb.m3u8?url=" + base64("/m/live.m3u8") + "&differ=6"));
		// The same playlist under a gzip name must give the same result.
		upstreamFiles.put("/m/gzip.m3u8", upstreamFiles.get("/m/live.m3u8"));
		assertEquals("#EXTM3U\n#EXTINF:4.0,\n" + upstreamUrl + "/m/c.ts\n", get("/live/mglb.m3u8?url=" + base64("/m/gzip.m3u8") + "&differ=6"));
	}

	@Test
	public void ahtvMakesRelativeSegmentsAbsolute() throws IOException
	{
		upstreamFiles.put("/a/b/live.m3u8", "#EXTM3U\nx.ts\nhttp://cdn/y.ts\n");
		assertEquals("#EXTM3U\n" + upstreamUrl + "/a/b/x.ts\nhttp://cdn/y.ts\n", get("/live/ahtv.m3u8?url=" + base64("/a/b/live.m3u8")));
	}

	@Test
	public void wasuRoutesRelativeSegmentsThroughThisServer() throws IOException
	{
		upstreamFiles.put("/s/live.m3u8", "#EXTM3U\nchunked-1.ts\nhttp://cdn/y.ts\ngzip-2.ts\n");
		upstreamFiles.put("/s/chunked-1.ts", "wasu bytes");
		upstreamFiles.put("/s/gzip-2.ts", "wasu gzip bytes");
		String[] lines = get("/live/wasu.m3u8?url=" + base64("/s/live.m3u8")).split("\n");
		assertEquals(HttpHelper.getLocalServerUrl() + "/live/wasu.ts?url=" + base64("/s/chunked-1.ts"), lines[1]);
		// The absolute segment keeps pointing at its own host.
		assertEquals("http://cdn/y.ts", lines[2]);
		assertEquals("wasu bytes", get(lines[1].substring(HttpHelper.getLocalServerUrl().length())));
		assertEquals("wasu gzip bytes", get(lines[3].substring(HttpHelper.getLocalServerUrl().length())));
	}

	@Test
	public void otherPathsGetTheNotFoundPage() throws IOException
	{
		// An unknown route name gives 404 and the not-found page even with a url parameter.
		HttpURLConnection connection = open("/live/other.m3u8?url=x");
		assertEquals(404, connection.getResponseCode());
		assertTrue(read(connection).contains(NOT_FOUND_PAGE));
	}
}
