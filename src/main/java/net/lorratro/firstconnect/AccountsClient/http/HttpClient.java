/*
 * Declares a contract for HTTP POST requests that return the response body as a String, with an
 * overload taking an explicit Proxy.
 */
package net.lorratro.firstconnect.AccountsClient.http;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.util.List;

public interface HttpClient
{
	public String post(final URL url, final HttpBody body, final List<HttpHeader> headers) throws IOException;
	
	public String post(final URL url, Proxy proxy, final HttpBody body, final List<HttpHeader> headers)
	throws IOException;
}
