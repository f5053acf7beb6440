/*
 * Adapts NanoHTTPD to this package's types: each incoming session is wrapped in an HttpRequest and
 * handed to the subclass's abstract serve, and static factories build HttpResponse bodies from
 * text or a stream.
 */
package com.symevia.tv.helper.net;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import fi.iki.elonen.NanoHTTPD;

public abstract class HttpServerBase
		extends NanoHTTPD
{
	public static final int DEFAULT_PORT = 8866;

	public HttpServerBase(int port)
	{
		super(port);
	}

	public abstract HttpResponse serve(HttpRequest httpRequest);

	@Override
	public Response serve(IHTTPSession session)
	{
		return serve(new HttpRequest(session));
	}

	public static HttpResponse newTextResponse(HttpStatus status, String mimeType, String text)
	{
		// The length is the UTF-8 byte count, not the character count, so "é" counts as 2.
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		return new HttpResponse(status, mimeType, new ByteArrayInputStream(bytes), bytes.length);
	}

	// A length of 0 means it is unknown: the body is then sent chunked
	public static HttpResponse newStreamResponse(HttpStatus status, String mimeType, InputStream data, int length)
	{
		// Negative lengths also become -1, which NanoHTTPD takes as unknown.
		return new HttpResponse(status, mimeType, data, length > 0 ? length : -1);
	}
}
