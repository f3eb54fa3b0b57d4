/*
 * Holds an ordered list of Query sources and reads rows by each source's position in that list.
 * Every read goes straight to that Query's ResultSet. Positions follow the order of addSource
 * calls.
 */
package system.dbmanager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

import library.types.postgres.Pair;

import system.language.Query;

public class DataRetreiver {
	ArrayList<Query> sources = new ArrayList<Query>();
	Hashtable<Query,Pair<Query,Integer>> joins = new Hashtable<Query,Pair<Query,Integer>>();
	

		public void addSource(Query q){
			sources.add(q);
		}	
		
		public int	sourcesSize(){
			return sources.size(); 	
		}
		
		/**
		 * The closed source stays in the list, so other positions are unchanged.
		 */
		public void closeSource(int queryIndex){
			sources.get(queryIndex).close();
			return;	
		}
		
		/**
		 * After clear, every position is invalid until new sources are added.
		 */
		public void closeSource(){
			for(int i=0;i<sources.size();i++){
				sources.get(i).close();
			}
			sources.clear();
			return;	
		}
		
		
/**
 * The catch rethrows the same exception, so this behaves as ResultSet.next.
 */
public boolean next(int queryIndex) throws SQLException{
		try{
			return sources.get(queryIndex).res.next();
		}catch(Exception e){
			throw e;
		}
}
	

public String getString(int queryIndex,int columnIndex) throws SQLException{
			return sources.get(queryIndex).res.getString(columnIndex);
}
	
public String getString(int queryIndex,String columnIndex) throws SQLException{
			return sources.get(queryIndex).res.getString(columnIndex);
}

/**
 * getDouble and getInteger box the JDBC primitive, so an SQL NULL comes back as 0, not null.
 */
public Double getDouble(int queryIndex,int columnIndex) throws SQLException{
	return sources.get(queryIndex).res.getDouble(columnIndex);
}
public Double getDouble(int queryIndex,String columnIndex) throws SQLException{
return sources.get(queryIndex).res.getDouble(columnIndex);
}
public Integer getInteger(int queryIndex,int columnIndex) throws SQLException{
return sources.get(queryIndex).res.getInt(columnIndex);
}
public Integer getInteger(int queryIndex,String columnIndex) throws SQLException{
return sources.get(queryIndex).res.getInt(columnIndex);
}

public Query getQuery(int queryIndex){
	return sources.get(queryIndex);
}

public String getInnerQuery(int queryIndex){
return sources.get(queryIndex).query;
}

public ResultSet getResultSet(int queryIndex){
	return sources.get(queryIndex).res;
}

}
