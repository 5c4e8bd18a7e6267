/*
 * Supplies tab completions for the firstconnect command by querying DBHandler.getPlayers with the
 * first argument, or an empty string when there is none. A failed lookup is logged and leaves the
 * list empty. An empty or oversized result yields null.
 */
package net.lorratro.firstconnect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class FirstTabComplete implements TabCompleter {

	private FCMain plugin;
	
	public FirstTabComplete(FCMain plugin) {
		this.plugin = plugin;
	}

	@Override
    public List<String> onTabComplete(CommandSender commandSender, Command command, String label, String[] args) {
		if (command.getName().equalsIgnoreCase("firstconnect")){
			List<String> possibleReturn = new ArrayList<String>();
			if (args.length >= 1) {
				String searchTerm = args[0];
				try {
					possibleReturn = DBHandler.getPlayers(searchTerm);
				} catch (Exception e) {
					plugin.getLogger().info("Error tab completing");
				}
			} else {
				try {
					possibleReturn = DBHandler.getPlayers("");
				} catch (Exception e) {
					plugin.getLogger().info("Error tab completing");
				}
			}
			Iterator<String> possibleReturnIt = possibleReturn.iterator();
			List<String> cleanReturn = new ArrayList<String>();
			while (possibleReturnIt.hasNext()) {
				String entry = possibleReturnIt.next();
				// Each entry is split on commas and only its first field is offered as a
				// completion.
				String[] parts = entry.split(",");
				String name = parts[0];
				cleanReturn.add(name);
			}
			if (cleanReturn.size() >= 1) {
				// With more than 250 matches, nothing is returned and the sender is asked to use a
				// narrower argument.
				if (cleanReturn.size() <= 250){
					return cleanReturn;
				} else {
					commandSender.sendMessage("Too many results were found, please use a more specific argument!");
					return null;
				}
			} else {
				return null;
			}
		} else {
			return null;
		}
    }


}
