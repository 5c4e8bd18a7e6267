package net.lorratro.firstconnect;

import net.lorratro.firstconnect.AccountsClient.profiles.HttpProfileRepository;
import net.lorratro.firstconnect.AccountsClient.profiles.Profile;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.joda.time.DateTime;

public class LoginListener  implements Listener {

	private FCMain plugin;

	public LoginListener(FCMain instance) {

		plugin = instance;
	}

    /**
     * Uses the Mojang UUID when the lookup works, otherwise the Bukkit UUID. Creates or refreshes
     * this player's database entry.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event){

    	String playerName = event.getPlayer().getName();
    	String uuid = "";
    	try {
    		// Attempt to get UUID from Mojang
    		final HttpProfileRepository repository = new HttpProfileRepository("minecraft");
			final Profile[] profiles = repository.findProfilesByNames(playerName);
			// An empty profile array throws here. The catch then falls back to the Bukkit UUID.
			uuid = profiles[0].getId();
			// Dashes are stripped from both sources, so a 36-character UUID string is stored as 32
			// characters.
			uuid = uuid.replace("-", "");
    	} catch (Exception e){
    		// Failed to get UUID from Mojang, getting UUID from Bukkit
    		plugin.getLogger().info("Failed to get UUID from Mojang!");
			uuid = event.getPlayer().getUniqueId().toString();
			plugin.getLogger().info("UUID from Bukkit: "+uuid);
			uuid = uuid.replace("-", "");
    	}
    	DateTime now = new DateTime();
    	try {
    		// Returns before any database access when no UUID was obtained.
    		if (uuid.isEmpty()){
    			// Player had no UUID
    			plugin.getLogger().info("Error getting UUID");
    			return;
    		}
    		if (DBHandler.hasConnected(uuid)){
    			// Player has an entry in the database
    			DBHandler.updateLastSeen(playerName, uuid, now);
    			String[] lookup = DBHandler.UUIDlookup(uuid);
    			// The case-insensitive check means a change only in letter case does not rename
    			// the entry.
    			if(!lookup[2].equalsIgnoreCase(playerName)){
    				// Player has an entry with a different name than they currently use, update it.
    				plugin.getLogger().info(playerName+" has connected before with a different name, updating.");
    				DBHandler.updateName(playerName, uuid);
    			}
    		} else {
    			// Player is entirely new, first login.
    			DBHandler.firstConnect(playerName, uuid, now);
    		}
    	
    	} catch (Exception e) {
    		plugin.getLogger().info("Failed to check database!");
    		// Any database error disables the whole plugin, not just this player's update.
    		plugin.getPluginLoader().disablePlugin(plugin);
    	}
    }

	@EventHandler
	public void onPlayerDisconnect(PlayerQuitEvent event) {

		DateTime now = new DateTime();

        String playerName = event.getPlayer().getName();
        String uuid = "";
        try {
			// Attempt to get UUID from Mojang
			final HttpProfileRepository repository = new HttpProfileRepository("minecraft");
			final Profile[] profiles = repository.findProfilesByNames(playerName);
			uuid = profiles[0].getId();
			uuid = uuid.replace("-", "");
		} catch (Exception e){
			// Failed to get UUID from Mojang, getting UUID from Bukkit
			plugin.getLogger().info("Failed to get UUID from Mojang!");
			uuid = event.getPlayer().getUniqueId().toString();
			plugin.getLogger().info("UUID from Bukkit: "+uuid);
			uuid = uuid.replace("-", "");
		}
		if (uuid.isEmpty()){
			// Player has no UUID
			plugin.getLogger().info("Error getting UUID");
			return;
		}
		try {
			// On quit, only existing entries are updated; unknown players are never inserted here.
			if (DBHandler.hasConnected(uuid)) {
				DBHandler.updateLastSeen(playerName, uuid, now);
			}
		} catch (Exception e) {
			plugin.getLogger().info("Failed to check database!");
			plugin.getPluginLoader().disablePlugin(plugin);
		}
	}

}
