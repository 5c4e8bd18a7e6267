// Stand-in for the Bukkit API: enables and disables plug-ins.
package org.bukkit.plugin;

import org.bukkit.plugin.java.JavaPlugin;

public interface PluginLoader {
	void disablePlugin(JavaPlugin plugin);
}
