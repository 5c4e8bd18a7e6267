/*
 * Reads and writes the player records table: each public static method opens its own JDBC
 * connection, runs one query or update, closes everything and returns plain strings. The choice
 * between an SQLite file in the plugin data folder and a MySQL server is made by the static fields
 * that initiate fills from the plugin's config, so initiate must run before any other method. The
 * lookup command reads rows through lookup, FCMain's startup import fills the table through
 * importPlayer, and UUID migration pairs getPlayersName with updateUUID.
 */
package net.lorratro.firstconnect;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DBHandler {
    
    /**
     * Set by initiate; its data folder locates the SQLite file, and its table field names the
     * table in every query.
     */
    private static FCMain plugin = null;
    /**
     * MySQL JDBC URL built by initiate from host and database; it stays null when MySQL is off,
     * and only Connect reads it.
     */
    private static String CONNECTION = null;
    private static Properties properties = new Properties();
    /**
     * Stays false unless initiate sees MySQL enabled in the plugin, so the SQLite branch is the
     * default in every method.
     */
    private static Boolean MySQL = false;

    /**
     * Returns true when at least one row carries this uuid; LIMIT 1 means rs.next() only has to
     * find a single match.
     */
    public static boolean hasConnected(String uuid) throws Exception {
            Connection conn;
            if (!MySQL) {
                    Class.forName("org.sqlite.JDBC");
                    conn = DriverManager.getConnection("jdbc:sqlite:" + plugin.getDataFolder().getAbsolutePath() + "/FirstConnect.db");
            }
            else {
                    conn = new DBHandler().Connect();
            }
            if (conn == null) {
                throw new Exception("Connection could not be opened.");
            }
            // The table name is concatenated rather than bound because JDBC placeholders can only
            // stand for values, not identifiers.
            PreparedStatement stat = conn.prepareStatement("select * from " + plugin.table + " where uuid = ? LIMIT 1");
            stat.setString(1, uuid);
            ResultSet rs = stat.executeQuery();

            if (rs.next()) {
                rs.close();
                stat.close();
                conn.close(); 
                return true;}
            
            rs.close();
            stat.close();
            conn.close();
            return false;
    	}
    
	/**
	 * Fills a five-slot array in the order firstConnect, lastSeen, uuid, namechanges, name, which
	 * the lookup command indexes directly.
	 */
	public static String[] lookup(String name) throws Exception {
		Connection conn;
		//If we are using SQLite.
		if (!MySQL) {
			Class.forName("org.sqlite.JDBC");
			conn = DriverManager.getConnection("jdbc:sqlite:" + plugin.getDataFolder().getAbsolutePath() + "/FirstConnect.db");
		}
		//If we are using MySQL.
		else {
			conn = new DBHandler().Connect();
		}
		//There has been an error.
		if (conn == null) {
		    throw new Exception("Connection could not be opened.");
		}
		PreparedStatement stat;
		//db specific queries
		if(MySQL) {
			// MySQL matches a case-insensitive substring, so "ste" finds "Steve"; with LIMIT 1 the
			// first such row wins even when an exact name exists further on.
			stat = conn.prepareStatement("select * from " + plugin.table + " where LOWER(name) LIKE LOWER(?) LIMIT 1");
			stat.setString(1, "%" + name + "%");
		}
		else {
			// SQLite needs an exact name, ignoring case only through COLLATE NOCASE.
			stat = conn.prepareStatement("select * from " + plugin.table + " where name = ? COLLATE NOCASE LIMIT 1");
			stat.setString(1, name);
		}
		//Execute query and store to rs.
		
	    ResultSet rs = stat.executeQuery();
	    
	    //String returns to send back to main class.
	    
	    String[] data = new String[5];
	    // Empty strings mark "no player": the array is always length 5, so callers must test
	    // data[0] for emptiness rather than the array length.
	    data[0] = "";
	    data[1] = "";
	    data[2] = "";
	    data[3] = "";
	    data[4] = "";
	    
	    // LIMIT 1 means this loop runs at most once, overwriting the empty defaults with the
	    // single row.
	    while(rs.next()) {
	    	data[0] = rs.getString("firstConnect");
	    	data[1] = rs.getString("lastSeen");
	    	data[2] = rs.getString("uuid");
	    	// getInt turns an SQL NULL into 0, so this slot reads "0" rather than null for rows
	    	// without a count.
	    	data[3] = "" + rs.getInt("namechanges");
	    	data[4] = rs.getString("name");
	    }
	      
	    stat.close();
	    rs.close();
	    conn.close();
	    return data;

	}
	
	/**
	 * Three-slot variant keyed by uuid, returning firstConnect, lastSeen and name, with empty
	 * strings when no row matches.
	 */
	public static String[] UUIDlookup(String uuid) throws Exception {
		Connection conn;
		//If we are using SQLite.
		if (!MySQL) {
			Class.forName("org.sqlite.JDBC");
			conn = DriverManager.getConnection("jdbc:sqlite:" + plugin.getDataFolder().getAbsolutePath() + "/FirstConnect.db");
		}
		//If we are using MySQL.
		else {
			conn = new DBHandler().Connect();
		}
		//There has been an error.
		if (conn == null) {
		    throw new Exception("Connection could not be opened.");
		}
		PreparedStatement stat;
		stat = conn.prepareStatement("select * from " + plugin.table + " where uuid = ? LIMIT 1");
		stat.setString(1, uuid);
	    ResultSet rs = stat.executeQuery();
	    
	    //String returns to send back to main class.
	    
	    String[] data = new String[3];
	    data[0] = "";
	    data[1] = "";
	    data[2] = "";
	    
	    while(rs.next()) {
	    	data[0] = rs.getString("firstConnect");
	    	data[1] = rs.getString("lastSeen");
	    	data[2] = rs.getString("name");
	    }
	      
	    stat.close();
	    rs.close();
	    conn.close();
	    return data;

	}
	
	/**
	 * Records a new player: both date columns get the same formatted join time and the name change
	 * count starts at 0.
	 */
	public static void firstConnect(String name, String uuid, DateTime date) throws Exception {
		Connection conn;
		if (!MySQL) {
			Class.forName("org.sqlite.JDBC");
			conn = DriverManager.getConnection("jdbc:sqlite:" + plugin.getDataFolder().getAbsolutePath() + "/FirstConnect.db");
		}
		else {
			conn = new DBHandler().Connect();
		}
		if (conn == null) {
		    throw new Exception("Connection could not be opened.");
		}
		
		PreparedStatement prep = conn.prepareStatement("insert into " + plugin.table + "(name, firstConnect, lastSeen, uuid, namechanges) values (?, ?, ?, ?, ?)");
		
		//Formatter to get date and time into string format.
		DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");
		// The lookup command parses firstConnect back with this same pattern to count days, so
		// both patterns must change together.
		String firstConnect = formatter.print(date);
		
		prep.setString(1, name);
		prep.setString(2, firstConnect);
		prep.setString(3, firstConnect);
		prep.setString(4, uuid);
		prep.setInt(5, 0);
		prep.addBatch();
		conn.setAutoCommit(false);
		prep.executeBatch();
		conn.setAutoCommit(true);
		
		prep.close();
		conn.close();
    }
    
	/**
	 * Only lastSeen is written; every row whose uuid matches gets the new time.
	 */
	public static void updateLastSeen(String name, String UUID, DateTime date) throws Exception {
		Connection conn;
		if (!MySQL) {
			Class.forName("org.sqlite.JDBC");
			conn = DriverManager.getConnection("jdbc:sqlite:" + plugin.getDataFolder().getAbsolutePath() + "/FirstConnect.db");
		}
		else {
			conn = new DBHandler().Connect();
		}
		if (conn == null) {
		    throw new Exception("Connection could not be opened.");
		}
		
		PreparedStatement prep = conn.prepareStatement("update " + plugin.table + " set lastSeen = ? where uuid = ?");
		
		DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");
		String lastSeen = formatter.print(date);
		prep.setString(1, lastSeen);
		prep.setString(2, UUID);
		
		prep.executeUpdate();
		conn.setAutoCommit(false);
		conn.commit();
		conn.setAutoCommit(true);
		prep.close();
		conn.close();
    }
    
	/**
	 * Parameters arrive as name, uuid, lastSeen, firstConnect but are bound in column order, so
	 * the two date strings swap places here; both must already be in the dd/MM/yyyy HH:mm:ss form.
	 */
	public static void importPlayer(String name, String uuid, String lastSeen, String firstConnect) throws Exception {
		Connection conn;
		if (!MySQL) {
			Class.forName("org.sqlite.JDBC");
			conn = DriverManager.getConnection("jdbc:sqlite:" + plugin.getDataFolder().getAbsolutePath() + "/FirstConnect.db");
		}
		else {
			conn = new DBHandler().Connect();
		}
		if (conn == null) {
		    throw new Exception("Connection could not be opened.");
		}	
		
		PreparedStatement prep = conn.prepareStatement("insert into " + plugin.table + "(name, firstConnect, lastSeen, uuid, namechanges) values (?, ?, ?, ?, ?)");
		
		prep.setString(1, name);
		prep.setString(2, firstConnect);
		prep.setString(3, lastSeen);
		prep.setString(4, uuid);
		prep.setInt(5, 0);
		prep.addBatch();
		conn.setAutoCommit(false);
		prep.executeBatch();
		conn.setAutoCommit(true);
		
		prep.close();
		conn.close();
    }
    
	/**
	 * Returns one "name,lastSeen,firstConnect" string per row; an empty searchTerm lists the whole
	 * table and a null one throws on isEmpty.
	 */
	public static List<String> getPlayers(String searchTerm) throws Exception {
		Connection conn;
		if (!MySQL) {
			Class.forName("org.sqlite.JDBC");
			conn = DriverManager.getConnection("jdbc:sqlite:" + plugin.getDataFolder().getAbsolutePath() + "/FirstConnect.db");
		}
		else {
			conn = new DBHandler().Connect();
		}
		if (conn == null) {
		    throw new Exception("Connection could not be opened.");
		}	
		
		PreparedStatement stat;
		
		if(searchTerm.isEmpty()) {
			stat = conn.prepareStatement("select * from " + plugin.table + "");
		}
		else {
			stat = conn.prepareStatement("select * from " + plugin.table + " where name like ?");
			// Wrapping in % turns the term into a substring match, e.g. "an" matches "Dan" and
			// "Anna".
			stat.setString(1, "%" + searchTerm + "%");
		}

		List<String> playerReturn = new ArrayList<String>();
		ResultSet rs = stat.executeQuery();

		while(rs.next()) {
			playerReturn.add(rs.getString("name") + "," + rs.getString("lastSeen") + "," + rs.getString("firstConnect"));
		}
		  
		stat.close();
		rs.close();
		conn.close();
		return playerReturn;
    }
    
	/**
	 * Collects every stored name as an array, which FCMain sends to the profile lookup when
	 * filling in missing UUIDs.
	 */
	public static String[] getPlayersName() throws Exception {
		Connection conn;
		if (!MySQL) {
			Class.forName("org.sqlite.JDBC");
			conn = DriverManager.getConnection("jdbc:sqlite:" + plugin.getDataFolder().getAbsolutePath() + "/FirstConnect.db");
		}
		else {
			conn = new DBHandler().Connect();
		}
		if (conn == null) {
		    throw new Exception("Connection could not be opened.");
		}	
		PreparedStatement stat = conn.prepareStatement("select * from " + plugin.table + "");
			
		List<String> playerReturn = new ArrayList<String>();
		ResultSet rs = stat.executeQuery();
	
		while(rs.next()) {
			playerReturn.add(rs.getString("name"));
		}
		  
		stat.close();
		rs.close();
		conn.close();
		return playerReturn.toArray(new String[playerReturn.size()]);
    }
    
	/**
	 * Matches by name, so every row holding that name receives the same uuid.
	 */
	public static void updateUUID(String name, String UUID) throws Exception {
		Connection conn;
		if (!MySQL) {
			Class.forName("org.sqlite.JDBC");
			conn = DriverManager.getConnection("jdbc:sqlite:" + plugin.getDataFolder().getAbsolutePath() + "/FirstConnect.db");
		}
		else {
			conn = new DBHandler().Connect();
		}
		if (conn == null) {
		    throw new Exception("Connection could not be opened.");
		}	
		
		PreparedStatement prep = conn.prepareStatement("update " + plugin.table + " set uuid = ? where name = ?");
		
		prep.setString(1, UUID);
		prep.setString(2, name);
		prep.addBatch();
		conn.setAutoCommit(false);
		prep.executeBatch();
		conn.setAutoCommit(true);
		
		prep.close();
		conn.close();
    }
	
	/**
	 * Renames by uuid and then bumps the change counter, as two statements on one connection; the
	 * counter is only reached when the rename did not throw.
	 */
	public static void updateName(String name, String UUID) throws Exception {
		Connection conn;
		if (!MySQL) {
			Class.forName("org.sqlite.JDBC");
			conn = DriverManager.getConnection("jdbc:sqlite:" + plugin.getDataFolder().getAbsolutePath() + "/FirstConnect.db");
		}
		else {
			conn = new DBHandler().Connect();
		}
		if (conn == null) {
		    throw new Exception("Connection could not be opened.");
		}	
		
		PreparedStatement prep = conn.prepareStatement("update " + plugin.table + " set name = ? where uuid = ?");
		
		prep.setString(1, name);
		prep.setString(2, UUID);
		prep.addBatch();
		conn.setAutoCommit(false);
		prep.executeBatch();
		conn.setAutoCommit(true);
		
		prep.close();

		//Increment the stored name change count.
		prep = conn.prepareStatement("update " + plugin.table + " set namechanges = namechanges+1 where uuid = ?");
		prep.setString(1, UUID);
		prep.executeUpdate();
		
		prep.close();
		//end namechanges.
		
		conn.close();
    }
    
	/**
	 * Instance method used for MySQL only, connecting with the URL and credentials that initiate
	 * prepared.
	 */
	public Connection Connect() throws ClassNotFoundException, SQLException {
            Class.forName("com.mysql.jdbc.Driver");
            return DriverManager.getConnection(CONNECTION, properties);
        }
    	
    /**
     * Copies MySQL settings from the plugin only when it has MySQL enabled; otherwise only the
     * plugin reference is kept and SQLite is used.
     */
    public static void initiate(FCMain plugin) {
	DBHandler.plugin = plugin;
        if(plugin.MySQL) {
            MySQL = plugin.MySQL;
            properties.put("user", DBHandler.plugin.user);
            properties.put("password", DBHandler.plugin.pass);
            CONNECTION = "jdbc:mysql://" + DBHandler.plugin.host +
                "/" + DBHandler.plugin.db + "";
        }
    }
}
