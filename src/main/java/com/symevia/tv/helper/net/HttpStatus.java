/*
 * The three HTTP statuses the server sends, in the form NanoHTTPD's IStatus needs.
 */
package com.symevia.tv.helper.net;

import fi.iki.elonen.NanoHTTPD.Response.IStatus;

public enum HttpStatus
		implements IStatus
{
	OK(200, "OK"),
	NOT_FOUND(404, "Not Found"),
	BAD_GATEWAY(502, "Bad Gateway");

	private final int code;

	private final String description;

	HttpStatus(int code, String description)
	{
		this.code = code;
		this.description = description;
	}

	@Override
	public String getDescription()
	{
		// NanoHTTPD writes this right after "HTTP/1.1 " in the status line, so it must carry the
		// code, e.g. "404 Not Found".
		return code + " " + description;
	}

	@Override
	public int getRequestStatus()
	{
		return code;
	}
}
