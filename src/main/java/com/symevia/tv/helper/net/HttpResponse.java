/*
 * NanoHTTPD response whose package-private constructor limits creation to this package, where
 * HttpServerBase's factories build it.
 */
package com.symevia.tv.helper.net;

import java.io.InputStream;

import fi.iki.elonen.NanoHTTPD;

public class HttpResponse
		extends NanoHTTPD.Response
{
	HttpResponse(HttpStatus status, String mimeType, InputStream data, long totalBytes)
	{
		super(status, mimeType, data, totalBytes);
	}
}
