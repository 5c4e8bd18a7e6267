// Stand-in server (the host): loads one plug-in jar or classes folder by its plugin.yml, enables
// it, and reads console lines until "stop" or the end of input:
//   join NAME | quit NAME | /COMMAND ARGS | NAME /COMMAND ARGS | tab /COMMAND ARGS | stop
// The players it has seen are kept in players.txt of the server folder (the working directory).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLoader;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, PluginLoader {
	/** The system property that points the plug-in's profile client at a profile service. */
	public static final String PROFILES_PROPERTY = "accountsclient.url";

	private final File players = new File("players.txt");
	private final Map<String, SeenPlayer> seen = new LinkedHashMap<String, SeenPlayer>();
	private final Map<String, SeenPlayer> online = new LinkedHashMap<String, SeenPlayer>();
	private JavaPlugin plugin;

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("Usage: java -jar server.jar <plug-in jar or classes folder>");
			System.exit(2);
		}
		if (System.getProperty(PROFILES_PROPERTY) == null) {
			System.setProperty(PROFILES_PROPERTY, ProfileService.start(new File("accounts.txt")));
		}
		StandInServer server = new StandInServer();
		server.load(new File(args[0]));
		server.console(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
		System.exit(0);
	}

	private void load(File pluginFile) throws Exception {
		if (players.isFile()) {
			for (String line : Files.readAllLines(players.toPath(), StandardCharsets.UTF_8)) {
				String[] parts = line.split(" ");
				if (parts.length == 4) {
					seen.put(parts[0], new SeenPlayer(parts[0], UUID.fromString(parts[1]), Long.parseLong(parts[2]), Long.parseLong(parts[3])));
				}
			}
		}
		new File("plugins").mkdirs();
		URLClassLoader classLoader = new URLClassLoader(new URL[] {pluginFile.toURI().toURL()}, getClass().getClassLoader());
		URL yaml = classLoader.findResource("plugin.yml");
		if (yaml == null) {
			throw new IllegalArgumentException("No plugin.yml in " + pluginFile);
		}
		PluginDescriptionFile description;
		try (InputStream in = yaml.openStream()) {
			Map<String, Object> values = new Yaml().load(in);
			description = new PluginDescriptionFile(values);
		}
		plugin = (JavaPlugin) Class.forName(description.getMain(), true, classLoader).newInstance();
		plugin.init(this, this, description, classLoader);
		// Enabling follows straight on init with no call to onLoad, unlike Bukkit, which calls
		// onLoad when it loads a plug-in and enables it later.
		System.out.println("[" + description.getName() + "] Enabling " + description.getName() + " v" + description.getVersion());
		plugin.setEnabled(true);
		try {
			plugin.onEnable();
		} catch (Throwable e) {
			System.out.println("Error occurred while enabling " + description.getName() + ": " + e);
			disablePlugin(plugin);
		}
	}

	private void console(BufferedReader in) throws Exception {
		String line;
		while ((line = in.readLine()) != null && !(line = line.trim()).equals("stop")) {
			int space = line.indexOf(' ');
			if (line.startsWith("join ")) {
				join(line.substring(5).trim());
			} else if (line.startsWith("quit ")) {
				quit(line.substring(5).trim());
			} else if (line.startsWith("/")) {
				command(new Console(), line.substring(1), false);
			} else if (line.startsWith("tab /")) {
				command(new Console(), line.substring(5), true);
			} else if (space > 0 && line.startsWith("/", space + 1) && online.containsKey(line.substring(0, space))) {
				command(online.get(line.substring(0, space)), line.substring(space + 2), false);
			} else if (!line.isEmpty()) {
				System.out.println("Unknown console line: " + line);
			}
		}
		disablePlugin(plugin);
	}

	private void join(String name) throws Exception {
		long now = System.currentTimeMillis();
		SeenPlayer player = seen.get(name);
		if (player == null) {
			player = new SeenPlayer(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), now, now);
			seen.put(name, player);
		}
		player.last = now;
		online.put(name, player);
		savePlayers();
		System.out.println(name + " joined the game");
		fire(new PlayerJoinEvent(player));
	}

	private void quit(String name) throws Exception {
		SeenPlayer player = online.remove(name);
		if (player == null) {
			System.out.println(name + " is not online");
			return;
		}
		player.last = System.currentTimeMillis();
		savePlayers();
		System.out.println(name + " left the game");
		fire(new PlayerQuitEvent(player));
	}

	private void savePlayers() throws Exception {
		List<String> lines = new ArrayList<String>();
		for (SeenPlayer player : seen.values()) {
			lines.add(player.name + " " + player.id + " " + player.first + " " + player.last);
		}
		Files.write(players.toPath(), lines, StandardCharsets.UTF_8);
	}

	/** Calls every registered handler method that takes this event. */
	private void fire(Object event) {
		// Handlers run in listener and reflection order, and only public ones, unlike Bukkit,
		// which sorts them by EventPriority and also finds non-public handler methods.
		for (Listener listener : HandlerList.getListeners()) {
			for (Method method : listener.getClass().getMethods()) {
				if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes().length == 1
						&& method.getParameterTypes()[0].isInstance(event)) {
					try {
						method.invoke(listener, event);
					} catch (InvocationTargetException e) {
						System.out.println("Could not pass event " + event.getClass().getSimpleName() + ": " + e.getCause());
					} catch (IllegalAccessException e) {
						System.out.println("Could not pass event " + event.getClass().getSimpleName() + ": " + e);
					}
				}
			}
		}
	}

	private void command(CommandSender sender, String line, boolean complete) {
		String[] words = line.split(" ", -1);
		String label = words[0];
		String[] args = Arrays.copyOfRange(words, 1, words.length);
		PluginCommand command = plugin.getCommand(label.toLowerCase());
		if (command == null) {
			sender.sendMessage("Unknown command. Type \"/help\" for help.");
			return;
		}
		if (!plugin.isEnabled()) {
			sender.sendMessage("Cannot execute command '" + label + "' in plugin " + plugin.getDescription().getName() + " - plugin is disabled.");
			return;
		}
		// The executor runs without a check of the command's permission, unlike Bukkit, whose
		// PluginCommand tests it first.
		try {
			if (complete) {
				// Only a completer set on the command is asked, unlike Bukkit, which falls back to
				// the executor (by default the plug-in) and, on null, to player names.
				List<String> completions = command.getTabCompleter() == null ? null
						: command.getTabCompleter().onTabComplete(sender, command, label, args);
				System.out.println("Completions: " + completions);
			} else if (command.getExecutor() == null || !command.getExecutor().onCommand(sender, command, label, args)) {
				for (String usage : command.getUsage().replace("<command>", label).split("\n")) {
					sender.sendMessage(usage);
				}
			}
		} catch (Throwable e) {
			System.out.println("Unhandled exception executing '" + line + "' in plugin " + plugin.getDescription().getName() + ": " + e);
		}
	}

	@Override
	public OfflinePlayer[] getOfflinePlayers() {
		return seen.values().toArray(new OfflinePlayer[0]);
	}

	@Override
	public Player getPlayer(String name) {
		// Only a whole name matches, ignoring case, unlike Bukkit's server, which also takes an
		// online player whose name starts with the text.
		for (SeenPlayer player : online.values()) {
			if (player.name.equalsIgnoreCase(name)) {
				return player;
			}
		}
		return null;
	}

	@Override
	public PluginManager getPluginManager() {
		return this;
	}

	@Override
	public void registerEvents(Listener listener, JavaPlugin owner) {
		HandlerList.register(listener, owner);
	}

	@Override
	public void disablePlugin(JavaPlugin target) {
		if (!target.isEnabled()) {
			return;
		}
		target.setEnabled(false);
		String name = target.getDescription().getName();
		System.out.println("[" + name + "] Disabling " + name + " v" + target.getDescription().getVersion());
		try {
			target.onDisable();
		} catch (Throwable e) {
			System.out.println("Error occurred while disabling " + name + ": " + e);
		}
		HandlerList.unregisterAll(target);
	}

	/** Strips colour codes from what is printed. */
	static String plain(String message) {
		return message.replaceAll("\u00a7.", "");
	}

	/** The console: holds every permission. */
	private static class Console implements CommandSender {
		@Override
		public void sendMessage(String message) {
			System.out.println(plain(message));
		}

		@Override
		public boolean hasPermission(String permission) {
			return true;
		}
	}

	/** A player the server has seen; while online, a command sender without permissions. */
	private static class SeenPlayer implements Player {
		private final String name;
		private final UUID id;
		private final long first;
		private long last;

		SeenPlayer(String name, UUID id, long first, long last) {
			this.name = name;
			this.id = id;
			this.first = first;
			this.last = last;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public UUID getUniqueId() {
			return id;
		}

		@Override
		public long getFirstPlayed() {
			return first;
		}

		@Override
		public long getLastPlayed() {
			return last;
		}

		@Override
		public void sendMessage(String message) {
			System.out.println("[" + name + "] " + plain(message));
		}

		@Override
		public boolean hasPermission(String permission) {
			// Permissions declared with a default of true are refused too, unlike Bukkit, where a
			// non-op player has them.
			return false;
		}
	}
}
