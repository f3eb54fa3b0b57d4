/*
 * Turns rows of begin/end timestamp strings into Period records and stores them in the destination
 * table. Each row is parsed with SOURCE_PATTERN. If PARTITION is at most zero, the whole interval
 * becomes one period keyed by the row's own id. Otherwise it is cut into consecutive windows of
 * PARTITION seconds with sequential ids. All periods are buffered in memory and written in one
 * store call at the end.
 */
package library.plugins;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

import library.types.Period;
import library.types.postgres.Pair;

import system.dbmanager.DBManager;
import system.language.PluginCall;
import system.rabbit.Guichannel;

public class PeriodBuilder implements GenericPlugin {

	
	private PluginCall call;
	private String tableName;
	private Hashtable<String, Object> params;
	private DBManager db;

	@Override
	public void setParams(Hashtable<String, Object> params) throws Exception {
		this.params = params;
		db = (DBManager) params.get("*DBMANAGER");
		tableName = (String) params.get("*DESTINATION");
		call = (PluginCall) params.get("*CALL");
		
	}

	@Override
	public void execute() throws Exception {
		try{
			ArrayList<Object> ids = new ArrayList<Object>();
			Period p = Period.getInstance();
			db.initStore(p,call.tableName);
			ArrayList<Period> results = new ArrayList<Period>();
			int c = 0;
			while(call.data.next(0)){
				Pair<ArrayList<String>, ArrayList<String>> r = null; 
				
				// Begin and end timestamps are read from columns 2 and 3 of source 0; column 1
				// supplies the id in whole-interval mode.
				String b = call.data.getString(0,2);
				String e = call.data.getString(0,3);
				String pattern = (String)call.otherParams.get("SOURCE_PATTERN");
				if(pattern==null)
					pattern = "yyyy/MM/dd HH:mm:ss";
				String sub = (String)call.otherParams.get("PARTITION");
				if(sub==null)
					sub = "0";
				// PARTITION is a window length in seconds; a non-numeric value throws
				// NumberFormatException.
				int subv = Integer.valueOf(sub);
				SimpleDateFormat formatter = new SimpleDateFormat(pattern);
				Calendar cb = Calendar.getInstance();
				cb.setTime(formatter.parse(b));
				Calendar ce = Calendar.getInstance();
				ce.setTime(formatter.parse(e));
				System.out.println(subv);
				if(subv<=0){
					r = createPeriod(cb,ce,formatter);
					ids.add(call.data.getInteger(0, 1));
					Period p_ = Period.getInstance();
					p_.data = r;
					results.add(p_);
				} else {
					// Windows start at the begin time and end subv-1 seconds later, so they do not
					// overlap. With subv 60 and 10:00:00 to 10:02:30, the windows are
					// 10:00:00–10:00:59, 10:01:00–10:01:59 and 10:02:00–10:02:59, and the last one
					// runs past the end.
					while(cb.before(ce)){
						Calendar cbn = Calendar.getInstance();
						cbn.setTime(cb.getTime());
						cbn.add(Calendar.SECOND, subv-1);
						r = createPeriod(cb,cbn,formatter);
						// Window ids come from counter c, which keeps counting across rows rather
						// than restarting per row.
						ids.add(c);
						Period p_ = Period.getInstance();
						p_.data = r;
						results.add(p_);
						c++;
						cb.add(Calendar.SECOND, subv);
					}
				}
			}
			db.setNewBuffer(results.toArray());
			// ids and results grow together, so each id lines up with the period at the same
			// position.
			db.storeData(call.tableName, ids.toArray());
		} catch (Exception e){
			throw e;
		}
	}

	/**
	 * Produces two six-element lists of year, month, day, hour, minute and second strings for the
	 * start and end calendars.
	 */
	public Pair<ArrayList<String>, ArrayList<String>> createPeriod(Calendar cb,Calendar ce, SimpleDateFormat formatter) throws ParseException {
		ArrayList<String> ab = new ArrayList<String>();
		ArrayList<String> ae = new ArrayList<String>();
		
		
		
		ab.add(cb.get(Calendar.YEAR)+"");
		// Calendar months are zero-based, so one is added to store January as 1.
		ab.add((cb.get(Calendar.MONTH)+1)+"");
		ab.add(cb.get(Calendar.DAY_OF_MONTH)+"");
		ab.add(cb.get(Calendar.HOUR_OF_DAY)+"");
		ab.add(cb.get(Calendar.MINUTE)+"");
		ab.add(cb.get(Calendar.SECOND)+"");

		ae.add(ce.get(Calendar.YEAR)+"");
		ae.add((ce.get(Calendar.MONTH)+1)+"");
		ae.add(ce.get(Calendar.DAY_OF_MONTH)+"");
		ae.add(ce.get(Calendar.HOUR_OF_DAY)+"");
		ae.add(ce.get(Calendar.MINUTE)+"");
		ae.add(ce.get(Calendar.SECOND)+"");
		
		Pair<ArrayList<String>, ArrayList<String>> r = new Pair<ArrayList<String>, ArrayList<String>>();
		r.setFirst(ab);
		r.setSecond(ae);
		return r;
	}
	
	@Override
	public void storeResult() throws Exception {
	}

	@Override
	public ArrayList<String> getParameters() {
		return null;
	}

	@Override
	public ArrayList<String> getTablesResult() {
		return null;
	}

	@Override
	public void setGuiChannel(Guichannel gch) {
		
	}
}
