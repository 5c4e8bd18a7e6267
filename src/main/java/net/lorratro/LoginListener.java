/*
 * Records when players join and leave, keyed by their Mojang UUID. On each event it resolves the
 * UUID from the player's name through the Mojang profile repository and strips the hyphens. On
 * join, a known UUID gets its last-seen time updated and its stored name checked against the
 * current one, while an unknown UUID gets a first-connect record. On quit, only known UUIDs have
 * last seen updated. An unresolved UUID is logged and skipped, and any database error disables the
 * plugin.
 */
package net.lorratro;

import net.lorratro.firstconnect.DBHandler;
import net.lorratro.firstconnect.FCMain;
import net.lorratro.firstconnect.AccountsClient.profiles.HttpProfileRepository;
import net.lorratro.firstconnect.AccountsClient.profiles.Profile;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.joda.time.DateTime;

public class LoginListener implements Listener{
  
  /**
   * Used only for logging and for disabling the plugin on database errors.
   */
  private FCMain plugin;

  public LoginListener(FCMain instance) {
    this.plugin = instance;
  }

  
  @EventHandler
  public void onPlayerJoin(PlayerJoinEvent event) {
    String playerName = event.getPlayer().getName();
    String uuid;
    // search for profile with playerName
    Profile[] profiles = new HttpProfileRepository("minecraft").findProfilesByNames(playerName);
    // get profile id and strip hyphens, (Common Format)
    uuid = profiles.length > 0 ? profiles[0].getId() : "";
    // Removes every hyphen, so "ab-cd-ef" becomes "abcdef".
    uuid = uuid.replace("-", "");
    
    
    DateTime now = new DateTime();
    try {
      if(uuid.isEmpty()){
        this.plugin.getLogger().info("Error getting UUID");
        return;
      }else if(DBHandler.hasConnected(uuid)){
        DBHandler.updateLastSeen(playerName,uuid,now);
        String[] q = DBHandler.UUIDlookup(uuid);
        // Index 2 of the stored row holds the name, and the comparison ignores case, so only a
        // change beyond letter case triggers a rename.
        if(!q[2].equalsIgnoreCase(playerName)){
          this.plugin.getLogger().info(playerName +" has connected before with a different name, updating.");
          DBHandler.updateName(playerName,uuid);
        }
      }else{
        // An unknown UUID is stored as a first connection, stamped with the same time used for
        // last seen.
        DBHandler.firstConnect(playerName, uuid, now);
      }
    }catch(Exception e){
      this.plugin.getLogger().info("Failed to check database!");
      this.plugin.getPluginLoader().disablePlugin(this.plugin);
    }
  }
  
  @EventHandler
  public void onPlayerDisconnect(PlayerQuitEvent event) {
    DateTime now = new DateTime();
    String uuid;
    
    String playerName = event.getPlayer().getName();
    // search for profile with playerName
    Profile[] profiles = new HttpProfileRepository("minecraft").findProfilesByNames(playerName);
    // get profile id and strip hyphens, (Common Format)
    uuid = profiles.length > 0 ? profiles[0].getId() : "";
    uuid = uuid.replace("-", "");
    // A quit whose UUID cannot be resolved leaves the stored record unchanged.
    if(uuid.isEmpty()){
      this.plugin.getLogger().info("Error getting UUID");
      return;
    }
    try {
      // Only existing records are updated; a quitting player with no record is not inserted here.
      if(DBHandler.hasConnected(uuid)){
        DBHandler.updateLastSeen(playerName,uuid,now);
      }
    }catch(Exception e){
      this.plugin.getLogger().info("Failed to check database!");
      this.plugin.getPluginLoader().disablePlugin(this.plugin);
    }
  }
}
