/*
 * Reads directives that start with '#' on the first line of a query text. create sets the
 * ignoreError and append flags and strips the directive line. globalcreate expands a LOOP ON
 * header into one copy of the body for each value its query returns.
 */
package system.dbmanager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

import system.language.Parser;
import system.language.Query;

public class MetaCall{
	private static Logger log = Logger.getLogger(MetaCall.class);
	public boolean ignoreError=false;
	public boolean append=false;
	
	public String create(String query){
		String q = query;
		String [] seg = query.trim().split("\n",2);
		// Upper-casing makes directive matching case-insensitive. The flags are only ever set
		// here, never reset, so they stay set for later calls.
		seg[0] = seg[0].toUpperCase();
		if (seg[0].startsWith(StaticMeta.META_START + StaticMeta.IGNORE_ERROR)) ignoreError = true;
		if (seg[0].startsWith("#TIME")) System.out.println(System.currentTimeMillis());
		if (seg[0].startsWith(StaticMeta.META_START + StaticMeta.APPEND)) append = true;
		// Any '#' first line is dropped, including unknown directives, so the body must start on a
		// later line.
		if (seg[0].startsWith(StaticMeta.META_START)) q= seg[1];

		return q;
	}
	
	public static final String REMOTE_EXECUTION="";
	public String clear(String source){
		
			// To remove the ignore-error statement
			String[] seg = source.trim().split("\n",2);
			
			for (int i=0; i<seg.length; i++){
				String r=seg[i].toUpperCase();
				if (r.startsWith(StaticMeta.META_START + StaticMeta.IGNORE_ERROR)) seg[i] = "";
			}
			
			source="";
			for (int i=0; i<seg.length; i++){
				source+=seg[i]+"\n";
			}
			source = source.trim();
			return source;
			
	}
	public String globalcreate(String query, DBManager db){
		try {
			// Search for the LOOP statement
			if ( query.trim().startsWith(StaticMeta.META_START + StaticMeta.LOOP)){
				String nquery = null;
				// Extracting the meta query
				String line = query.trim().split("\n")[0];
				// The set query is whatever follows LOOP ON on the header. For example, '#LOOP ON
				// select n from t' gives ' select n from t'.
				String set = line.split(StaticMeta.LOOP)[1];
				String	r = query.trim().split("\n",2)[1];
				log.info("Meta Query "+ StaticMeta.LOOP+" "+set);
				Query q=db.execQuery(set);
				ArrayList<String> values = new ArrayList<String>();
				try{
					while(q.res.next()){
						values.add(q.res.getString(1));
					}
				}finally{
					// The pooled connection bound to this result set is freed even if reading
					// fails.
					ConnectionManager.freeConnection(q.res);
				}
				log.info("Meta Query #Values: "+values.size());
				// Every '#1' in the body is replaced by the value, and quoteReplacement keeps '$'
				// and backslash literal. For example, values a and b with body 'drop table #1'
				// give separator+'drop table a'+separator+'drop table b'. With no values, null is
				// returned.
				for (int i=0; i<values.size(); i++){
					if (nquery!=null)nquery+= Parser.separator+r.replaceAll(StaticMeta.LOOP_PLACEHOLDER, Matcher.quoteReplacement(values.get(i)));
					else nquery= Parser.separator+r.replaceAll(StaticMeta.LOOP_PLACEHOLDER, Matcher.quoteReplacement(values.get(i)));
				}
				log.info("Meta Query computation done");
				return nquery;
			}
		}catch (SQLException e) {
			e.printStackTrace();
			throw new IllegalStateException(e.getMessage(), e);
		}
		return query;
	}
	
}
