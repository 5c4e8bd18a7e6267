// Stand-in for the Bukkit API: the server as the plug-in sees it.
package org.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public interface Server {
	OfflinePlayer[] getOfflinePlayers();

	/** The online player of that name, ignoring case, or null. */
	Player getPlayer(String name);

	PluginManager getPluginManager();
}
