/*
 * Shared helpers for local HTTP: the loopback base URL built from HttpServerBase.DEFAULT_PORT, and
 * a table of fixed User-Agent strings picked by numeric id.
 */
package com.symevia.tv.helper.net;

public class HttpHelper
{
	private static final HttpHelper INSTANCE = new HttpHelper();

	public static HttpHelper getInstance()
	{
		return INSTANCE;
	}

	public static String getLocalServerUrl()
	{
		return "http://127.0.0.1:" + HttpServerBase.DEFAULT_PORT;
	}

	public String getUserAgent(int id)
	{
		// Only ids 0x18, 0x19 and 0x1a map to a string, and any other id yields null, so callers
		// must handle null.
		switch (id) {
			case 0x18:
				return "AppleCoreMedia/1.0.0.13B143 (iPhone; U; CPU OS 9_1 like Mac OS X; zh_cn)";
			case 0x19:
				return "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/54.0.2840.99 Safari/537.36";
			case 0x1a:
				return "Dalvik/2.1.0 (Linux; U; Android 9; Android TV)";
			default:
				return null;
		}
	}
}
