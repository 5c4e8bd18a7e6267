package net.lorratro.firstconnect;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CmdExec implements CommandExecutor {

	private FCMain plugin;
	
	//Keeps a reference to the plugin for logging and server access.
	public CmdExec(FCMain plugin) {
        this.plugin = plugin;
    }	
	
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label,
			String[] args) {
				
		//show who user has been on server
		if (cmd.getName().equalsIgnoreCase("firstconnect")) {
			//This is permissions check.
			if (!sender.hasPermission("fc.lu")) {
				sender.sendMessage("No permission to lookup players!");
				// Returning false makes Bukkit show the command's usage text.
				return false;
			}
			if (args.length > 0) {
				
				//This is the player name of the user to lookup.
				String playerName = args[0];
							
				//This is a string array to recieve returned data from database.
				String[] data;
				
				//Try looking up player from database.
				try {
					data = DBHandler.lookup(playerName);
				}
				catch(Exception e) {
					plugin.getLogger().info("Something went wrong running a lookup.");
					return false;
				}
				
				//Get current time and date.
				DateTime date = new DateTime();
								
				//If we have had a return from the lookup.
				if(data.length > 0) {
				
					// Lookup fills five entries in this order. Index 4 is the name as stored,
					// which may differ from the typed one.
					String firstConnect = data[0];
					String lastSeen = data[1];
					String uuid = data[2];
					String namechanges = data[3];
					
					// This must stay the pattern DBHandler writes dates with, or parseDateTime
					// throws here.
					DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");
					
					//Only show details when a first connect date was found.
					if(firstConnect != null && !firstConnect.isEmpty()) {
						DateTime firstConnectDate = formatter.parseDateTime(firstConnect);
						// Both ends are cut to midnight, so this counts calendar days. A first
						// connect at 23:59 and a lookup at 00:01 the next day gives 1.
						int daysOld = Days.daysBetween(firstConnectDate.withTimeAtStartOfDay(), date.withTimeAtStartOfDay()).getDays();

						sender.sendMessage(ChatColor.GRAY + "------- " + ChatColor.AQUA + data[4] + ChatColor.GRAY + " -------");
						sender.sendMessage(ChatColor.DARK_GRAY + "Days since first connect: " + ChatColor.AQUA + "" + daysOld + ChatColor.DARK_GRAY + "");	
						sender.sendMessage(ChatColor.DARK_GRAY + "First connected: " + ChatColor.AQUA + firstConnect + "");
						// Uses the stored name rather than the typed argument, so the online check
						// follows the matched row.
						if(plugin.getServer().getPlayer(data[4]) != null) {
							sender.sendMessage(ChatColor.DARK_GRAY + "Last seen: " + ChatColor.DARK_GREEN + "NOW");							
						}
						else {
							sender.sendMessage(ChatColor.DARK_GRAY + "Last seen: " + ChatColor.AQUA + lastSeen);
						}
						// The count was stored as "" + int, so "0" means no recorded renames.
						if(!data[3].equalsIgnoreCase("0")) {
							sender.sendMessage(ChatColor.DARK_GRAY + "Has changed name " + ChatColor.AQUA + namechanges + ChatColor.DARK_GRAY + " time(s)");							
						}
						sender.sendMessage(ChatColor.DARK_GRAY + "UUID is " + ChatColor.AQUA + uuid + ChatColor.DARK_GRAY);
						sender.sendMessage(ChatColor.GRAY + "------- " + ChatColor.AQUA + data[4] + ChatColor.GRAY + " -------");
						return true;
					}
					else {
						sender.sendMessage("Player not found!");
						return true;
					}	
				}
				else {
					sender.sendMessage("Player not found!");
					return true;
				}
			}
			else {
				sender.sendMessage("Please enter the name of a player to lookup!");
				return false;
			}
		}
		//If the player typed something else.
		else {
		return false;
		}
	}
}
