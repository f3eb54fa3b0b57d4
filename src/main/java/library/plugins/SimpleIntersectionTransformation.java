/*
 * Intersects, row by row, a complex shape with a simple shape from the same input row and stores
 * each non-null piece as its own record. The id parts come from columns 1 and 3, and the shapes
 * from columns 2 and 4 in either order. The output table is prepared from the first piece found,
 * and pieces are written in batches larger than Static.COMMIT_SIZE plus once at the end.
 */
package library.plugins;

import java.util.ArrayList;
import java.util.Hashtable;

import library.shape_types.ComplexType;
import library.shape_types.SimpleType;
import library.types.TranslationLibrary;
import library.types.postgres.TranslationUtils;

import system.dbmanager.DBManager;
import system.dbmanager.Static;
import system.language.PluginCall;
import system.rabbit.Guichannel;

public class SimpleIntersectionTransformation implements GenericPlugin{

	private Hashtable <String,Object> params;
	private DBManager db;
	private String tableName;
	private PluginCall call;
	
	@Override
	public void setParams(Hashtable<String, Object> params) throws Exception {
		this.params=params;
		this.db=(DBManager)params.get("*DBMANAGER");
		this.tableName=(String)params.get("*DESTINATION");
		this.call=(PluginCall)params.get("*CALL");
		
	}

	
	@Override
	public void execute() throws Exception {

		ArrayList <TranslationLibrary> result=new ArrayList <TranslationLibrary> ();
		ArrayList <String> ids=new ArrayList <String> ();
	
		boolean first=true;
		int count=0;
		int count_ok=0;
		ComplexType d1=null;
		SimpleType d2=null;
		String mid=null;
		String did=null;
		ComplexType [] obj=null;
		while (call.data.next(0)){
			d1=null;
			d2=null;
			mid=null;
			did=null;
			obj=null;
			
			mid=call.data.getString(0, 1);
			did=call.data.getString(0, 3);
			// the complex shape may be in either column
			try{
				// If column 2 does not hold a complex shape the cast throws, and the columns are
				// read the other way round.
				d1= (ComplexType) TranslationUtils.tryToFit(call.data.getQuery(0),2).getShape();
				d2= TranslationUtils.tryToFit(call.data.getQuery(0),4).getShape();
			}catch(ClassCastException ex){
				d1= (ComplexType) TranslationUtils.tryToFit(call.data.getQuery(0),4).getShape();
				d2= TranslationUtils.tryToFit(call.data.getQuery(0),2).getShape();
			}
			
			count++;
			
			obj=d1.st_SimpleIntersect(d2);
			
			for (int i=0;i<obj.length;i++){
				if (obj[i]!=null){
					if (first) {
						// The table layout comes from the first non-null piece of the whole run.
						db.initStore(obj[i].getTranslationLibray(),call.tableName);
						first=false;
					}
					result.add(obj[i].getTranslationLibray());
					// Each piece is keyed by both ids and its position in the result array, e.g.
					// ids 7 and 3 with piece 2 give '7_3_2'; null positions are skipped but still
					// use up their index.
					ids.add("'"+escapeLiteral(mid+"_"+did+"_"+i)+"'");
					
					count_ok++;
					if(result.size()> Static.COMMIT_SIZE){
						db.setNewBuffer(result.toArray());
						db.storeData(call.tableName,ids.toArray());
						result=null;
						ids=null;
						System.gc();
						result=new ArrayList <TranslationLibrary> ();
						ids=new ArrayList <String> ();
					}
				}
			}			
		}		
		db.setNewBuffer(result.toArray());
		db.storeData(call.tableName,ids.toArray());
		
	}

	private static String escapeLiteral(String s) {
		return String.valueOf(s).replace("'", "''");
	}

	@Override
	public ArrayList<String> getTablesResult() {
		return null;
	}


	@Override
	public void storeResult() throws Exception {
		
	}
	
	
	@Override
	public ArrayList<String> getParameters() {
		return null;
	}
	@Override
	public void setGuiChannel(Guichannel gch) {		
	}
}
