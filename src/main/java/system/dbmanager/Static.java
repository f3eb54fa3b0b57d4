/*
 * Holds database tuning constants and SQL dialect words (type names, limit keyword, timestamp
 * function); the words stay empty strings until Initialize fills them with PostgreSQL spellings.
 */
package system.dbmanager;

public class Static {
	public static  int FETCH_SIZE = 1000;
	 public static final int MAX_POINTS = Integer.MAX_VALUE;
	 public static final int POOLSIZE = 12;
	 public static  int COMMIT_SIZE = 1000;
	 public static String text="";
	 public static String numeric="";
	 public static String date="";
	 public static String clob="";
	 public static String get_token="";
	 public static String to_date="";
	 public static String limit="";
	 public static String dual="";
	public static boolean blockgeo= false;
	
	public static void Initialize() {
				text="text";
				numeric="numeric";
				date="timestamp";
				clob="text";
				limit="LIMIT ";
				get_token = "get_token";
				to_date = "to_timestamp";
				dual="";
	}
	
	
	/**
	 * Divides the expression's epoch seconds by 86400, so a timestamp one and a half days after
	 * the epoch gives 1.5.
	 */
	public static String date_to_days(String string) {
		String s="";
		s="EXTRACT(EPOCH from "+string+")/86400.0";
		return s;
	}
}
