// Stand-in for the Bukkit API: the base of a plug-in, set up by the stand-in server (the host).
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLoader;

public abstract class JavaPlugin {
	private Server server;
	private PluginLoader loader;
	private PluginDescriptionFile description;
	private URLClassLoader classLoader;
	private final Map<String, PluginCommand> commands = new HashMap<String, PluginCommand>();
	private FileConfiguration config;
	private Logger logger;
	private boolean enabled;

	public final void init(Server server, PluginLoader loader, PluginDescriptionFile description, URLClassLoader classLoader) {
		this.server = server;
		this.loader = loader;
		this.description = description;
		this.classLoader = classLoader;
		final String prefix = "[" + description.getName() + "] ";
		logger = new Logger(description.getName(), null) {
			@Override
			public void log(LogRecord record) {
				// Prints the prefixed message to standard output and drops the level, where
				// Bukkit's plugin logger passes records with their level to the server log.
				System.out.println(prefix + record.getMessage());
			}
		};
		if (description.getCommands() != null) {
			for (Map.Entry<String, Map<String, Object>> command : description.getCommands().entrySet()) {
				Object usage = command.getValue() == null ? null : command.getValue().get("usage");
				commands.put(command.getKey(), new PluginCommand(command.getKey(), usage == null ? "/<command>" : usage.toString()));
			}
		}
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final void setEnabled(boolean enabled) {
		// Only sets the flag; Bukkit's setEnabled also calls onEnable or onDisable when the state
		// changes.
		this.enabled = enabled;
	}

	public final Server getServer() {
		return server;
	}

	public final PluginLoader getPluginLoader() {
		return loader;
	}

	public final PluginDescriptionFile getDescription() {
		return description;
	}

	public final Logger getLogger() {
		return logger;
	}

	public PluginCommand getCommand(String name) {
		return commands.get(name);
	}

	public final File getDataFolder() {
		return new File("plugins", description.getName());
	}

	public FileConfiguration getConfig() {
		if (config == null) {
			try {
				URL defaults = classLoader.findResource("config.yml");
				InputStream in = defaults == null ? null : defaults.openStream();
				config = FileConfiguration.load(new File(getDataFolder(), "config.yml"), in);
			} catch (IOException e) {
				throw new IllegalStateException("Cannot load config.yml", e);
			}
		}
		return config;
	}

	public void saveConfig() {
		try {
			getConfig().save(new File(getDataFolder(), "config.yml"));
		} catch (IOException e) {
			logger.severe("Could not save config.yml: " + e);
		}
	}
}
