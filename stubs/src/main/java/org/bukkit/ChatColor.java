// Stand-in for the Bukkit API: the chat colours FirstConnect uses.
package org.bukkit;

public enum ChatColor {
	DARK_GREEN('2'), DARK_GRAY('8'), GRAY('7'), AQUA('b');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
