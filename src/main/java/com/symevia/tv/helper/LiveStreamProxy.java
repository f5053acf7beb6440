/*
 * Runs a local HTTP server that proxies HLS live streams: serve matches the exact request path to
 * either a playlist builder or a segment fetcher. Most playlist builders take an upstream m3u8
 * address, Base64-encoded in the url query parameter, fetch it, and rewrite its segment lines; an
 * empty result becomes a 502 reply. Some rewritten segment lines point back at this server's .ts
 * routes, whose fetchers stream the upstream bytes and unzip gzip bodies. One playlist is not
 * fetched at all but built from the clock, using the timeBase and sequenceNumber fields under a
 * lock. Query parameters for most routes go through the shared ParamStore singleton, so parseQuery
 * has to run before queryParams is read.
 */
package com.symevia.tv.helper;

import android.text.TextUtils;
import android.util.Base64;

import com.symevia.tv.helper.net.HttpRequest;
import com.symevia.tv.helper.net.HttpResponse;
import com.symevia.tv.helper.net.HttpServerBase;
import com.symevia.tv.helper.net.HttpStatus;
import com.symevia.tv.helper.net.ParamStore;
import com.symevia.tv.helper.net.HttpHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class LiveStreamProxy
        extends HttpServerBase
{
	/**
	 * Value written to EXT-X-MEDIA-SEQUENCE; it goes up by one each time the clock-built playlist
	 * moves its window, so the first such playlist shows 2.
	 */
	public long sequenceNumber = 1;

	/**
	 * Time in epoch seconds, rounded down to a multiple of five, that the clock-built playlist is
	 * centred on; 0 means it has not been set yet.
	 */
	public long timeBase = 0;

	public LiveStreamProxy()
	{
		super(DEFAULT_PORT);
	}

	@Override
	public final HttpResponse serve(final HttpRequest httpRequest)
	{
		HttpResponse httpResponse;
		
		String uri = httpRequest.getUri();
		String queryString = httpRequest.getQueryString();
		// The Host header the client used, so rewritten segment URLs lead back to this server the
		// same way the client reached it.
		String clientHost = httpRequest.getHeaders().get("host");

		if ("/live/pptv.m3u8".equals(uri)) {
			HttpStatus status = HttpStatus.OK;
			
			Map<String, String> params = httpRequest.getParams();
			StringBuffer responseString = new StringBuffer();
			
			responseString.append("#EXTM3U\r\n#EXT-X-VERSION:3");
			
			// All three parameters are needed to build segment URLs; without them the reply is
			// still 200 but lists only the two header tags.
			if (params.containsKey("vid") && params.containsKey("host") && params.containsKey("pr")) {
				// Each segment URL ends in ".ts?" followed by the decoded pr value, so that value
				// becomes the segment's query string.
				String urlEnding = ".ts?" + ParamStore.decodeValue(params.get("pr"));
				
				if (TextUtils.isEmpty(clientHost)) {
					HttpHelper.getLocalServerUrl();
				}
				String urlBase = "http://" + params.get("host") + "/live/" + params.get("vid") + "/";
				
				// The lock makes reading and advancing timeBase and sequenceNumber one step, so
				// concurrent requests cannot advance the window twice for one five-second step.
				synchronized (this) {
					// Segments are named by time in five-second steps, five minutes behind now
					long currentTime = System.currentTimeMillis() / 1000;
					long startTime = currentTime - 300;

					// Resets when unset or when the window has fallen more than 20 seconds behind,
					// rounding down to five seconds: startTime 999999823 has last digit 3, so
					// timeBase becomes "99999982" + "0" = 999999820. The sequence number still
					// rises by only one after a reset.
					if (0 == timeBase || (startTime - timeBase > 20)) {
						long lastDigit = startTime % 10;
						long roundedDigit = lastDigit < 5 ? 0 : 5;
						timeBase = Long.valueOf(String.valueOf(startTime / 10) + roundedDigit);
						sequenceNumber++;
					} else if (startTime - timeBase >= 5) {
						timeBase = timeBase + 5;
						sequenceNumber++;
					}
				
					// The three entries are named timeBase-5, timeBase and timeBase+5; with
					// timeBase 999999820 they are 999999815, 999999820 and 999999825.
					long itemTime = timeBase - 5;
					responseString.append("\r\n#EXT-X-TARGETDURATION:5");
					responseString.append("\r\n#EXT-X-MEDIA-SEQUENCE:").append(sequenceNumber);
				
					for (int i = 0; i < 3; i++) {
						responseString.append("\r\n#EXTINF:5.000000,");
						responseString.append("\r\n");
						responseString.append(urlBase).append(itemTime).append(urlEnding);
						itemTime += 5;
					}
				}
			}
			
			httpResponse = newTextResponse(status, "application/vnd.apple.mpegurl", responseString.toString());
		} else if ("/live/pptv.ts".equals(uri)) {
			httpResponse = fetchPptvSegment(queryString);
		} else if ("/live/91kds.m3u8".equals(uri)) {
			// parseQuery fills the shared queryParams map that is read on the next line, so the
			// two calls must stay in this order.
			ParamStore.getInstance().parseQuery(queryString);
			String responseString = fetch91kdsPlaylist(ParamStore.getInstance().queryParams);
			// Each playlist builder returns "" on a non-200 upstream reply or an I/O failure, and
			// that empty body is sent as BAD_GATEWAY.
			httpResponse = newTextResponse(TextUtils.isEmpty(responseString) ? HttpStatus.BAD_GATEWAY : HttpStatus.OK, "application/vnd.apple.mpegurl", responseString);
		} else if ("/live/wotv.m3u8".equals(uri)) {
			ParamStore.getInstance().parseQuery(queryString);
			String responseString = buildWotvPlaylist(clientHost, ParamStore.getInstance().queryParams);
			httpResponse = newTextResponse(TextUtils.isEmpty(responseString) ? HttpStatus.BAD_GATEWAY : HttpStatus.OK, "application/vnd.apple.mpegurl", responseString);
		} else if ("/live/wotv.ts".equals(uri)) {
			ParamStore.getInstance().parseQuery(queryString);
			// Returns null when the upstream reply is not 200 or the request fails; the same holds
			// for the other segment fetchers.
			httpResponse = fetchTsStream(ParamStore.getInstance().queryParams);
		} else if ("/live/mglb.m3u8".equals(uri)) {
			ParamStore.getInstance().parseQuery(queryString);
			String responseString = buildMglbPlaylist(ParamStore.getInstance().queryParams);
			httpResponse = newTextResponse(TextUtils.isEmpty(responseString) ? HttpStatus.BAD_GATEWAY : HttpStatus.OK, "application/vnd.apple.mpegurl", responseString);
		} else if ("/live/ahtv.m3u8".equals(uri)) {
			ParamStore.getInstance().parseQuery(queryString);
			String responseString = buildAhtvPlaylist(ParamStore.getInstance().queryParams);
			httpResponse = newTextResponse(TextUtils.isEmpty(responseString) ? HttpStatus.BAD_GATEWAY : HttpStatus.OK, "application/vnd.apple.mpegurl", responseString);
		} else if ("/live/wasu.m3u8".equals(uri)) {
			ParamStore.getInstance().parseQuery(queryString);
			String responseString = buildWasuPlaylist(clientHost, ParamStore.getInstance().queryParams);
			httpResponse = newTextResponse(TextUtils.isEmpty(responseString) ? HttpStatus.BAD_GATEWAY : HttpStatus.OK, "application/vnd.apple.mpegurl", responseString);
		} else if ("/live/wasu.ts".equals(uri)) {
			ParamStore.getInstance().parseQuery(queryString);
			httpResponse = fetchWasuStream(ParamStore.getInstance().queryParams);
		} else {
			HttpStatus status = HttpStatus.NOT_FOUND;
			String responseString = "<html><head><title>404 Not Found</title></head><body bgcolor=\"white\"><center>"
									+ "<h1>404 Not Found !!!</h1></center><hr><center>lgsg</center></body></html>";
			httpResponse = newTextResponse(status, "text/html", responseString);
		}
		
		return httpResponse;
	}

	/**
	 * Streams one segment from the absolute URL in the query string, sent with fixed User-Agent
	 * and Referer headers. It returns 404 HTML on an empty query and null on a non-200/206 reply
	 * or an I/O error.
	 */
	private static HttpResponse fetchPptvSegment(String urlParam)
	{
		HttpResponse httpResponse = null;
		
		if (!TextUtils.isEmpty(urlParam)) {
			try {
				// Every "url=" in the raw query string is removed before decoding, so "url=abc"
				// yields "abc" and any other parameters stay in the URL.
				String segmentUrl = ParamStore.decodeValue(urlParam.replace("url=", ""));
				
				URL urlObj = new URL(segmentUrl);
				HttpURLConnection httpConnection = (HttpURLConnection) urlObj.openConnection();
				httpConnection.setInstanceFollowRedirects(true);
				httpConnection.setRequestMethod("GET");
				httpConnection.setRequestProperty("User-Agent",
												  "AppleCoreMedia/1.0.0.9A405 (iPad; U; CPU OS 5_0_1 like Mac OS X; zh_cn)");
				httpConnection.setRequestProperty("Referer", "http://m.pptv.com/");
				httpConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
				httpConnection.setRequestProperty("Connection", "close");
				
				// An upstream 206 partial reply is accepted too, but the local reply is always
				// sent with status OK.
				if (200 == httpConnection.getResponseCode() || 206 == httpConnection.getResponseCode()) {
					String contentRangeStr = httpConnection.getHeaderField("Content-Range");
					int contentLength = httpConnection.getContentLength();
					
					// getContentLength returns -1 when the length is unknown, so negative values
					// are sent on as 0.
					if (contentLength <= 0) {
						contentLength = 0;
					}
					
					InputStream inputStream = httpConnection.getInputStream();
					if ("gzip".equals(httpConnection.getContentEncoding())) {
						inputStream = new GZIPInputStream(inputStream);
						// After gunzipping, the header length counts compressed bytes and no
						// longer matches the stream, so it is not passed on.
						contentLength = 0;
					}
					httpResponse = newStreamResponse(HttpStatus.OK, "video/MP2T", inputStream, contentLength);
					
					// Forwarding Content-Range together with Accept-Ranges lets the client see
					// which byte range the upstream returned.
					if (!TextUtils.isEmpty(contentRangeStr)) {
						httpResponse.addHeader("Content-Range", contentRangeStr);
						httpResponse.addHeader("Accept-Ranges", "bytes");
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			HttpStatus status = HttpStatus.NOT_FOUND;
			String responseString = "<html><head><title>404 Not Found</title></head><body bgcolor=\"white\"><center>"
									+ "<h1>404 Not Found !!!</h1></center><hr><center>lgsg</center></body></html>";
			httpResponse = newTextResponse(status, "text/html; charset=utf-8", responseString);
		}
		
		return httpResponse;
	}

	/**
	 * Serves the route that segment URLs from buildWasuPlaylist point at, decoding the url
	 * parameter as Base64 into the upstream segment address.
	 */
	private static HttpResponse fetchWasuStream(Map<String, String> params)
	{
		HttpResponse httpResponse = null;

		try {
			String segmentUrl = new String(Base64.decode(params.get("url"), Base64.DEFAULT));

			URL urlObj = new URL(segmentUrl);
			HttpURLConnection httpConnection = (HttpURLConnection) urlObj.openConnection();
			httpConnection.setRequestMethod("GET");
			// 0x1a selects the same User-Agent that buildWasuPlaylist sends, so playlist and
			// segment requests look like one client.
			httpConnection.setRequestProperty("User-Agent", HttpHelper.getInstance().getUserAgent(0x1a));
			httpConnection.setRequestProperty("Accept-Encoding", "gzip");
			httpConnection.setRequestProperty("Connection", "close");

			httpConnection.connect();

			if (200 == httpConnection.getResponseCode()) {
				String contentRangeStr = httpConnection.getHeaderField("Content-Range");
				int contentLength = httpConnection.getContentLength();

				if (contentLength <= 0) {
					contentLength = 0;
				}

				InputStream inputStream = httpConnection.getInputStream();
				if ("gzip".equals(httpConnection.getContentEncoding())) {
					inputStream = new GZIPInputStream(inputStream);
					contentLength = 0;
				}
				httpResponse = newStreamResponse(HttpStatus.OK, "video/MP2T", inputStream, contentLength);

				if (!TextUtils.isEmpty(contentRangeStr)) {
					httpResponse.addHeader("Content-Range", contentRangeStr);
					httpResponse.addHeader("Accept-Ranges", "bytes");
				}
			}
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return httpResponse;
	}

	/**
	 * Fetches an upstream playlist and sends each relative segment through this server's wasu.ts
	 * route, with the absolute upstream URL Base64-encoded in its url parameter.
	 */
	private static String buildWasuPlaylist(String serverAddress, Map<String, String> params)
	{
		try {
			String urlString = ContentValidator.getInstance().base64Decode(params.get("url"));

			URL urlObj = new URL(urlString);
			HttpURLConnection httpConnection = (HttpURLConnection) urlObj.openConnection();

			httpConnection.setInstanceFollowRedirects(true);
			httpConnection.setRequestMethod("GET");
			httpConnection.setRequestProperty("User-Agent", HttpHelper.getInstance().getUserAgent(0x1a));

			if (200 == httpConnection.getResponseCode()) {
				InputStream stream = httpConnection.getInputStream();
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

				String line;
				StringBuilder modifiedString = new StringBuilder();

				String host = urlObj.getHost();
				int port = urlObj.getPort();
				// The playlist's directory with a trailing slash, so "/a/b/index.m3u8" gives
				// "/a/b/" and a segment line "s1.ts" resolves to "/a/b/s1.ts".
				String urlPath = urlObj.getPath().substring(0, urlObj.getPath().lastIndexOf("/")) + "/";

				while ((line = bufferedReader.readLine()) != null) {
					// Only lines naming a .ts file and without "http" anywhere are treated as
					// relative segments; absolute ones and tags are copied unchanged.
					if (line.contains(".ts") && !line.contains("http")) {
						// Without a Host header the rewritten URL falls back to loopback on
						// DEFAULT_PORT.
						if (TextUtils.isEmpty(serverAddress)) {
							modifiedString.append("http://127.0.0.1:" + DEFAULT_PORT + "/live/wasu.ts?");
						} else {
							modifiedString.append("http://" + serverAddress + "/live/wasu.ts?");
						}

						// URL.getPort returns -1 when the address gives no explicit port, so the
						// port is written only when one was given.
						if (port > 0) {
							modifiedString.append("url=" + ContentValidator.getInstance().base64Encode("http://" + host + ":" + port + urlPath + line)).append("\n");
						} else {
							modifiedString.append("url=" + ContentValidator.getInstance().base64Encode("http://" + host + urlPath + line)).append("\n");
						}
					} else {
						modifiedString.append(line + "\n");
					}
				}

				bufferedReader.close();
				return modifiedString.toString();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Fetches an upstream playlist and turns relative segment lines into absolute upstream URLs,
	 * so the client fetches segments directly and not through this server.
	 */
	private static String buildAhtvPlaylist(Map<String, String> params)
	{
		try {
			String urlString = ContentValidator.getInstance().base64Decode(params.get("url"));
			URL urlObj = new URL(urlString);

			HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("User-Agent", HttpHelper.getInstance().getUserAgent(0x19));
			// These fixed X-Requested-With and Referer headers are sent with every request this
			// method makes.
			urlConnection.setRequestProperty("X-Requested-With", "ShockwaveFlash/23.0.0.162");
			urlConnection.setRequestProperty("Referer", "http://v.ahtv.cn/live/");

			if (200 == urlConnection.getResponseCode()) {
				InputStream inputStream = urlConnection.getInputStream();
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

				String line;
				StringBuilder modifiedString = new StringBuilder();

				String host = urlObj.getHost();
				int port = urlObj.getPort();
				String urlPath = urlObj.getPath().substring(0, urlObj.getPath().lastIndexOf("/")) + "/";

				while ((line = bufferedReader.readLine()) != null) {
					if (line.contains(".ts") && !line.contains("http")) {
						if (port > 0) {
							modifiedString.append("http://" + host + ":" + port + urlPath + line).append("\n");
						} else {
							modifiedString.append("http://" + host + urlPath + line).append("\n");
						}
					} else {
						modifiedString.append(line + "\n");
					}
				}

				bufferedReader.close();
				return modifiedString.toString();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Fetches an upstream playlist, gunzipping it if needed, and drops leading segments until
	 * their summed duration passes the differ seconds. Kept segment lines are prefixed with the
	 * upstream host and directory.
	 */
	private static String buildMglbPlaylist(Map<String, String> params)
	{
		try {
			String urlString = new String(Base64.decode(params.get("url"), Base64.DEFAULT));

			URL urlObj = new URL(urlString);

			String host = urlObj.getHost();
			int port = urlObj.getPort();
			double differ = 0;
			if (params.containsKey("differ")) {
				differ = Double.valueOf(params.get("differ"));
			}

			String urlPath = urlObj.getPath().substring(0, urlObj.getPath().lastIndexOf("/")) + "/";

			HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("User-Agent", "MGPlayer4iOS/7.0.1.1");
			urlConnection.setRequestProperty("Icy-MetaData", ": 1");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");
			urlConnection.setRequestProperty("Connection", "Keep-Alive");
			urlConnection.connect();

			if (200 == urlConnection.getResponseCode()) {
				InputStream inputStream = urlConnection.getInputStream();
				if ("gzip".equals(urlConnection.getContentEncoding())) {
					inputStream = new GZIPInputStream(inputStream);
				}
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

				String line;
				StringBuilder modifiedString = new StringBuilder();
				// Flag set to 1 once enough duration has been dropped; from then on every EXTINF
				// and segment line is kept.
				int passedDiffer = 0;
				double skippedDuration = 0;

				// Segments are skipped until their summed duration exceeds "differ"
				while ((line = bufferedReader.readLine()) != null) {
					// A segment line is emitted only after the skip has ended, so the EXTINF kept
					// just before it stays paired with it.
					if (line.contains(".ts")) {
						if (passedDiffer == 1) {
							if (port > 0) {
								modifiedString.append("http://" + host + ":" + port + urlPath + line).append("\n");
							} else {
								modifiedString.append("http://" + host + urlPath + line).append("\n");
							}
						}
						continue;
					} else if (line.contains("#EXTINF:")) {
						// With differ 10 and 4-second segments, the sums go 4, 8, 12, so the first
						// three segments are dropped and the fourth is kept; with the default
						// differ 0 the first segment is still dropped, since 0 > 0 is false.
						if (skippedDuration > differ) {
							passedDiffer = 1;
							modifiedString.append(line).append("\n");
						} else {
							// "#EXTINF:4.000,title" becomes "4.000", which is added to the skipped
							// total.
							String secondsStr = line.replace("#EXTINF:", "").split(",")[0].trim();
							skippedDuration += Double.valueOf(secondsStr);
						}

						continue;
					} else {
						// Lines carrying this size tag are dropped; every other tag falls through
						// and is copied.
						if (line.contains("#EXT-MGTV-File-SIZE")) {
							continue;
						}
					}

					modifiedString.append(line).append("\n");
				}

				bufferedReader.close();
				return modifiedString.toString();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Fetches the upstream playlist and returns it unchanged, except that every line ends in "\n".
	 */
	private static String fetch91kdsPlaylist(Map<String, String> params)
	{
		try {
			String urlParam = params.get("url");
			String urlString = ContentValidator.getInstance().base64Decode(urlParam);

			URL urlObj = new URL(urlString);
			HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("User-Agent", "AppleCoreMedia/1.0.0.11B511 (iPad; U; CPU OS 7_0_4 like Mac OS X; zh_cn)");

			if (200 == urlConnection.getResponseCode()) {
				InputStream inputStream = urlConnection.getInputStream();
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

				String line;
				StringBuilder modifiedString = new StringBuilder();
				while ((line = bufferedReader.readLine()) != null) {
					modifiedString.append(line + "\n");
				}
				
				bufferedReader.close();
				return modifiedString.toString();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Makes two requests: the first to a master playlist, to find its variant entry ending in
	 * "3.m3u8", and the second to that variant playlist. The variant's segments are then routed
	 * through this server's wotv.ts route with Base64-encoded absolute URLs.
	 */
	private static String buildWotvPlaylist(String serverAddress, Map<String, String> params)
	{
		try {
			String urlString = ContentValidator.getInstance().base64Decode(params.get("url"));
			URL urlObj = new URL(urlString);

			URL finalUrlObj;
			HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();

			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("User-Agent", HttpHelper.getInstance().getUserAgent(0x18));

			if (200 == urlConnection.getResponseCode()) {
				InputStream inputStream = urlConnection.getInputStream();
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

				String line;
				String finalUrlString = "";

				// The master playlist points to the variant playlist ending in "3.m3u8"
				while ((line = bufferedReader.readLine()) != null) {
					// The first non-empty, relative, non-tag line containing "3.m3u8" is taken: a
					// master at "/live/ch/index.m3u8" listing "3.m3u8" gives "/live/ch/3.m3u8".
					if (!TextUtils.isEmpty(line) && !line.startsWith("http://") && !line.startsWith("#") && line.contains("3.m3u8")) {
						if (urlObj.getPort() > 0) {
							finalUrlString = "http://" + urlObj.getHost() + ":" + urlObj.getPort() + urlObj.getPath().replace("index.m3u8", "") + line;
						} else {
							finalUrlString = "http://" + urlObj.getHost() + urlObj.getPath().replace("index.m3u8", "") + line;
						}
						break;
					}
				}
				bufferedReader.close();

				// If no line matched, finalUrlString is still "", new URL throws
				// MalformedURLException, and the method returns "".
				finalUrlObj = new URL(finalUrlString);
				urlConnection = (HttpURLConnection) finalUrlObj.openConnection();
				urlConnection.setInstanceFollowRedirects(true);
				urlConnection.setRequestMethod("GET");
				urlConnection.setRequestProperty("User-Agent", HttpHelper.getInstance().getUserAgent(0x18));

				if (200 == urlConnection.getResponseCode()) {
					inputStream = urlConnection.getInputStream();
					bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

					StringBuilder modifiedString = new StringBuilder();
					while ((line = bufferedReader.readLine()) != null) {
						// Empty lines are dropped from the variant playlist, while non-segment
						// lines are copied.
						if (!TextUtils.isEmpty(line)) {
							if (line.contains(".ts")) {
								if (TextUtils.isEmpty(serverAddress)) {
									modifiedString.append("http://127.0.0.1:" + DEFAULT_PORT + "/live/wotv.ts?");
								} else {
									modifiedString.append("http://" + serverAddress + "/live/wotv.ts?");
								}

								if (finalUrlObj.getPort() > 0) {
									// Removing "3.m3u8" from the variant path leaves its
									// directory, so "/live/ch/3.m3u8" and "seg1.ts" give
									// "/live/ch/seg1.ts".
									String segmentUrl = "http://" + finalUrlObj.getHost() + ":" + finalUrlObj.getPort() + finalUrlObj.getPath().replace("3.m3u8", "") + line;
									modifiedString.append("url=" + ContentValidator.getInstance().base64Encode(segmentUrl)).append("\n");
								} else {
									String segmentUrl = "http://" + finalUrlObj.getHost() + finalUrlObj.getPath().replace("3.m3u8", "") + line;
									modifiedString.append("url=" + ContentValidator.getInstance().base64Encode(segmentUrl)).append("\n");
								}
							} else {
								modifiedString.append(line).append("\n");
							}
						}
					}

					bufferedReader.close();
					return modifiedString.toString();
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Serves the route that segment URLs from buildWotvPlaylist point at; the url parameter must
	 * be Base64 that android.util.Base64 can decode.
	 */
	private static HttpResponse fetchTsStream(Map<String, String> params)
	{
		HttpResponse httpResponse = null;

		try {
			String segmentUrl = new String(Base64.decode(params.get("url"), Base64.DEFAULT));

			URL urlObj = new URL(segmentUrl);
			HttpURLConnection httpConnection = (HttpURLConnection) urlObj.openConnection();
			httpConnection.setRequestMethod("GET");
			// 0x18 is the same User-Agent code that buildWotvPlaylist uses for both of its
			// playlist requests.
			httpConnection.setRequestProperty("User-Agent", HttpHelper.getInstance().getUserAgent(0x18));
			httpConnection.setRequestProperty("Accept-Encoding", "gzip");
			httpConnection.setRequestProperty("Connection", "close");

			httpConnection.connect();

			if (200 == httpConnection.getResponseCode()) {
				String contentRangeStr = httpConnection.getHeaderField("Content-Range");
				int contentLength = httpConnection.getContentLength();

				if (contentLength <= 0) {
					contentLength = 0;
				}

				InputStream inputStream = httpConnection.getInputStream();
				// When the body arrives gzipped it is unzipped here and the compressed length
				// dropped, as in the other segment fetchers.
				if ("gzip".equals(httpConnection.getContentEncoding())) {
					inputStream = new GZIPInputStream(inputStream);
					contentLength = 0;
				}
				httpResponse = newStreamResponse(HttpStatus.OK, "video/MP2T", inputStream, contentLength);

				if (!TextUtils.isEmpty(contentRangeStr)) {
					httpResponse.addHeader("Content-Range", contentRangeStr);
					httpResponse.addHeader("Accept-Ranges", "bytes");
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return httpResponse;
	}
	
}
