/*
 * Both overloads end in the proxy version, which opens the connection, sets each header, writes
 * the body and then reads the reply line by line into one string.
 */
package net.lorratro.firstconnect.AccountsClient.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.List;

/**
 * Posts over HttpURLConnection and reads the whole response as UTF-8.
 */
public class BasicHttpClient implements HttpClient
{
	@Override
	public String post(URL url, HttpBody body, List<HttpHeader> headers) throws IOException
	{
		// A null proxy makes the other overload call url.openConnection() without a proxy, so the
		// JVM's default proxy selection applies.
		return post(url, null, body, headers);
	}

	@Override
	public String post(URL url, Proxy proxy, HttpBody body, List<HttpHeader> headers) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
		connection.setRequestMethod("POST");
		for (HttpHeader header : headers)
		{
			connection.setRequestProperty(header.getName(), header.getValue());
		}
		// Must come before getOutputStream, which throws if output has not been enabled.
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		out.write(body.getBytes());
		out.close();

		BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
		StringBuilder response = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null)
		{
			// readLine drops line endings, so each line gets '\n' back; a reply without a final
			// newline still ends with one, and \r\n becomes \n.
			response.append(line).append('\n');
		}
		reader.close();
		return response.toString();
	}
}
