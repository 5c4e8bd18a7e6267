/*
 * Plugin entry point. On enable it registers the join/quit listener, the firstconnect executor and
 * tab completer, and initialises DBHandler. It then makes sure the data folder and the SQLite file
 * FirstConnect.db exist with the players table. If the file was missing before startup, it
 * backfills records from the server's offline players, using Mojang profile lookups for their
 * UUIDs. prepareDB also upgrades older tables that lack the uuid or namechanges column, and adding
 * uuid triggers matchUUIDs to fill it for every stored name.
 */
package net.lorratro;

import com.mojang.api.profiles.HttpProfileRepository;
import com.mojang.api.profiles.Profile;
import com.mojang.api.profiles.ProfileCriteria;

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

public class FCMain extends JavaPlugin {

  /**
   * The listener is built at field initialisation with this plugin instance but only starts
   * receiving events once onEnable registers it.
   */
  private final LoginListener listen = new LoginListener(this);
  
  @Override
  public void onEnable() {
    // Set only when the database file is absent before prepareDB runs.
    boolean firstRun = false;
    getServer().getPluginManager().registerEvents(listen, this);
    this.getCommand("firstconnect").setExecutor(new CmdExec(this));
    this.getCommand("firstconnect").setTabCompleter(new FirstTabComplete(this));
    DBHandler.initiate(this);
    
    PluginDescriptionFile pdfFile = this.getDescription();
    this.getLogger().info("enabled. (version "+pdfFile.getVersion()+")");
    
    
    try {
      if (!this.getDataFolder().exists() && !this.getDataFolder().mkdir()) {
        getLogger().info("Error making plugin directory!");
        getPluginLoader().disablePlugin(this);
      }
      File file = new File(this.getDataFolder(), "FirstConnect.db");
      // This must be checked before prepareDB, because opening an SQLite connection creates the
      // file and would hide the first run.
      if(!file.isFile()){
        this.getLogger().info("Database not found, generating empty file.");
        firstRun = true;
      }
      prepareDB();
    } catch (Exception e) {
      this.getLogger().info("Something went wrong trying to find the database.");
      getPluginLoader().disablePlugin(this);
      return;
    }
    // The backfill runs only on a first run, so existing records are not imported again on every
    // startup.
    if(firstRun){
      try {
        findExistingPlayers();
      } catch (Exception e) {
        this.getLogger().info("Something went wrong trying to import old players.");
      }
    }
    
  }
  
  @Override
  public void onDisable() {
    HandlerList.unregisterAll(this);
    this.getCommand("firstconnect").setExecutor(null);
    PluginDescriptionFile pdfFile = this.getDescription();
    this.getLogger().info("disabled. (version "+pdfFile.getVersion()+")");
  }
  
  private void prepareDB() throws Exception{
    Connection conn;
    Statement stat;
    // Loading the SQLite JDBC driver class lets DriverManager resolve the jdbc:sqlite URL below.
    Class.forName("org.sqlite.JDBC");
    conn = DriverManager
        .getConnection("jdbc:sqlite:"+this.getDataFolder().getAbsolutePath()+"/FirstConnect.db");
    stat = conn.createStatement();
    // A newly created table already has uuid and namechanges, so the two migration steps below act
    // only on older database files.
    stat.executeUpdate("create table if not exists players (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, uuid TEXT, namechanges NUMERIC, firstConnect TEXT, lastSeen TEXT);");
    //check if uuid column exists, add it.
    try{
      // Selecting a missing column throws, so the catch block works as a column-existence test.
      stat.executeQuery("select uuid from players");
    }catch(Exception e){
      // if it doesn't add it and match up uuids to names of player in database.
      this.getLogger().info("UUID Column does not exist, adding.");
      stat.executeUpdate("ALTER TABLE players ADD uuid TEXT");
      this.getLogger().info("Attempting to match players to their ID, this may take a while.");
      // Runs only right after the uuid column was added, to fill it for names already stored.
      matchUUIDs();
    }
    //check if namechanges column exists, add it.
    try{
      stat.executeQuery("select namechanges from players");
    }catch(Exception e){
      // if it doesn't, add it.
      this.getLogger().info("Namechange column does not exist, adding.");
      // Existing rows get the default 0, which CmdExec treats as no name changes.
      stat.executeUpdate("ALTER TABLE players ADD namechanges INTEGER DEFAULT 0");
    }
    stat.close();
    conn.close();
  }

  private void findExistingPlayers() throws Exception{
    // Collects imported names as "a, b, c" for a single log line at the end.
    String iPlayers="";
    for(OfflinePlayer p : this.getServer().getOfflinePlayers()){
      DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");
      // getFirstPlayed and getLastPlayed return epoch milliseconds, which DateTime takes directly.
      DateTime firstPlayed = new DateTime(p.getFirstPlayed());
      DateTime lastSeen = new DateTime(p.getLastPlayed());
      String firstPlayedOut = formatter.print(firstPlayed);
      String lastSeenOut = formatter.print(lastSeen);
      
      HttpProfileRepository repository = new HttpProfileRepository();
      ProfileCriteria criteria = new ProfileCriteria(p.getName(), "minecraft");
      Profile[] profiles = repository.findProfilesByCriteria(criteria);
      if (profiles.length == 0) continue;
      String UUID=profiles[0].getId();
      
      try {          
        // Arguments go in the order name, uuid, last seen, first played.
        DBHandler.importPlayer(p.getName(),UUID,lastSeenOut,firstPlayedOut);
        if(iPlayers.isEmpty()){
          iPlayers = p.getName();
        }else{
          iPlayers += ", "+p.getName();
        }
      }catch(Exception e){
        this.getLogger().info("There was a problem importing existing players");
        getPluginLoader().disablePlugin(this);
      }
    }
    this.getLogger().info("Imported: "+iPlayers); 
  }
  
  private void matchUUIDs(){
    // Counts each name as it is visited, before its update, so the logged total includes names
    // whose update failed.
    int i=0;
    try {
      //look up the UUID of every player name stored in the database
      for(String p : DBHandler.getPlayersName()){
        i++;
        HttpProfileRepository repository = new HttpProfileRepository();
        ProfileCriteria criteria = new ProfileCriteria(p, "minecraft");
        Profile[] profiles = repository.findProfilesByCriteria(criteria);
        if (profiles.length == 0) continue;
        String uuid=profiles[0].getId();
        try{
          DBHandler.updateUUID(p, uuid);
        }catch(Exception e){
          this.getLogger().info("Problem importing UUID");
          getPluginLoader().disablePlugin(this);
        }
      }
      this.getLogger().info(i+" uuids updated.");
    } catch (Exception e) {
      this.getLogger().info("Problem getting players");
      getPluginLoader().disablePlugin(this);
    }
  }
}
