// Stand-in for the Bukkit API: the registered listeners, which the server calls on each event.
package org.bukkit.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HandlerList {
	private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<Listener>();

	public static List<Listener> getListeners() {
		return LISTENERS;
	}

	public static void unregisterAll() {
		LISTENERS.clear();
	}
}
