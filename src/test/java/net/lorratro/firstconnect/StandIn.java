package net.lorratro.firstconnect;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * A new server folder in which the stand-in server runs with the built plug-in (target/classes).
 */
class StandIn {
	final File folder;

	StandIn() throws Exception {
		folder = Files.createTempDirectory("server").toFile();
	}

	File file(String name) {
		return new File(folder, name);
	}

	void write(String name, String... lines) throws Exception {
		file(name).getParentFile().mkdirs();
		Files.write(file(name).toPath(), Arrays.asList(lines), UTF_8);
	}

	String read(String name) throws Exception {
		return new String(Files.readAllBytes(file(name).toPath()), UTF_8);
	}

	/**
	 * Feeds the console lines and returns the output. "#after TEXT" waits until the output holds
	 * TEXT, then a little over a second, so that the next line gets a later time.
	 */
	String run(String... lines) throws Exception {
		String classes = new File("target/classes").getAbsolutePath();
		List<String> path = new ArrayList<String>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (!new File(entry).getAbsolutePath().equals(classes)) {
				path.add(entry);
			}
		}
		Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				String.join(File.pathSeparator, path), "standin.StandInServer", classes)
				.directory(folder).redirectErrorStream(true).redirectOutput(file("console.log")).start();
		try (Writer console = new OutputStreamWriter(server.getOutputStream(), UTF_8)) {
			for (String line : lines) {
				if (line.startsWith("#after ")) {
					while (!read("console.log").contains(line.substring(7))) {
						Thread.sleep(50);
					}
					Thread.sleep(1100);
				} else {
					console.write(line + "\n");
					console.flush();
				}
			}
		}
		assertTrue(server.waitFor(60, SECONDS));
		return read("console.log");
	}

	/** Whether the stored time later is after the stored time earlier (dd/MM/yyyy HH:mm:ss). */
	static boolean isAfter(String later, String earlier) {
		DateTimeFormatter format = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");
		return format.parseDateTime(later).isAfter(format.parseDateTime(earlier));
	}

	/** Each row of the query as "column|column|...". */
	static List<String> rows(Connection connection, String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (ResultSet result = connection.createStatement().executeQuery(sql)) {
			while (result.next()) {
				StringBuilder row = new StringBuilder(result.getString(1));
				for (int i = 2; i <= result.getMetaData().getColumnCount(); i++) {
					row.append('|').append(result.getString(i));
				}
				rows.add(row.toString());
			}
		}
		connection.close();
		return rows;
	}
}
