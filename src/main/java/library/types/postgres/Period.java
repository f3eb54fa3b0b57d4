/*
 * Maps a PostgreSQL composite of begin timestamp and duration in seconds onto data, a pair of
 * begin and end field lists (year, month, day, hour, minute, second). buildUp parses the column
 * text into a new Period and derives the end from begin plus duration. getSQLValue reverses this,
 * writing a ROW from the begin time and the end-minus-begin difference.
 */
package library.types.postgres;

import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import library.shape_types.PeriodType;
import library.shape_types.SimpleType;
import library.types.TranslationLibrary;

public class Period extends library.types.Period {

	/**
	 * Returns the live pair, not a copy.
	 */
	public Pair<ArrayList<String>, ArrayList<String>> getUTab() {
		return data;
	}

	@Override
	public boolean InitializeTable(Statement st, String name) {
		return false;
	}

	@Override
	public boolean Materialize(Statement st, String name, String id) {
		return false;
	}

	@Override
	public TranslationLibrary buildUp(final ResultSet rs, final int columnId) throws Exception {
        String s = rs.getString(columnId);
        SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The text is split on the comma between the two fields. Quotes and the opening
        // parenthesis are stripped from the timestamp part, and the closing parenthesis from the
        // duration part.
        String[] token = s.split(",");
        Calendar cb = Calendar.getInstance();
    	cb.setTime(d.parse(token[0].replace("\"","").replace("(","")));
        double duration = Double.valueOf(token[1].replace(")",""));
        Calendar ce = Calendar.getInstance();
        // The duration is truncated to whole seconds before scaling to milliseconds, so 90.5 gives
        // an end 90000 ms after the begin.
        ce.setTimeInMillis(cb.getTimeInMillis() + new Double(duration).longValue()*new Double(1000).longValue());
        ArrayList<String> ab = new ArrayList<String>();
        ArrayList<String> ae = new ArrayList<String>();
        ab.add(cb.get(Calendar.YEAR)+"");
        // Calendar months start at 0, hence the +1 here and in the end list.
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
        Pair<ArrayList<String>,ArrayList<String>> r = new Pair<ArrayList<String>,ArrayList<String>>();
        r.setFirst(ab);
        r.setSecond(ae);
        Period per = new Period();
        per.data = r;
        return per;    
	}

	public String getBindDbType() {
		return "period";
	}

	public String getName() {
		return "PERIOD";
	}

	public String getSQLValue() {
		String s = "ROW(TIMESTAMP '";
		Calendar cb = TranslationUtils.extractCalendar(data.getFirst());
		Calendar ce = TranslationUtils.extractCalendar(data.getSecond());
		SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		s+= d.format(cb.getTime())+"',";
		// For example, begin and end 90000 ms apart are written as 90.0, which buildUp reads back
		// as the same end.
		s+=((ce.getTimeInMillis() - cb.getTimeInMillis()) / 1000.0)+")"; //Duration is in seconds
		return s;
	}

	@Override
	public SimpleType getShape() {
		return new PeriodType(this);
	}
	
	/**
	 * Only the type name matters: it must equal "period" exactly, and the result set and column
	 * are not read.
	 */
	public boolean checkCompatibility(String type, ResultSet obj, int col) {
		if(getBindDbType().compareTo(type) == 0)
			return true;
		else
			return false;		
	}
}
