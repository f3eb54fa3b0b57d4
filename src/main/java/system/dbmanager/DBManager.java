package system.dbmanager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

import library.types.TranslationLibrary;

import oracle.jdbc.OraclePreparedStatement;

import org.apache.log4j.Logger;

import system.language.Query;

public class DBManager {

	/** Log4j reference */
	private static Logger log = Logger.getLogger(DBManager.class);

	/** This object is used to bind values for the prapered statement in the store methods */
	
	public Object [] bindVars = null;

	private Connection connection= null; 
	
	/** Creates a new instance of DBManager */
	public DBManager() throws SQLException, IOException {
		connection = ConnectionManager.getConnection();
		Static.Initialize();
	}

	/** This method prepare the given query, extracts the results and returns the handle (in the form of a Query object) on 
	 * the results.
	 * @param query is the query in the supported langauge
	 */
	public Query execQuery(String query) throws SQLException {
		if (query.compareTo("")==0) return null;
		// If we have lost the connection to the server, we try to recover it
		try{
			connection = ConnectionManager.getConnection();
		}catch(IOException e){
			log.error("Error initializing the DB",e);
		}
		Statement statement = getNewStatment();
		log.debug("Executing: '"+query+"'");
		ResultSet ors = null;

		// Here we use a savepoint to avoid to spoil the transaction
		Savepoint save = connection.setSavepoint();

		try {
			ors = statement.executeQuery(query);

			ConnectionManager.bindResulSet(ors, connection);

		} catch (SQLException e) {
			// If the record set is empty we do not raise an error
			if (e.getSQLState().compareTo("02000") != 0) {
				connection.rollback(save);
				ConnectionManager.freeConnection(connection);
				throw e;
			}
		}

		if (!query.toUpperCase().trim().startsWith("SELECT")) {
			ConnectionManager.freeConnection(connection);
			try{
				if (query.toUpperCase().trim().startsWith("CREATE")){
					String token[] = query.toUpperCase().trim().split(" AS",2)[0].split(" ");
					setComment( token[ token.length-1], query);
					// As a temp file is inserted we need to clear the session view
					ConnectionManager.close_renew(connection);
				}
			}catch(Exception e){
				
			}
		}
		log.debug("...done");
		return new Query( query, ors);
	}
	/** This method executes the given query directly, ignoring any error, then commits and renews
	 * the connection.
	 * @param query is the query in the supported langauge
	 */
	public void  execQueryDirect(String query) throws SQLException {
		// If we have lost the connection to the server, we try to recover it
		try{
			connection = ConnectionManager.getConnection();
		}catch(IOException e){
			log.error("Error initializing the DB",e);
		}
		Statement s = connection.createStatement();
		try{s.executeQuery(query);}catch(Exception e){}
		s.close();
		ConnectionManager.close_renew(connection);
	}

	/**
	 * Sets as a new buffer
	 * @param buffer
	 */
	public void setNewBuffer(Object [] buffer){
		bindVars=null;
		System.gc();
		bindVars = buffer;
	}

