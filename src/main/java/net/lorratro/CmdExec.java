/*
 * Answers the firstconnect command. It checks the sender's permission, fetches the named player's
 * stored record through DBHandler.lookup, and sends the sender a formatted report: age in days,
 * first connection, last seen, name-change count and UUID. The record is read by position as
 * first-connect time, last-seen time, UUID and name-change count. Dates are parsed with the same
 * dd/MM/yyyy HH:mm:ss pattern FCMain uses when importing.
 */
package net.lorratro;

import net.lorratro.firstconnect.DBHandler;
import net.lorratro.firstconnect.FCMain;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CmdExec implements CommandExecutor{
  
  private FCMain plugin;

  public CmdExec(FCMain plugin) {
    this.plugin = plugin;
  }
  @Override
  public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
    // Only the firstconnect command is handled here; any other name falls through to the final
    // return false.
    if(cmd.getName().equalsIgnoreCase("firstconnect")){
      
      // Returning true after the denial message keeps Bukkit from also printing the command's
      // usage text.
      if(!sender.hasPermission("fc.lu")){
        sender.sendMessage("No permission to lookup players!");
        return true;
      }
      if(args.length > 0){
        String playerName = args[0];
        String[] data;
        try {
          // A failed lookup is only logged, and returning false makes Bukkit show the usage text
          // from plugin.yml.
          data = DBHandler.lookup(playerName);
        } catch (Exception e) {
          this.plugin.getLogger().info("Something went wrong running a lookup.");
          return false;
        }
        // The current time is taken once and serves as the end date for the age calculation.
        DateTime date = new DateTime();
        // An empty array means no stored record; otherwise indexes 0 to 3 are read without further
        // length checks.
        if(data.length > 0){
          String firstConnect = data[0];
          String lastSeen = data[1];
          String uuid = data[2];
          String namechanges = data[3];
          DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");
          if(firstConnect != null && !firstConnect.isEmpty()){
          DateTime firstConnectDate = formatter.parseDateTime(firstConnect);
          // Both ends are cut to the start of their day, so age counts calendar days: a first
          // connection at 01/03/2020 23:50 viewed at 02/03/2020 00:10 gives 1, not 0.
          int daysOld = Days.daysBetween(firstConnectDate.withTimeAtStartOfDay(), date.withTimeAtStartOfDay()).getDays();
          
          sender.sendMessage(ChatColor.GRAY+"-------"+ChatColor.AQUA+playerName+ChatColor.GRAY+"-------");
          sender.sendMessage(ChatColor.AQUA+playerName+ChatColor.DARK_GRAY+" is "+ChatColor.AQUA+daysOld+ChatColor.DARK_GRAY+" days old");
          sender.sendMessage(ChatColor.AQUA+playerName+ChatColor.DARK_GRAY+" first connected "+ChatColor.AQUA+firstConnect+"");
          // An online player with this exact name gets NOW instead of the stored last-seen time.
          if(this.plugin.getServer().getPlayer(playerName) != null){
            sender.sendMessage(ChatColor.AQUA+playerName+ChatColor.DARK_GRAY+" was last seen "+ChatColor.DARK_GREEN+"NOW");
          }else{
            sender.sendMessage(ChatColor.AQUA+playerName+ChatColor.DARK_GRAY+" was last seen "+ChatColor.AQUA+lastSeen);
          }
          // The count is compared as text, so a stored "0" hides the name-change line.
          if(!data[3].equalsIgnoreCase("0")){
           sender.sendMessage(ChatColor.AQUA+playerName+ChatColor.DARK_GRAY+" has changed name "+ChatColor.AQUA+namechanges+ChatColor.DARK_GRAY+" times");
         }
          sender.sendMessage(ChatColor.AQUA+playerName+ChatColor.DARK_GRAY+"'s UUID is "+ChatColor.AQUA+uuid+ChatColor.DARK_GRAY);
          sender.sendMessage(ChatColor.GRAY+"---------------");
          }else{
            sender.sendMessage("Player not found!");
          }
        }else{
          sender.sendMessage("Player not found!");
        }
        
        
      }else{
        // Returning false here also makes Bukkit print the usage text under this message.
        sender.sendMessage("Please enter the name of a player to lookup!");
        return false;
      }
      
      
      
      return true;
    } 
    return false;
  }
  
  

}
