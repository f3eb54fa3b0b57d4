package library.types.postgres;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;

import library.types.Static;
import library.types.TranslationLibrary;

import system.dbmanager.ConnectionManager;
import system.dbmanager.DBManager;
import system.language.Query;

/**
 * PostgreSQL Postgis specific type translation tools
 *		 to fit an object definition to the correct java type
 */
public class TranslationUtils {

	/**
	 * Match the actual object to a translation library type using its definition
	 */
	public static TranslationLibrary tryToFit(Query obj,int column)throws Exception{
		String type=obj.res.getMetaData().getColumnTypeName(column);
		for(int i=0;i<Static.tranlationLibraryTypes.length;i++){
			if(Static.tranlationLibraryTypes[i].checkCompatibility(type, obj.res,column)){
				return Static.tranlationLibraryTypes[i].buildUp(obj.res,column);
			}
		}
		return null;
	}
	/**
	 * Match an object definition to a translation library type using its definition on a default line
	 */
	public static TranslationLibrary tryToFitType(Query obj,int column, DBManager db)throws Exception{
		ResultSet r=obj.getFirstLine(db);
		try{
			String type=obj.res.getMetaData().getColumnTypeName(column);
			for(int i=0;i<Static.tranlationLibraryTypes.length;i++){
				if(Static.tranlationLibraryTypes[i].checkCompatibility(type, r,column)){
					return Static.tranlationLibraryTypes[i];
				}
			}
			return null;
		}finally{
			ConnectionManager.freeConnection(r);
		}
	}
	
	/**
	 * Builds a calendar from year, month, day, hour, minute and second strings
	 */
	public static Calendar extractCalendar(ArrayList<String> source){
		Calendar t1=Calendar.getInstance();
		t1.set(Calendar.YEAR, new Double(source.get(0)).intValue());
		t1.set(Calendar.MONTH, new Double(source.get(1)).intValue()-1);
		t1.set(Calendar.DAY_OF_MONTH, new Double(source.get(2)).intValue());
		t1.set(Calendar.HOUR_OF_DAY, new Double(source.get(3)).intValue());
		t1.set(Calendar.MINUTE, new Double(source.get(4)).intValue());
		t1.set(Calendar.SECOND, new Double(source.get(5)).intValue());
		t1.set(Calendar.MILLISECOND, 0);
		return t1;
	}
}
