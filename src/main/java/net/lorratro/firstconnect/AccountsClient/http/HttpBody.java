/*
 * Keeps the body as text and encodes it only when getBytes is called, anew on each call.
 */
package net.lorratro.firstconnect.AccountsClient.http;

import java.nio.charset.Charset;

/**
 * A request body, sent as UTF-8.
 */
public class HttpBody
{
	private final String bodyString;

	public HttpBody(String bodyString)
	{
		this.bodyString = bodyString;
	}

	public byte[] getBytes()
	{
		return bodyString.getBytes(Charset.forName("UTF-8"));
	}
}
