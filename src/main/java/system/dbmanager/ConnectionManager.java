/*
 * Keeps a fixed-size static pool of JDBC connections with auto-commit off. Parallel arrays hold a
 * free flag and the bound ResultSet for each slot, and all three are indexed together. Init reads
 * database.properties and falls back to InitNoFile with the remembered cur_ settings when reading
 * fails. getConnection hands out a free slot, and bindResulSet ties a result set to its
 * connection. freeConnection commits, closes the bound statement and result set, and marks the
 * slot free. The arrays must exist before any bind or free call.
 */
package system.dbmanager;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.jfree.util.Log;

public class ConnectionManager {

	/**
	 * The current connection pool
	 */
	public static Connection [] connections = null;
	/**
	 * The connection status, true = available, false = in use
	 */
	public static boolean[] status = null;
	/**
	 * These values are set from the last properties load and reused by InitNoFile and close_renew
	 * to open connections.
	 */
	public static String cur_user;
	public static String cur_password = null;
	public static String cur_url;
	public static String cur_driver;
	
	
	/**
	 * Null when the property is absent, since getProperty returns null, or when the pool is built
	 * by InitNoFile.
	 */
	public static String default_remote=null;
	
	/**
	 * POOLSIZE fixes the length of all three arrays. If opening or loading the file throws,
	 * control moves to InitNoFile. If opening a connection fails, the process exits with code -1.
	 */
	public static void Init(int POOLSIZE) throws SQLException, IOException {
		connections = new Connection [POOLSIZE];
		status = new boolean [POOLSIZE];
		bindResultSet =new ResultSet[POOLSIZE];
		Properties props = new Properties();
		try{
			FileInputStream in = new FileInputStream("database.properties");
			props.load(in);
			in.close();

			String drivers = props.getProperty("jdbc.drivers");
			// When the property is missing, the jdbc.drivers system property is left as it was.
			if (drivers != null) System.setProperty("jdbc.drivers", drivers);

			String url = props.getProperty("jdbc.url");
			String username =props.getProperty("jdbc.username");
			cur_user=username;
			String password =props.getProperty("jdbc.password");
			cur_password=password;
			
			cur_url=props.getProperty("jdbc.url");
			cur_driver=drivers;
			
			password =props.getProperty("jdbc.password");
			try{
				default_remote = props.getProperty("default_remote");
			}catch(Exception e){
				default_remote=null;
			}

			try{
				// A missing or non-numeric commit_size makes Integer.valueOf throw, so 1000 is
				// used. fetch_size below works the same way.
				Static.COMMIT_SIZE = Integer.valueOf(props.getProperty("commit_size"));
			}catch(Exception e){
				
				Static.COMMIT_SIZE = 1000;
			}
			
			try{
				Static.FETCH_SIZE = Integer.valueOf(props.getProperty("fetch_size"));
			}catch(Exception e){
				Static.FETCH_SIZE   = 1000;
			}

			try{
				for (int i=0; i<POOLSIZE; i++) {
					connections[i]= DriverManager.getConnection(url, username, password);
					connections[i].setAutoCommit(false);
					status[i]=true;
					bindResultSet[i]=null;
				}
			}catch(Exception ex){
				System.out.println(ex.getMessage());
				Log.error(ex.getMessage());
				System.exit(-1);
			}
		}catch(Exception ex){
		
			InitNoFile(POOLSIZE);
		}

	}
	
	/**
	 * Rebuilds the pool from the cur_ fields kept by a previous Init, resets default_remote and
	 * sets both sizes to 1000.
	 */
	public static void InitNoFile(int POOLSIZE) throws SQLException, IOException {
		connections = new Connection [POOLSIZE];
		status = new boolean [POOLSIZE];
		bindResultSet =new ResultSet[POOLSIZE];
		
		
		default_remote=null;
		
			
			Static.COMMIT_SIZE = 1000;
		
			
				Static.FETCH_SIZE   = 1000;
	

		
	
		if (cur_driver != null){
			System.setProperty("jdbc.drivers", cur_driver);
			System.out.println("Driver set "+cur_driver);
		}

		try{
			for (int i=0; i<POOLSIZE; i++) {
				connections[i]= DriverManager.getConnection(cur_url, cur_user, cur_password);
				connections[i].setAutoCommit(false);
				status[i]=true;
				bindResultSet[i]=null;
			}
		}catch(Exception ex){
			System.out.println(ex.getMessage());
			Log.error(ex.getMessage());
			System.exit(-1);
		}


	}
	
	/**
	 * Slot i holds the result set last bound to connections[i], or null.
	 */
	public static ResultSet[] bindResultSet = null;

	/**
	 * Matching is by reference, so a connection that is not in the pool binds nothing.
	 */
	public static  void bindResulSet(ResultSet r, Connection c){
		for (int i=0; i<connections.length; i++) {
			if (connections[i]==c){
				bindResultSet[i]= r;	
			}
		}
	}

	/**
	 * Builds the pool with Static.POOLSIZE on first use and returns the first slot flagged free,
	 * marking it taken. When all slots are taken, close_renew reopens every connection and slot 0
	 * is handed out. For example, with three slots all in use, all three are renewed and slot 0 is
	 * returned.
	 */
	public static Connection getConnection() throws SQLException, IOException {
		if (connections == null) Init(Static.POOLSIZE);
		for (int i=0; i<connections.length; i++) {
			if (status[i]){
				status[i]=false;
				return connections[i];
			}
		}
		Log.error("Too many open connections! Closing all pending connections.");
		for (int i=0; i<connections.length; i++) {
			close_renew(connections[i]);		
		}	status[0]=false; return connections[0];	
	}

	/**
	 * Frees each slot whose bound result set is this same object. A null argument does nothing.
	 */
	public static void freeConnection(ResultSet r){
		if (r== null) return;
		for (int i=0; i<connections.length; i++) {
			if (bindResultSet[i]==r){
				freeConnection(connections[i]);
			}	
		}
	}
	
	public static void freeConnection(){
		
		for (int i=0; i<connections.length; i++) {
			freeConnection(connections[i]);	
		}

	}
	
	/**
	 * The slot is marked free before the commit. An SQLException from the commit or the closes is
	 * swallowed, so the slot is still released and its binding cleared.
	 */
	public static void freeConnection(Connection c){
		if (c== null) return;
		for (int i=0; i<connections.length; i++) {
			if (connections[i]==c){
				status[i]=true;
				try{
					connections[i].commit();
					
					if (bindResultSet[i]!= null){
						Statement s = bindResultSet[i].getStatement();
						s.close();
						bindResultSet[i].close();
					}
				}catch(SQLException e){}
				
				bindResultSet[i]=null;
			}	
		}
	}
	/**
	 * Releases the slot as freeConnection does, then commits and closes the old connection and
	 * opens a new one in the same slot. SQLExceptions after the first commit propagate to the
	 * caller.
	 */
	public static void close_renew(Connection c) throws SQLException {
		if (c== null) return;
		for (int i=0; i<connections.length; i++) {
			if (connections[i]==c){
				status[i]=true;
				try{
					
					
					connections[i].commit();
					
					if (bindResultSet[i]!= null){
						Statement s = null;
						s = bindResultSet[i].getStatement();
						s.close();
						bindResultSet[i].close();
					}
				}catch(SQLException e){}
				
				connections[i].commit();
				connections[i].close();
				connections[i]= DriverManager.getConnection(cur_url, cur_user, cur_password);
				connections[i].setAutoCommit(false);
				status[i]=true;
				bindResultSet[i]=null;
			}	
		}	
	}
}
