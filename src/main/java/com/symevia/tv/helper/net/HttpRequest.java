package com.symevia.tv.helper.net;

import java.util.Map;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;

public class HttpRequest
{
	private final IHTTPSession session;

	public HttpRequest(IHTTPSession session)
	{
		this.session = session;
	}

	public String getUri()
	{
		return session.getUri();
	}

	// NanoHTTPD keeps the last query string of a kept-alive connection; its parameters are fresh
	public String getQueryString()
	{
		return session.getParameters().isEmpty() ? null : session.getQueryParameterString();
	}

	public Map<String, String> getHeaders()
	{
		return session.getHeaders();
	}

	public Map<String, String> getParams()
	{
		return session.getParms();
	}
}
