// Stand-in for the account profile service: POST /profiles/<agent> with a JSON array of names
// answers the {"id", "name"} entries that accounts.txt in the server folder holds ("NAME ID" per
// line, read on each request, names matched ignoring case).
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ProfileService {

	/** Starts the service on a free port of 127.0.0.1 and returns its base address. */
	public static String start(final File accounts) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/profiles/", (HttpExchange exchange) -> {
			String[] names = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), String[].class);
			Map<String, String[]> known = new HashMap<String, String[]>();
			if (accounts.isFile()) {
				for (String line : Files.readAllLines(accounts.toPath(), StandardCharsets.UTF_8)) {
					String[] parts = line.trim().split("\\s+");
					if (parts.length == 2) {
						known.put(parts[0].toLowerCase(Locale.ROOT), parts);
					}
				}
			}
			List<Map<String, String>> answer = new ArrayList<Map<String, String>>();
			for (String name : names == null ? new String[0] : names) {
				String[] account = name == null ? null : known.get(name.toLowerCase(Locale.ROOT));
				if (account != null) {
					Map<String, String> profile = new LinkedHashMap<String, String>();
					profile.put("id", account[1]);
					profile.put("name", account[0]);
					answer.add(profile);
				}
			}
			byte[] body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}
}
