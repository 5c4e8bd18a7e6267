/*
 * Each test builds a server folder through server(), whose config.yml points the plug-in at MySQL
 * and whose accounts.txt gives Steve and Steven one account id, feeds console lines and checks the
 * output and the table through rows(). Table names end in the current time in milliseconds, so a
 * rerun does not meet rows left from before.
 */
package net.lorratro.firstconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.DriverManager;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The jobs on MySQL: the MariaDB database firstconnect on localhost, user firstconnect with
 * password firstconnect (.ci/run creates them). Each test uses a table of its own.
 */
class MySqlJobsTest {
	/**
	 * Shared with the SQLite tests so both suites expect the same profile id.
	 */
	static final String STEVE_ID = SqliteJobsTest.STEVE_ID;

	static StandIn server(String table, String password) throws Exception {
		StandIn server = new StandIn();
		// freshdb: true asks the plug-in to import the server's known players on enable; the first
		// test checks it is saved as false afterwards.
		server.write("plugins/FirstConnect/config.yml", "mysql:", "  enabled: true", "  host: localhost",
				"  database: firstconnect", "  username: firstconnect", "  password: " + password,
				"  tablename: " + table, "  freshdb: true");
		// Two names with one id let a join as Steven be taken as a rename of Steve.
		server.write("accounts.txt", "Steve " + STEVE_ID, "Steven " + STEVE_ID);
		return server;
	}

	static List<String> rows(String sql) throws Exception {
		// Opens its own connection with the fixed credentials; StandIn.rows closes it after
		// reading.
		return StandIn.rows(DriverManager.getConnection("jdbc:mysql://localhost/firstconnect?useSSL=false", "firstconnect", "firstconnect"), sql);
	}

	@Test
	void freshDatabaseImportsOnce() throws Exception {
		String table = "import" + System.currentTimeMillis();
		StandIn server = server(table, "firstconnect");
		server.write("players.txt", "Steve " + UUID.randomUUID() + " 1000000000000 1700000000000",
				"Alex " + UUID.randomUUID() + " 1000000000000 1700000000000");
		// Only stop is fed, so the import runs during enable; Alex has no entry in accounts.txt,
		// so only Steve is imported.
		String out = server.run("stop");
		assertTrue(out.contains("Imported: Steve\n"), out);
		// The plotter's name, True here and False in the SQLite suite, follows the mysql enabled
		// setting.
		assertTrue(out.contains("Metrics: graph MySQL Enabled, plotter True = 1"), out);
		assertTrue(server.read("plugins/FirstConnect/config.yml").contains("freshdb: false"));
		// A second run must not import again, because freshdb was saved as false.
		assertFalse(server.run("stop").contains("Importing"));
		// The stored uuid is the account id, not the random one from players.txt, and namechanges
		// starts at 0.
		assertEquals(Arrays.asList("Steve|" + STEVE_ID + "|0"), rows("select name, uuid, namechanges from " + table));
	}

	@Test
	void joinQuitRenameLookupAndCompletion() throws Exception {
		String table = "jobs" + System.currentTimeMillis();
		StandIn server = server(table, "firstconnect");
		// Each #after waits for the message and then a little over a second, so lastSeen differs
		// from firstConnect at second resolution.
		String out = server.run("join Alex", "#after Alex joined", "quit Alex", "#after Alex left", "join Steve",
				"/firstconnect ste", "tab /firstconnect S", "join Steven", "stop");
		assertTrue(out.contains("------- Steve -------\nDays since first connect: 0"), out);
		assertTrue(out.contains("UUID is " + STEVE_ID), out);
		// The prefix S offers only Steve, because Steven has not joined yet at that point.
		assertTrue(out.contains("Completions: [Steve]"), out);
		List<String> rows = rows("select name, uuid, namechanges, firstConnect, lastSeen from " + table + " order by id");
		assertEquals(2, rows.size());
		String[] alex = rows.get(0).split("\\|");
		// Alex is not in accounts.txt, so his row holds the offline id derived from his name.
		assertEquals("Alex|" + SqliteJobsTest.offlineId("Alex") + "|0", alex[0] + "|" + alex[1] + "|" + alex[2]);
		assertTrue(StandIn.isAfter(alex[4], alex[3]), rows.toString());
		// The Steve row is renamed in place to Steven with one name change, so there are only two
		// rows.
		assertTrue(rows.get(1).startsWith("Steven|" + STEVE_ID + "|1|"), rows.toString());
	}

	@Test
	void wrongPasswordDisablesThePlugin() throws Exception {
		// The wrong password makes the connection fail during enable, so the plug-in is disabled
		// and the later lookup is refused.
		String out = server("refused", "wrong").run("/firstconnect Steve", "stop");
		assertTrue(out.contains("Problem contacting database, check config!\n[FirstConnect] Disabling FirstConnect v1.0"), out);
		assertTrue(out.contains("Cannot execute command 'firstconnect' in plugin FirstConnect - plugin is disabled."), out);
	}
}
