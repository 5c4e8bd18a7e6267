/*
 * Each test starts a server with no MySQL settings, so the plug-in keeps its data in
 * plugins/FirstConnect/FirstConnect.db, which db() opens. The test feeds console lines (join and
 * quit events, commands, tab completions and #after waits) and checks the output and the rows. A
 * line that begins with a player name, as in "Steve /firstconnect Alex", sends the command as that
 * player.
 */
package net.lorratro.firstconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.joda.time.format.DateTimeFormat;
import org.junit.jupiter.api.Test;

/** The jobs on SQLite, through the stand-in server. */
class SqliteJobsTest {
	/**
	 * Hex without dashes, the form in which the profile service answers ids.
	 */
	static final String STEVE_ID = "0123456789abcdef0123456789abcdef";

	static Connection db(StandIn server) throws Exception {
		// The file sits in the server's temporary folder, so each StandIn has a database of its
		// own.
		return DriverManager.getConnection("jdbc:sqlite:" + server.file("plugins/FirstConnect/FirstConnect.db"));
	}

	static String offlineId(String name) {
		// Builds the id of a player without an account: the MD5 name-based UUID of
		// "OfflinePlayer:" plus the name, with the dashes removed to match the stored form.
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()).toString().replace("-", "");
	}

	@Test
	void enableWritesConfigAndDatabaseThenDisableStopsMetrics() throws Exception {
		StandIn server = new StandIn();
		// With no config file, enabling writes the default config and creates an empty players
		// table.
		String out = server.run("stop");
		assertTrue(out.contains("[FirstConnect] enabled. (version 1.0)"), out);
		assertTrue(out.contains("Metrics: graph MySQL Enabled, plotter False = 1"), out);
		String config = server.read("plugins/FirstConnect/config.yml");
		assertTrue(config.startsWith("# Do not mess with the 'freshdb' field"), config);
		assertTrue(config.contains("tablename: players") && config.contains("freshdb: true"), config);
		// An empty list shows that the table exists and holds no rows.
		assertEquals(Arrays.asList(), StandIn.rows(db(server), "select * from players"));
		// Metrics must be stopped before the disabled message.
		assertTrue(out.contains("Metrics: stopped.\n[FirstConnect] disabled. (version 1.0)"), out);
	}

	@Test
	void firstRunImportsKnownOfflinePlayersAndCountsPastFifty() throws Exception {
		StandIn server = new StandIn();
		server.write("players.txt", "Steve " + UUID.randomUUID() + " 1000000000000 1700000000000",
				"Alex " + UUID.randomUUID() + " 1000000000000 1700000000000");
		// The lower-case name still gets a profile because names are matched ignoring case, yet
		// the stored name stays Steve as in players.txt.
		server.write("accounts.txt", "steve " + STEVE_ID);
		String out = server.run("stop");
		assertTrue(out.contains("1 profiles returned from Mojang UUID API.\n[FirstConnect] Imported: Steve\n"), out);
		// Times are stored as dd/MM/yyyy HH:mm:ss in the default time zone, so the expected
		// strings print the milliseconds from players.txt with the same pattern.
		String first = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss").print(1000000000000L);
		String last = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss").print(1700000000000L);
		assertEquals(Arrays.asList("Steve|" + STEVE_ID + "|0|" + first + "|" + last),
				StandIn.rows(db(server), "select name, uuid, namechanges, firstConnect, lastSeen from players"));
		// The first run saved freshdb as false, so a rerun does not import.
		assertFalse(server.run("stop").contains("Importing"));

		StandIn big = new StandIn();
		List<String> players = new ArrayList<String>();
		List<String> accounts = new ArrayList<String>();
		// 51 imported players give one count line instead of a line per name.
		for (int i = 0; i < 51; i++) {
			players.add("Player" + i + " " + UUID.randomUUID() + " 1000000000000 1700000000000");
			// Each account id is the offline id, so every player gets a profile back.
			accounts.add("Player" + i + " " + offlineId("Player" + i));
		}
		big.write("players.txt", players.toArray(new String[0]));
		big.write("accounts.txt", accounts.toArray(new String[0]));
		out = big.run("stop");
		assertTrue(out.contains("Imported: 51 players (suppressed big output)"), out);
	}

	@Test
	void olderDatabaseGetsUuidAndNameChangeColumns() throws Exception {
		StandIn server = new StandIn();
		server.file("plugins/FirstConnect").mkdirs();
		Connection old = db(server);
		// Builds a players table without the uuid and namechanges columns, which the plug-in must
		// add on enable.
		old.createStatement().executeUpdate("create table players (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, firstConnect TEXT, lastSeen TEXT)");
		old.createStatement().executeUpdate("insert into players (name, firstConnect, lastSeen) values ('Steve', '01/02/2013 10:00:00', '03/04/2013 11:00:00')");
		old.close();
		server.write("accounts.txt", "Steve " + STEVE_ID);
		// The existing table must be upgraded, not imported into.
		String out = server.run("/firstconnect steve", "stop");
		assertTrue(out.contains("UUID Column does not exist, adding."), out);
		// The uuid column is filled from the profile service before the namechanges column is
		// added.
		assertTrue(out.contains("1 uuids updated.\n[FirstConnect] Namechange column does not exist, adding."), out);
		assertFalse(out.contains("Importing"), out);
		// The stored times come back unchanged, and the lower-case lookup finds Steve.
		assertTrue(out.contains("First connected: 01/02/2013 10:00:00\nLast seen: 03/04/2013 11:00:00\nUUID is " + STEVE_ID), out);
		assertEquals(Arrays.asList("Steve|" + STEVE_ID + "|0"), StandIn.rows(db(server), "select name, uuid, namechanges from players"));
	}

	@Test
	void joinAddsRowsAndFollowsRenamesByAccount() throws Exception {
		StandIn server = new StandIn();
		server.write("accounts.txt", "Steve " + STEVE_ID, "Steven " + STEVE_ID);
		// A second join as Steve adds no row; Steven is taken as a rename by account id; STEVEN
		// differs only in case and must not be logged as a rename.
		String out = server.run("join Alex", "join Steve", "join Steve", "join Steven", "join STEVEN", "/firstconnect steven", "stop");
		// The log shows the dashed UUID of an offline player, while the row stores it without
		// dashes.
		assertTrue(out.contains("UUID from Bukkit: " + UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes())), out);
		assertTrue(out.contains("Steven has connected before with a different name, updating."), out);
		assertFalse(out.contains("STEVEN has connected before"), out);
		assertTrue(out.contains("Has changed name 1 time(s)"), out);
		// Only two rows: Alex with his offline id and the renamed Steve row, in _id order.
		assertEquals(Arrays.asList("Alex|" + offlineId("Alex") + "|0", "Steven|" + STEVE_ID + "|1"),
				StandIn.rows(db(server), "select name, uuid, namechanges from players order by _id"));
	}

	@Test
	void quitSetsLastSeen() throws Exception {
		StandIn server = new StandIn();
		// The waits put lastSeen at least a second after firstConnect.
		server.run("join Alex", "#after Alex joined", "quit Alex", "#after Alex left", "stop");
		List<String> row = StandIn.rows(db(server), "select firstConnect, lastSeen from players");
		String[] times = row.get(0).split("\\|");
		assertTrue(StandIn.isAfter(times[1], times[0]), row.toString());
	}

	@Test
	void lookupReportsAndRefuses() throws Exception {
		StandIn server = new StandIn();
		server.write("accounts.txt", "Steve " + STEVE_ID);
		// Alex quits before the lookups while Steve stays online; the line that starts with Steve
		// sends the command as Steve, who lacks the permission.
		String out = server.run("join Steve", "join Alex", "quit Alex", "/firstconnect steve", "/firstconnect Alex",
				"/firstconnect Nobody", "/firstconnect", "Steve /firstconnect Alex", "stop");
		assertTrue(out.contains("------- Steve -------\nDays since first connect: 0\nFirst connected: "), out);
		// An online player's Last seen reads NOW, and a closing header line follows the UUID line.
		assertTrue(out.contains("Last seen: NOW\nUUID is " + STEVE_ID + "\n------- Steve -------"), out);
		assertTrue(out.contains("------- Alex -------"), out);
		// Alex has quit, so his lookup must not show NOW.
		assertFalse(out.contains("Last seen: NOW\nUUID is " + offlineId("Alex")), out);
		assertTrue(out.contains("Player not found!"), out);
		// With no argument the message is followed by the usage line, as for a command that
		// returns false.
		assertTrue(out.contains("Please enter the name of a player to lookup!\n/firstconnect <player>"), out);
		assertTrue(out.contains("[Steve] No permission to lookup players!\n[Steve] /firstconnect <player>"), out);
	}

	@Test
	void completionOffersStoredNamesUpTo250() throws Exception {
		StandIn server = new StandIn();
		// Alex, Alfred and Steve join, so the prefix al matches two of them, ignoring case.
		server.run("join Alex", "join Alfred", "join Steve", "stop");
		Connection db = db(server);
		// 251 names from Zed0 to Zed250 push the prefix Zed past the limit of 250.
		for (int i = 0; i < 251; i++) {
			db.createStatement().executeUpdate("insert into players (name, uuid) values ('Zed" + i + "', '" + i + "')");
		}
		db.close();
		String out = server.run("tab /firstconnect al", "tab /firstconnect Zed", "tab /firstconnect Zed25", "stop");
		assertTrue(out.contains("Completions: [Alex, Alfred]"), out);
		// Too many matches give a message and null completions.
		assertTrue(out.contains("Too many results were found, please use a more specific argument!\nCompletions: null"), out);
		// Zed25 matches only Zed25 and Zed250 among Zed0 to Zed250.
		assertTrue(out.contains("Completions: [Zed25, Zed250]"), out);
	}
}
