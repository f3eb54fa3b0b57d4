/*
 * Turns raw GPS rows into trajectories. main either prints the accepted configuration keys or
 * points the instance at a properties file and calls process. process reads connection settings
 * and column names from that file, puts them in the static fields of ConnectionManager, and
 * queries the user id, longitude, latitude and time columns of the configured input. It hands that
 * Query, the DBManager, the output table name and any optional filter settings found in the file
 * to MovingPointBuilder, which executes and stores the result. Both success and failure end the
 * JVM through System.exit.
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import library.plugins.MovingPointBuilder;
import library.types.Static;

import system.dbmanager.ConnectionManager;
import system.dbmanager.DBManager;
import system.dbmanager.Factory;
import system.language.Query;

public class TrajectoryBuilder {
	public static String url_param = "URL";
	public static String user_param = "USER";
	public static String pass_param = "PASSWORD";
	public static String inputTable_param = "INPUT_QUERY";
	public static String uid_param = "USER_ID";
	public static String lon_param = "LON";
	public static String lat_param = "LAT";
	public static String time_param = "TIME";
	public static String outputTable_param = "OUTPUT_TABLE";

	
	/**
	 * Optional keys, used both as names in the configuration file and as keys of the hashtable
	 * handed to MovingPointBuilder.
	 */
	protected static final String IGNORE_NOISE = "IGNORE_NOISE";
	protected static final String IGNORE_ONE_POINT = "IGNORE_ONE_POINT";
	private static final String MAX_TIME_GAP = "MAX_TIME_GAP";
	protected static final String MAX_SPEED = "MAX_SPEED";
	protected static final String MIN_SPEED = "MIN_SPEED";
	protected static final String REMOVE_REDUNDANCY = "REMOVE_REDUNDANCY";
	protected static final String MIN_SPACE_GAP = "MIN_SPACE_GAP";
	protected static final String MAX_SPACE_GAP = "MAX_SPACE_GAP";	
	

	/**
	 * Keys and their descriptions are kept at matching indices, so main can print them pairwise.
	 */
	ArrayList<String> params = new ArrayList<String>();
	ArrayList<String> params_descr = new ArrayList<String>();
	/**
	 * Resolved against the working directory; main replaces it with the first argument.
	 */
	String file = "database.properties";
	
	/**
	 * Entry point: prints the usage when no configuration file is given,
	 * otherwise runs the process with the given configuration file.
	 */
	public static void main(String[] args) throws Exception {
		TrajectoryBuilder tb = new TrajectoryBuilder();
		// The help flags are matched case-insensitively; with no argument the usage is printed as
		// well.
		if (args.length == 0 || args[0].equalsIgnoreCase("--help")
				|| args[0].equalsIgnoreCase("-h")) {

			tb.setInputParameters();
			System.out.println("Parameters:");
			System.out.println("TrajectoryBuilder <config_file>");

			System.out
					.println("\nThe configuration file must contain the following <key>=<value>:\n");
			for (int i = 0; i < tb.params.size(); i++) {
				System.out.println("    " + tb.params.get(i) + " = "
						+ tb.params_descr.get(i));
			}
			System.out.println("\n ");
			System.exit(0);
			return;
		}
		tb.file = args[0];
		tb.process();
	}

	public void process() throws Exception {
		System.out.println("Start TrajectoryBuilder (check!)");
		String result = "ERROR";		
		// A required key missing from the file makes getValue call trim on null, so process stops
		// with a NullPointerException before any connection is made.
		String url = getInputParameter(url_param);
		String username = getInputParameter(user_param);
		String password = getInputParameter(pass_param);
		String tablename = getInputParameter(inputTable_param);
		String outputTable = getInputParameter(outputTable_param);
		
		String uid_col = getInputParameter(uid_param);
		String lon_col = getInputParameter(lon_param);
		String lat_col = getInputParameter(lat_param);
		String time_col = getInputParameter(time_param);

		Factory factoryDbManager = Factory.getInstance();	
		ConnectionManager.cur_password = password;
		ConnectionManager.cur_url = url;
		ConnectionManager.cur_user = username;
		// The driver is always PostgreSQL, whatever the configured URL says.
		ConnectionManager.cur_driver = "org.postgresql.Driver";
		ConnectionManager.InitNoFile(10);
		DBManager dbManager = factoryDbManager.createDBManager();

		Static.inizialize();

		// The input value is inserted verbatim as a derived table aliased xx; with the help
		// defaults this gives "Select uid,lon,lat,t from (input) xx", fixing the column order id,
		// lon, lat, time.
		String inputTable = "Select " + uid_col + "," + lon_col + ","+ lat_col + "," + time_col +" from ("+tablename+") xx";
		System.out.println(inputTable);

		Query q = dbManager.execQuery(inputTable);

		// This local table shadows the params field; entries starting with "*" carry objects, the
		// others carry the raw strings from the file.
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("*DBMANAGER", dbManager);
		params.put("*DESTINATION", outputTable);
		params.put("*DATASOURCE", q);

		// optional parameters: missing keys are skipped
		try{
			params.put(IGNORE_NOISE,getInputParameter(IGNORE_NOISE)) ;
		} catch (Exception e) {}
		
		
		try{
			params.put(IGNORE_ONE_POINT,getInputParameter(IGNORE_ONE_POINT));
		} catch (Exception e) {}
		
		try{
			params.put(MAX_TIME_GAP,getInputParameter(MAX_TIME_GAP));
		} catch (Exception e) {}

		try{
			params.put(MAX_SPACE_GAP,getInputParameter(MAX_SPACE_GAP));
		} catch (Exception e) {}
		
		try{
			params.put(MAX_SPEED,getInputParameter(MAX_SPEED));
		} catch (Exception e) {}

		try{
			params.put(MIN_SPEED,getInputParameter(MIN_SPEED));
		} catch (Exception e) {}
		
		try{
			params.put(REMOVE_REDUNDANCY,getInputParameter(REMOVE_REDUNDANCY));
		} catch (Exception e) {}
		
		try{
			params.put(MIN_SPACE_GAP,getInputParameter(MIN_SPACE_GAP));
		} catch (Exception e) {}
		
		// A failure in setParams, execute or storeResult is printed and ends the JVM with exit
		// code 1, before the "done" message.
		MovingPointBuilder mp = new MovingPointBuilder();
		try {
			mp.setParams(params);
			mp.execute();
			mp.storeResult();
		} catch (Exception e2) {
			e2.printStackTrace();
			System.exit(1);
		}
		result = "Select * from " + outputTable;
		System.out.println("Process done. Result in " + outputTable);
		// Reached only when all three builder steps succeed.
		System.exit(0);
	}

	/**
	 * Registers the keys in the order the help text prints them, required connection and column
	 * keys first, then the optional filters.
	 */
	public void setInputParameters() {
		params.clear();

		
		addStringInput(url_param,"The connection url: jdbc:postgresql://<host>:<port>/<database_name>", "");
		addStringInput(user_param,"Username", "");
		addStringInput(pass_param,"Password", "");
		addStringInput(inputTable_param,"The table containing the raw GPS observations. The information required are: <user_id>,<lat>,<lon>,<timestamp>",
				"input");
		addStringInput(uid_param,"The column name for the <user_id>", "uid");
		addStringInput(lon_param,"The column name for the <longitude>", "lon");
		addStringInput(lat_param,"The column name for the <latitude>", "lat");
		addStringInput(time_param,"The column name for the <timestamp>", "t");
		addStringInput(outputTable_param,"The table name for the output table","output");
		
		addStringInput(IGNORE_NOISE,"if the noisy points must be ignored","TRUE" );
		addStringInput(IGNORE_ONE_POINT,"Trajectories composed by a single point will be removed", "TRUE");
		addStringInput(MAX_TIME_GAP,"Maximum time between two points (s)","300");
		addStringInput(MAX_SPACE_GAP,"Maximum Space gap between two points (m)",""+ Double.MAX_VALUE);
		addStringInput(MAX_SPEED,"Maximum speed (m/s)",""+ Double.MAX_VALUE);
		addStringInput(MIN_SPEED,"Minimum speed (m/s)","0");
		addStringInput(REMOVE_REDUNDANCY,"Remove redundant points considering a maximum distance (m)","-1");
		addStringInput(MIN_SPACE_GAP,"Minimum Space gap between two points (m)","0");

	}


	/**
	 * defaultValue is not stored; defaults appear only inside the descriptions a caller writes.
	 */
	private void addStringInput(String key, String description,
			String defaultValue) {
		params.add(key);
		params_descr.add(description);
	}

	private String getInputParameter(String key) throws IOException {
		return getValue(key);
	}
	
	/**
	 * Reopens and parses the whole file on every call, closing the stream through
	 * try-with-resources. A missing file raises an IOException, and the value is trimmed of
	 * surrounding whitespace.
	 */
	public String getValue(String key) throws IOException {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			props.load(in);
		}
		return props.getProperty(key).trim();
	}

}
