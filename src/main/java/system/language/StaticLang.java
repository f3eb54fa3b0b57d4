package system.language;

/*
 * static information about the language
 * */
public class StaticLang {

	//Query Language Begin-Expressions
	public static final String MINING_HEADER="CREATE RESULT TABLE";
	public static final String MINING_P1="EXECUTING";
	public static final String P2="FROM";
	public static final String P3="WHERE";
	public static final String P4="AND";
	
}
