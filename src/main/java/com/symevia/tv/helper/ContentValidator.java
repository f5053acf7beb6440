package com.symevia.tv.helper;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class ContentValidator
{
	private static final ContentValidator INSTANCE = new ContentValidator();

	public static ContentValidator getInstance()
	{
		return INSTANCE;
	}

	// One line with no breaks: it stands inside a URL on a playlist line
	public String base64Encode(String text)
	{
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	public String base64Decode(String text)
	{
		return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
	}
}
