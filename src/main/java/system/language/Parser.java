/*
 * Splits a script into statements, turns each into a call and runs it through DMQLVisitor,
 * collecting the result and any errors. directExecute first rewrites the script through MetaCall,
 * then splits it on separator and parses each piece. parse recognises the CREATE RESULT TABLE
 * header and lets callParser extract the destination table, operator, parenthesised FROM sources
 * and WHERE parameters; any other statement becomes an SQLCall. callParser runs each source
 * through directExecute again, so a source is itself a full script.
 */
package system.language;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

import system.controller.Controller;
import system.dbmanager.DBManager;
import system.dbmanager.MetaCall;

public class Parser {

	private static Logger log = Logger.getLogger(Parser.class);
	DBManager db = null;
	Controller c = null;
	/**
	 * Statements are delimited by a line holding only @; for example, "a\n@\nb" gives two
	 * statements.
	 */
	public static String separator ="\n@\n";
	public String lastQuery="";


	public Parser(DBManager db,Controller c){
		this.db = db;
		this.c = c;
	}

	public Collection<Object> execute( String query) {
		return directExecute( query);
	}

	public Collection<Object> directExecute(String query) {
		MetaCall mc = new MetaCall();
		query = mc.globalcreate(query, db);
		String[] queries = this.getQuerySequence(query);
		ArrayList<Object> result = new ArrayList<Object>();
		int err = 0;
		String list = "SQL errors:\n";
		boolean exception = false;
		for (int i=0;i<queries.length;i++) {
			// Blank pieces are skipped. If the last piece is blank, no result is added for it, so
			// the list may hold only an error entry or nothing.
			if ( queries[i].trim().compareTo("") == 0) continue;
			AbstractOperator call = this.parse( queries[i]);
			lastQuery=((AbstractQueryOperator) call).query;
			Object r = null;
			try {

				r = call.accept(new DMQLVisitor(db,c,this));
			}catch ( SQLException e) {
				// Exceptions with SQLState 02000 or no state are dropped silently. Others are
				// listed with their statement index, and they count toward err only when the call
				// is not flagged ignoreError.
				if (e.getSQLState()!=null && (e.getSQLState().compareTo("02000")!=0)) {
					if (!call.ignoreError) err++;
					list+= " "+i+") "+e.getMessage()+"\n";
					exception = true;		
				}				
			}
			// Only the last statement's result is returned, and it is null if that statement
			// failed. Earlier results are cast to Query and closed to release their connections.
			if (i==queries.length-1) result.add( r);
			else if (r!=null) ((Query) r).close();
		}
		// The error entry follows the last result, so callers read index 1 for errors. It is
		// TO_VISUALIZE if any error was not ignorable.
		if (err > 0)
			result.add( new DMQLException(list, DMQLException.TO_VISUALIZE));
		else if (exception)
			result.add( new DMQLException(list, DMQLException.TO_IGNORE_VISUALIZE));
		return result;
	}

	public AbstractOperator parse( String query) {
		AbstractOperator call = null;
		query = query.trim();

		MetaCall mc = new MetaCall();
		query  = mc.create(query);


		// callParser returns the call it was given on every path, so the null check below catches
		// only statements without the header.
		if (query.toUpperCase().startsWith( StaticLang.MINING_HEADER)) 			
			call = callParser( query, new PluginCall( query), StaticLang.MINING_HEADER, StaticLang.MINING_P1);


		if (call == null) 
			call = new SQLCall(query);	

		call.ignoreError = mc.ignoreError;
		call.append = mc.append;

		log.info("Parsing: "+query.replaceAll("\n", " "));

		return call;
	}

	public MetaCall metaCall( String query) {
		MetaCall metacall = null;
		return metacall;
	}

	public String[] getQuerySequence( String query) {
		return query.split(separator);
	}

