/*
 * Concatenates the remaining columns of consecutive rows that share the first-column id into one
 * "SEQ:" text per id and stores id and text as a two-column table. Rows must arrive grouped by id,
 * since a repeated id after a different one starts a new record.
 */
package library.plugins;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

import system.dbmanager.DBManager;
import system.dbmanager.Static;
import system.language.PluginCall;
import system.rabbit.Guichannel;

public class SequenceBuilder implements GenericPlugin{

	ArrayList<String[]> result=new ArrayList<String[]>();
	
	private PluginCall call;
	private String tableName;
	private Hashtable <String,Object> params;
	private DBManager db;
	
	@Override
	public void setParams(Hashtable<String, Object> params) throws Exception {
		this.params=params;
		this.db=(DBManager)params.get("*DBMANAGER");
		this.tableName=(String)params.get("*DESTINATION");
		this.call=(PluginCall)params.get("*CALL");
	}

	
	@Override
	public void execute() throws Exception {
		
		
		try{
			int count=0;		
			
			ResultSet t=call.data.getResultSet(0);
			String id="";
			String exid=null;
			ArrayList<String> tran=new ArrayList<String>();
			db.initStore(call.tableName, "(id "+
					Static.text+", object "+Static.clob+")");
			
			int f=call.data.getResultSet(0).getMetaData().getColumnCount();
			while (t.next()) {
				count++;
				id=t.getString(1);
				// On an id change the finished group is stored before this row's columns go into a
				// fresh list.
				if(exid!=null){
					if(id.compareTo(exid)!=0){
						store(tran,exid,db,call,false);
						
						tran=new ArrayList<String>();
						exid=id;
					}
				}
				for(int i=2;i<=f;i++){
					tran.add(t.getString(i));
				}

				if(exid==null) exid=id;
									
			}
			// The last group is stored with a forced flush; with no rows nothing is stored or
			// flushed.
			if(count>0) store(tran,exid,db,call,true);
		}catch (Exception e){//Catch exception if any
			throw e;
		}		
		
	}

	/**
	 * Builds a quoted id and a quoted "SEQ: " string with each value followed by a space, e.g.
	 * values a and b give 'SEQ: a b '. The buffer is written when it exceeds Static.COMMIT_SIZE or
	 * when b is true.
	 */
	private void store(ArrayList<String> tran, String id, DBManager db, PluginCall call, boolean b) throws SQLException {

		String[] obj=new String[2];
		obj[0]="'"+escapeLiteral(id)+"'";
		String s="'SEQ: ";
		for(int i=0;i<tran.size();i++){
			s+=escapeLiteral(tran.get(i))+" ";
		}
		s+="'";
		obj[1]=s;
		result.add(obj);
		
		if(result.size()> Static.COMMIT_SIZE ||b){
			db.setNewBuffer(result.toArray());
			db.storeData(call.tableName);
			result=new ArrayList<String[]> ();
			System.gc();
		}
		
	}


	private static String escapeLiteral(String s) {
		return String.valueOf(s).replace("'", "''");
	}


	@Override
	public ArrayList<String> getParameters() {
		return null;
	}
	@Override
	public void setGuiChannel(Guichannel gch) {		
	}


	@Override
	public ArrayList<String> getTablesResult() {
		return null;
	}


	@Override
	public void storeResult() throws Exception {
		
	}
	
}
