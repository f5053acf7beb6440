/*
 * Process-wide holder of the latest query's parameters: parseQuery splits a raw query into a new
 * map and swaps it into the public queryParams field, and decodeValue URL-decodes single values on
 * demand.
 */
package com.symevia.tv.helper.net;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class ParamStore
{
	private static final ParamStore INSTANCE = new ParamStore();

	public Map<String, String> queryParams = new HashMap<>();

	public static ParamStore getInstance()
	{
		return INSTANCE;
	}

	// Values stay as they came: they carry Base64 that the callers decode
	public void parseQuery(String query)
	{
		Map<String, String> params = new HashMap<>();
		// A pair with no '=' or an empty name (eq of -1 or 0) is skipped, a repeated name keeps
		// its last value, and a null query throws here.
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		// The field is replaced, not cleared, so a reader holding the old map keeps the whole
		// previous set.
		queryParams = params;
	}

	public static String decodeValue(String value)
	{
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this is not expected to be reached.
			throw new IllegalStateException(e);
		}
	}
}