	public AbstractOperator callParser( String query, AbstractOperator call, String HEADER, String P1) {

		boolean verbose = false;
		try {
			String _query = query.trim();
			if ( P1!=null ) {
				// Keywords are found at their first occurrence in the upper-cased text. For
				// "CREATE RESULT TABLE t EXECUTING op FROM (select 1)", tableName is t and
				// operatorName is OP.
				call.tableName = _query.substring( _query.toUpperCase().indexOf(HEADER) + HEADER.length(), _query.toUpperCase().indexOf( P1)).trim();
				if (verbose) System.out.println("tableName = "+call.tableName);
				call.operatorName = _query.substring( _query.toUpperCase().indexOf(P1) + P1.length(), _query.toUpperCase().indexOf( StaticLang.P2)).trim().toUpperCase();
				if (verbose) System.out.println("operatorName = "+call.operatorName);
			}
			else {
				// Without P1, everything between the header and FROM is the table name.
				call.tableName = _query.substring( _query.toUpperCase().indexOf(HEADER) + HEADER.length(), _query.toUpperCase().indexOf( StaticLang.P2)).trim();
				if (verbose) System.out.println("tableName = "+call.tableName);
			}

			String subquery = _query.substring( _query.toUpperCase().indexOf( StaticLang.P2) + StaticLang.P2.length(), _query.toUpperCase().length()).trim();
			int countOpen = 0, countClose = 0;
			int startChar=0;
			boolean comma=false;

			ArrayList<String> subqueries = new ArrayList<String>();

			// collect the comma-separated, parenthesised source queries following FROM
			for (int i=0;i<subquery.length();i++) {
				// A comma at depth zero after a source permits another parenthesised source. A
				// depth-zero parenthesis without that comma ends collection; in "(a),(b) WHERE
				// x(1)", only a and b are taken.
				if (countOpen==0 && subqueries.size()>0 && subquery.charAt( i)==',') comma = true;
				if (subquery.charAt( i)=='(') { 
					if (countOpen==0 && subqueries.size()>0 && !comma) break;
					comma = false;
					if (countOpen==0) startChar = i+1;				
					countOpen++;
				} 
				if (subquery.charAt( i)==')') {
					countClose++;
				} 
				// When the open and close counts match, the text inside the outer parentheses is
				// one source; for example, "(select f(x) from t)" gives "select f(x) from t".
				if (countOpen == countClose && countOpen!=0) {
					
					String t = subquery.substring( startChar, i);
					subqueries.add( t);
					countOpen = 0; countClose = 0;
				}

			}


			for (int i=0;i<subqueries.size();i++) {

				// Element 0 of each source's result is taken as its Query. The source text is then
				// removed from _query, so a WHERE inside a source is not found by the check below.
				Query q = (Query) directExecute( subqueries.get(i).trim()).toArray()[0];
				q.query = subqueries.get(i).trim();
				call.data.addSource( q);
				_query = _query.replace(subqueries.get(i),"");

			}
			if (_query.toUpperCase().contains(StaticLang.P3)) {
				// The split on AND is case-sensitive. Only parameters prefixed with the operator
				// name and a dot are kept, and values are upper-cased except for SOURCE_PATTERN;
				// for example, "OP.minSup = low" stores MINSUP as LOW.
				String[] params = _query.substring( _query.toUpperCase().indexOf(StaticLang.P3)+StaticLang.P3.length(), _query.length()).trim().split(StaticLang.P4);

				for (int i=0;i<params.length;i++) {

					if (params[i].trim().startsWith( call.operatorName+".")){
						String[] r = params[i].replaceAll(call.operatorName+".", "").split("=",2);
						String p = r[1].trim(); 
						String k = r[0].trim().toUpperCase();
						if (k.compareTo("SOURCE_PATTERN")!=0) p = p.toUpperCase(); 
						call.otherParams.put( k, p);
						if (verbose) System.out.println("param ("+r[0].trim().toUpperCase()+") "+r[1].trim().toUpperCase());
					}
				}

				return call;
			}
			else return call;
		}catch (Exception ex) { c.raiseError( new DMQLException("PARSER: Error parsing the query", DMQLException.TO_VISUALIZE)); }
		return call;
	}



}
