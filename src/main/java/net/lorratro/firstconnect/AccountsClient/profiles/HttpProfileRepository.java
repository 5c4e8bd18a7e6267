package net.lorratro.firstconnect.AccountsClient.profiles;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

import net.lorratro.firstconnect.AccountsClient.http.BasicHttpClient;
import net.lorratro.firstconnect.AccountsClient.http.HttpBody;
import net.lorratro.firstconnect.AccountsClient.http.HttpClient;
import net.lorratro.firstconnect.AccountsClient.http.HttpHeader;

/**
 * Looks names up in one call: the names are posted as a JSON array to <base>/profiles/<agent>.
 * The base is the system property accountsclient.url, else the public profile API.
 */
public class HttpProfileRepository implements ProfileRepository
{
	private static final Gson gson = new Gson();
	private final String agent;
	private final HttpClient client = new BasicHttpClient();

	public HttpProfileRepository(String agent)
	{
		this.agent = agent;
	}

	@Override
	public Profile[] findProfilesByNames(String... names)
	{
		List<HttpHeader> headers = new ArrayList<HttpHeader>();
		headers.add(new HttpHeader("Content-Type", "application/json"));
		try
		{
			URL url = new URL(System.getProperty("accountsclient.url", "https://api.mojang.com") + "/profiles/" + agent);
			String response = client.post(url, new HttpBody(gson.toJson(names)), headers);
			return gson.fromJson(response, Profile[].class);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
}
