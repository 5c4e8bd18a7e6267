/*
 * Supplies tab completion for the firstconnect command by passing the first argument, or an empty
 * search term when there is none, to DBHandler.getPlayers and trimming each result. A failed
 * lookup is logged and yields an empty list; other commands get null.
 */
package net.lorratro;

import net.lorratro.firstconnect.DBHandler;
import net.lorratro.firstconnect.FCMain;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class TabCompletor implements TabCompleter
{
	/**
	 * Used only for its logger when a lookup throws.
	 */
	private FCMain plugin;
	
	public TabCompletor(FCMain plugin) 
	{
		this.plugin = plugin;
	}

	@Override
	public List<String> onTabComplete(CommandSender commandSender, Command command, String alias, String[] args) 
	{
		if(command.getName().equalsIgnoreCase("firstconnect"))
		{
			// Starts empty, so a lookup that throws still returns an empty list.
			List<String> possibleReturn = new ArrayList<String>();
			
			if(args.length >= 1)
			{
				String searchTerm = args[0];
				
				try
				{
					// Only args[0] is searched; later arguments are ignored.
					possibleReturn = DBHandler.getPlayers(searchTerm);
				}
				catch (Exception e)
				{
					plugin.getLogger().info("Error tab completing");
				}
				
				
	        }
			else
			{
				try
				{
					possibleReturn = DBHandler.getPlayers("");
				}
				catch (Exception e)
				{
					plugin.getLogger().info("Error tab completing");
				}
			}
			// A null result from getPlayers falls through to return null.
			if(possibleReturn != null)
			{
				// Stored entries are comma-separated; only the name, the first field, is offered.
				for(int i = 0; i < possibleReturn.size(); i++) possibleReturn.set(i, possibleReturn.get(i).split(",")[0]);
				return possibleReturn;
			}
		}

		return null;
	}

}