	/**
	 * @return a new forward-only, read-only statement
	 * @throws SQLException
	 */
	public Statement getNewStatment() throws SQLException{
		Statement statement=null;
		
			statement = connection.createStatement( ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			statement.setFetchSize(Static.FETCH_SIZE);
		return statement;
	}


	public void setComment(String table_name, String s) {
		try {
			String tn =table_name;
			if (table_name.contains("/.")) tn = table_name.split("/.", 2)[1];
			
			String sd= "COMMENT ON TABLE "+tn+" IS '"+s.replaceAll("'", "^")+"'";
			execQuery(sd);
		} catch (Exception e) {
		}
	}

	/** 
	 * This function clear the db from the old storage, create a new one. In this storage the  objects 
	 * will be stored. It creates a new table in the DB with the name given as input, if an older table exist, 
	 * it will be cancelled. In this case no index will be created on this table
	 * @param name.
	 */
	public void initStore(String table_name, String feat, TranslationLibrary tl) throws SQLException, IOException{	
		try{
			execQuery("DROP TABLE "+table_name);
		}catch(SQLException e){
			e.getMessage();
		}
		execQuery("CREATE TABLE "+table_name +" "+feat + ", object "+ tl.getBindDbType()+")");
	}
	
	public void initStore(String table_name, String feat) throws SQLException, IOException{	
		try{
			execQuery("DROP TABLE "+table_name);
		}catch(SQLException e){
			e.getMessage();
		}
		execQuery("CREATE TABLE "+table_name +" "+feat);
	}

	/** 
	 * This function lets the library initialize the table with the name given as input; if that fails, 
	 * any older table is dropped and a new one is created
	 * @param name.
	 */
	public void initStore(TranslationLibrary tl, String table_name) throws SQLException, IOException{	
		if (!tl.InitializeTable(getNewStatment(), table_name)){
			try{
				execQuery("DROP TABLE "+table_name);
			}catch(SQLException e){
			}
			execQueryDirect("CREATE TABLE "+table_name +" (id "+Static.text+", object "+ tl.getBindDbType()+")");
		}
	}


	/** 
	 * This function create a new table in the DB with the name given as input, if an older table exist, 
	 * no new table will be created and the data could be appendend
	 * @param name.
	 */
	public void initStore(TranslationLibrary tl, String table_name, boolean append) throws SQLException, IOException{	
		if (!tl.InitializeTable(getNewStatment(), table_name)){
			try{
				execQuery("CREATE TABLE "+table_name +" (id "+Static.text+", object "+ tl.getBindDbType()+")");
			}catch(SQLException e){
			}
		}
	}


	/** 
	 * This function pick each value in the buffer and store it in the given table. The 
	 * insertion is done by building an insert query from the values of each row
	 * @param name.
	 */
	public void storeData(String name) throws SQLException{
		String s;
		int c=0;
		Query r =null;
		for (int i=0; i<bindVars.length; i++){
			try{
				if (bindVars[i]!=null){
					s = "insert into "+name+ " values (";
					for (int o=0; o<((Object[])bindVars[i]).length; o++){
						s += ((Object[])bindVars[i])[o] ;
						if (o!=((Object[])bindVars[i]).length-1){
							s+=",";
						}
					}
					s+=")";
					try{
						r= execQuery(s);
					}catch(Exception t){
						log.error("Error executing the query "+s,t);
					}
					c++;
				}
			}catch(Exception ex){
				log.error("Error executing the query",ex);
			}
		}
	}

	/** 
	 * This function is very similar to the previous but it is able to store also objects which require a clob as storage
	 * @param name.
	 */
	public void storeDataClob(String name) throws SQLException{
		String sql="INSERT INTO "+name+" VALUES(";
		for (int i=0; i<((Object[])bindVars[0]).length; i++){
			sql+="?";
			if (i!=((Object[])bindVars[0]).length-1){
				sql+=",";
			}
		}
		sql+=")";
		OraclePreparedStatement opstmt=null;
		for (int i=0; i<bindVars.length; i++){
			// a failing line is undone alone, not with the lines inserted before it
			Savepoint save = connection.setSavepoint();
			try{
				opstmt = (OraclePreparedStatement) connection.prepareStatement(sql);

				if (bindVars[i]!=null){
					for (int o=0; o<((Object[])bindVars[i]).length; o++){

						opstmt.setStringForClob(o+1, ((Object[])bindVars[i])[o].toString());

					}

					opstmt.executeUpdate();
				}
					
				opstmt.close();
			}catch(SQLException ex){
				log.error("Error inserting a new line",ex);
				connection.rollback(save);
			}

		}

		connection.commit();

	}

	/** 
	 * This function pick each value in the buffer and store it in the given table. Each object is 
	 * materialized by its library if possible, otherwise inserted with the id idbase plus its position
	 * @param name.
	 */
	public void storeData(String name, int idbase) throws SQLException{
		// initStore(tl, ...) renews the connection through execQueryDirect: recover it as execQuery does,
		// and give it back at the end
		Connection taken = null;
		try{
			connection = taken = ConnectionManager.getConnection();
		}catch(IOException e){
			log.error("Error initializing the DB",e);
		}
		int c=0;
		for (int i=0; i<bindVars.length; i++){
			try{

				if (bindVars[i]!=null){
					if  (! ((TranslationLibrary)bindVars[i]).Materialize(connection.createStatement(),name, c+"")){
						execQuery("insert into "+name+ " values ('"+(c+idbase) + "', " +((TranslationLibrary)bindVars[i]).getSQLValue()+")");
					}else connection.commit();
					c++;
				}
			}catch(SQLException ex){
				ex.printStackTrace();
				log.error("Error inserting object with id="+(c+idbase),ex);
			}

		}
		log.info("Committing...");
		ConnectionManager.freeConnection(taken);
	}


	/** 
	 * This function pick each value in the buffer and store it in the given table. The 
	 * insertion is done by using the id associated to that value
	 * @param name.
	 */
	public void storeData(String name, Object [] ids) throws SQLException{
		for (int i=0; i<bindVars.length; i++){
			try{

				if (bindVars[i]!=null){
					execQuery("insert into "+name+ " values ("+ids[i].toString() + ", " +((TranslationLibrary)bindVars[i]).getSQLValue()+")");
					connection.commit();
				}
			}catch(SQLException ex){
				log.error("Error inserting object with id="+ids[i].toString(),ex);
				throw ex;
			}

		}
	}

	/** 
	 * This function iterates for all the values in the bindVars array and store the data in the name passed. 
	 * The last value of each row must be a TranslationLibrary, whose SQL value is used in the insert
	 * @param name.
	 */
	public void storeData(String name, boolean complex) throws SQLException{
		String s;
		int c=0;
		for (int i=0; i<bindVars.length; i++){
			try{
				if (bindVars[i]!=null){
					s = "insert into "+name+ " values (";
					for (int o=0; o<((Object[])bindVars[i]).length; o++){
						if (o!=((Object[])bindVars[i]).length-1){
							s+=((Object[])bindVars[i])[o]+",";
						}else{
							s+=  ((TranslationLibrary)((Object[])bindVars[i])[o]).getSQLValue() ;
						}
					}
					s+=")";
					execQuery(s);
					c++;
				}
			}catch(SQLException ex){
				log.error("Error inserting a new line",ex);
			}

		}
		log.info("Committing...");
	}


}
