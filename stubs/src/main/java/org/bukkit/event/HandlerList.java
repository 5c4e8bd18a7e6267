// Stand-in for the Bukkit API: the registered listeners, which the server calls on each event, and
// the plug-in that registered each.
package org.bukkit.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.java.JavaPlugin;

public class HandlerList {
	private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<Listener>();
	private static final Map<Listener, JavaPlugin> OWNERS = new ConcurrentHashMap<Listener, JavaPlugin>();

	public static List<Listener> getListeners() {
		return LISTENERS;
	}

	public static void register(Listener listener, JavaPlugin owner) {
		OWNERS.put(listener, owner);
		LISTENERS.add(listener);
	}

	/** Removes only the listeners that this plug-in registered. */
	public static void unregisterAll(JavaPlugin plugin) {
		LISTENERS.removeIf(listener -> OWNERS.remove(listener, plugin));
	}
}
