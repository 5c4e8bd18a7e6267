package net.lorratro.firstconnect;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import net.lorratro.firstconnect.AccountsClient.profiles.HttpProfileRepository;
import net.lorratro.firstconnect.AccountsClient.profiles.Profile;
import net.lorratro.firstconnect.mcstats.Metrics;

import org.bukkit.OfflinePlayer;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class FCMain extends JavaPlugin {

	/**
	 * Created along with the plugin instance, before onEnable registers it.
	 */
	private final LoginListener listen = new LoginListener(this);
	
	boolean MySQL = false;
    protected String host, user, pass, db;
    /**
     * The SQLite branch of prepareDB always creates "players", and DBHandler queries this field,
     * so with SQLite it must keep this default.
     */
    protected String table = "players";
    
    /**
     * Set only from mysql.freshdb. A fresh SQLite file is signalled by firstRun instead.
     */
    protected boolean freshDB = false;
	
	//setup metrics var
	protected Metrics metrics;

	@Override
	public void onEnable() {
		PluginDescriptionFile pdfFile;
		boolean firstRun = false;		
		
		//register listener class to main event manager
		getServer().getPluginManager().registerEvents(listen, this);
		
		//register command
		this.getCommand("firstconnect").setExecutor(new CmdExec(this));
		this.getCommand("firstconnect").setTabCompleter(new FirstTabComplete(this));
		
		//get description
		pdfFile = getDescription();
		//state loading complete with version
		getLogger().info("enabled. (version " + pdfFile.getVersion() + ")");
		
		//Loads config file, sets up settings.		
		loadConfig();
		// Must follow loadConfig, since initiate copies the MySQL settings read there.
		DBHandler.initiate(this);
		
		//If we're using MySQL database.
		if(MySQL) {
			//check database server avalible, disable plugin on failure
			getLogger().info("Attempting to connect to MySQL server.");
			try  {
				new DBHandler().Connect().close();
				getLogger().info("Success!");
			}
			catch(Exception e) {
				getLogger().info("Problem contacting database, check config!");
				getPluginLoader().disablePlugin(this);
				return;
			}
		}
		
		//make sure the data folder and database are in place
		try {
			// The data folder holds the SQLite file and the config.
			if (!getDataFolder().exists()) {
				if (!getDataFolder().mkdir()) {
					getLogger().info("Error making plugin directory!");
					getPluginLoader().disablePlugin(this);
				}
			}
			if (!MySQL) {
				File file = new File(getDataFolder(), "FirstConnect.db");
				// Checked before prepareDB, because opening the SQLite connection creates the file
				// and would hide a first run.
				if (!file.isFile()) {
					getLogger().info("Database not found, generating empty file.");
					firstRun = true;
				}
			}
			//prepare SQLite/MySQL table here
			prepareDB();
		}
		catch(Exception e) {
			getLogger().info("Something went wrong trying to find the database.");
			getPluginLoader().disablePlugin(this);
			return;
		}
		if(firstRun || freshDB) {
			//read in currently joined players and save there information
			try {
				getLogger().info("Importing players from world. This may take a while.");
				findExistingPlayers();
			}
			catch (Exception e) {
				getLogger().info("Something went wrong trying to import old players.");
			}
		}	
		//create metrics graph
		try {
			metrics = new Metrics(this);

			// A single plotter with value 1, under "True" or "False", reports whether MySQL is
			// used.
			Metrics.Graph mysqlGraph = metrics.createGraph("MySQL Enabled");
			//add first plotter
			if(MySQL) {
				mysqlGraph.addPlotter(new Metrics.Plotter("True") {

					@Override
					public int getValue() {
						return 1;
		    		}
		    	});
			}
			//add second plotter
			else {
				mysqlGraph.addPlotter(new Metrics.Plotter("False") {

					@Override
					public int getValue() {
						return 1;
		    		}
		    	});
			}
			//start collecting data
			metrics.start();
		} catch (IOException e) {
			// failed to submit the stats :-(
			getLogger().info("Something went wrong sending metric data. You can probably ignore this.");
		}
	}
	
	@Override
	public void onDisable() {
		PluginDescriptionFile pdfFile;
		
		//unregister listener class from main event manager
		HandlerList.unregisterAll(this);
		
		//unregister command
		this.getCommand("firstconnect").setExecutor(null);
		
		//end metric service
		try {
			if (metrics != null) {
				metrics.disable();
			}
		}catch(IOException e) {
			//Failed to disable reporting.
		}
		
		//get description
		pdfFile = getDescription();
		//state unloading complete with version
		getLogger().info("disabled. (version " + pdfFile.getVersion() + ")");		
	}
	
	/*
	 * Finds any config file, copies defaults and loads config settings to memory.
	 */
	private void loadConfig() {
		//To write default values
		getConfig().options().copyDefaults(true);
		//Add header
		getConfig().options().header("Do not mess with the 'freshdb' field unless you know what it does.");
		getConfig().options().copyHeader();
		//Save file after defaults applied.
		saveConfig();
		
		//To grab values
		MySQL = getConfig().getBoolean("mysql.enabled");

		
    	//If MySQL setting was found, grab config settings
        if(MySQL) {
            host = getConfig().getString("mysql.host");
            db = getConfig().getString("mysql.database");
            user = getConfig().getString("mysql.username");
            pass = getConfig().getString("mysql.password");
            // The table name is read only with MySQL; SQLite keeps "players".
            table = getConfig().getString("mysql.tablename");
            freshDB = getConfig().getBoolean("mysql.freshdb");
        }
	}
	
	/**
	 * Creates the table if needed and, for SQLite, adds columns missing from older files.
	 */
	private void prepareDB() throws Exception {
		//connection 
		Connection conn;
		//If we're using SQLite.
		if (!MySQL) {
			Class.forName("org.sqlite.JDBC");
			conn = DriverManager.getConnection("jdbc:sqlite:" + getDataFolder().getAbsolutePath() + "/FirstConnect.db");
		}
		else {
			conn = new DBHandler().Connect();
		}
		
		//create a statement on the connection
		Statement stat = conn.createStatement();
		//if we're using sqlite
		if(!MySQL) {
			//create table if not exists for player records
			stat.executeUpdate("create table if not exists players (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, uuid TEXT, namechanges NUMERIC, firstConnect TEXT, lastSeen TEXT);");	  
		}
		else {
			//Otherwise if we're using MySQL.
			stat.executeUpdate("CREATE TABLE IF NOT EXISTS `" + this.table + "` (" +
		            "  `id` int(8) NOT NULL AUTO_INCREMENT," +
		            "  `name` varchar(32) NOT NULL," +
		            "  `uuid` varchar(64) NOT NULL," +
		            "  `namechanges` int(8) NOT NULL," +
		            "  `firstConnect` varchar(32) NOT NULL," +
		            "  `lastSeen` varchar(32) NOT NULL," +
		            "  PRIMARY KEY (`id`)" +
		            ") ENGINE=InnoDB DEFAULT CHARSET=latin1 AUTO_INCREMENT=1 ;");
		}
		
		// Older SQLite tables may lack columns. A failing select is taken to mean the column is
		// missing, and it is added.
		if(!MySQL) {
			try {
				//test if a uuid column exists :
				stat.executeQuery("select uuid from players");

			} catch(Exception e) {
				//we have to create one
				getLogger().info("UUID Column does not exist, adding.");
				// add the missing column
		    	stat.executeUpdate("ALTER TABLE players ADD uuid TEXT");
		    	//then match all old entries uuids manually		
		    		//print out some commentary
				getLogger().info("Attempting to match players to their ID, this may take a while.");
				// Runs after the column exists, since updateUUID writes to it.
				matchUUIDs();
			}

			// Existing rows get a default of 0, so they show no renames.
			try {
				//test if a namechanges column exists :
				stat.executeQuery("select namechanges from players");

			} catch(Exception e) {
				//we have to create one
				getLogger().info("Namechange column does not exist, adding.");
				// add the missing column
		    	
		    	stat.executeUpdate("ALTER TABLE players ADD namechanges INTEGER DEFAULT 0");
		    		
			}
		}
    	stat.close();
    	conn.close();
    }
	
	private void findExistingPlayers() throws Exception {
		String iPlayers = "";
		String[] names = new String[this.getServer().getOfflinePlayers().length];
		int i = 0;
		int j = 0;
		for (OfflinePlayer offlinePlayer : getServer().getOfflinePlayers()) {
			names[j] = offlinePlayer.getName();
			j++;
		}
		//Look up Mojang profiles for the names gathered above.
		HttpProfileRepository profileRepository = new HttpProfileRepository("minecraft");
		// The API may return fewer profiles than names, and only names with a returned profile are
		// imported below.
		Profile[] profiles = profileRepository.findProfilesByNames(names);
		
		getLogger().info(profiles.length + " profiles returned from Mojang UUID API.");

		//The first and last play dates of each player are stored in the database.
		for (OfflinePlayer p : getServer().getOfflinePlayers()) {

		    //Formatter to get date and time into string format.
		    DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");
		    //Turn the returned timestamps into date/time objects.
		    DateTime firstPlayed = new DateTime(p.getFirstPlayed());
		    DateTime lastSeen = new DateTime(p.getLastPlayed());
		    //Finally we print the date/time as a string.
		    String firstPlayedOut = formatter.print(firstPlayed);
		    String lastSeenOut = formatter.print(lastSeen);

			// Each offline player is compared against every profile, ignoring case.
			for (Profile profile : profiles) {
				if(profile.getName().equalsIgnoreCase(p.getName())) {
					String uuid = profile.getId();
					try {
						// importPlayer takes lastSeen before firstConnect.
						DBHandler.importPlayer(p.getName(), uuid, lastSeenOut, firstPlayedOut);
						if(iPlayers.isEmpty()) {
							iPlayers = p.getName();
							i++;
						}
						else {
							iPlayers = iPlayers + ", " + p.getName();
							i++;
						}
					}
					catch(Exception e) {
						getLogger().info("There was a problem importing existing players");
						getPluginLoader().disablePlugin(this);
					}
				}
			}
		}
		// Above 50 players only the count is logged, not the name list.
		if (i > 50) {
			getLogger().info("Imported: " + i + " players (suppressed big output)");
		}
		else {
			getLogger().info("Imported: " + iPlayers);
		}
		//If Mysql and we've run, finished up pieces for config
		if(MySQL) {
			// Turned off after an import because importPlayer inserts without checking for
			// existing rows, so a second import would add the players again.
			getConfig().set("mysql.freshdb", false);
			//Save the config file.
			saveConfig();
			freshDB = false;
		}
	}
	
	/**
	 * Fills uuids for existing rows by name through the Mojang profile API. i counts profiles
	 * processed, including any whose name matched no row.
	 */
	private void matchUUIDs() {
		int i = 0;
		try {
			String[] players = DBHandler.getPlayersName();
			HttpProfileRepository profileRepository = new HttpProfileRepository("minecraft");
			Profile[] profiles = profileRepository.findProfilesByNames(players);

			getLogger().info(profiles.length + " profiles returned from Mojang UUID API.");
			for (Profile p : profiles) {
				try {
					DBHandler.updateUUID(p.getName(), p.getId());
				}catch(Exception e) {
					getLogger().info("Problem importing UUID");
					getPluginLoader().disablePlugin(this);
				}
				i++;
			}
			getLogger().info(i + " uuids updated.");
		}catch(Exception e) {
			getLogger().info("Problem getting players");
			getPluginLoader().disablePlugin(this);
		}
	}
}
