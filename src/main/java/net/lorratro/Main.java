package net.lorratro;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.bukkit.OfflinePlayer;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Main extends JavaPlugin {

	// set up the event listener
	private final LoginListener listen = new LoginListener(this);

	@Override
	public void onEnable() {
		boolean firstRun = false;
		// check to see if the DB exists, make a new one if not
		try {
			File file = new File(getDataFolder(), "FirstConnect.db");
			if (!this.getDataFolder().exists()) {
				this.getLogger().info("Database not found, generating empty file.");
				// The folder must exist before SQLite can create FirstConnect.db inside it.
				this.getDataFolder().mkdir();
				prepareDB();
				firstRun = true;
			}
			// This also runs right after the folder was created, so prepareDB can be called twice;
			// "if not exists" makes the second call a no-op.
			if (!file.isFile()) {
				this.getLogger().info("Database not found, generating empty file.");
				prepareDB();
				firstRun=true;
			}
		} catch (Exception e) {
			this.getLogger().info("Something went wrong trying to find the database.");
			this.getPluginLoader().disablePlugin(this);
		}
		DBHandler.initiate(this);
		// register the listener
		getServer().getPluginManager().registerEvents(listen, this);
		this.getCommand("firstconnect").setExecutor(new CmdExec(this));
		PluginDescriptionFile pdfFile = this.getDescription();
		this.getLogger().info("enabled. (version " + pdfFile.getVersion() + ")");
		// The import happens only when the database was just created, and after DBHandler.initiate
		// so that importPlayer has a prepared handler.
		if (firstRun) {
			// load all of the players known to the server into the database
			try {
				findExistingPlayers();
			} catch (Exception e) {
				this.getLogger().info("Something went wrong trying to import old players.");
			}
		}
	}

	@Override
	public void onDisable() {
		//shut down all components of this plugin
		HandlerList.unregisterAll(this);
		this.getCommand("firstconnect").setExecutor(null);
		PluginDescriptionFile pdfFile = this.getDescription();
		this.getLogger().info("disabled. (version " + pdfFile.getVersion() + ")");
	}

	/**
	 * Sets up an empty sqlite database
	 * @throws Exception
	 */
	private void prepareDB() throws Exception {
		Class.forName("org.sqlite.JDBC");
		Connection conn = DriverManager.getConnection("jdbc:sqlite:" + this.getDataFolder().getAbsolutePath() + "/FirstConnect.db");
		Statement stat = conn.createStatement();
		// The name column has no uniqueness constraint.
		stat.executeUpdate("create table if not exists players (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, firstConnect TEXT, lastSeen TEXT);");
		conn.close();
	}

	/**
	 * Adds all players known to the server (its offline players)
	 * to the database with their first played and last seen times.
	 * Runs only on the first startup of the plugin 
	 * when a database is not found
	 * @throws Exception 
	 */
	private void findExistingPlayers() throws Exception {
		for (OfflinePlayer p : this.getServer().getOfflinePlayers()) {
			// Day-first pattern with a 24-hour clock; both timestamps are stored as this text in
			// the TEXT columns.
			DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");
			DateTime firstPlayed = new DateTime(p.getFirstPlayed());
			DateTime lastSeen = new DateTime(p.getLastPlayed());

			String firstPlayedOut = formatter.print(firstPlayed);
			String lastSeenOut = formatter.print(lastSeen);

			try {
				// The arguments are passed as last seen first, then first played.
				DBHandler.importPlayer(p.getName(), lastSeenOut, firstPlayedOut);
				this.getLogger().info("Imported player " + p.getName());
			} catch (Exception e) {
				this.getLogger().info("There was a problem importing existing players");
				this.getPluginLoader().disablePlugin(this);
			}
		}
	}

}
