/*
 * Turns trajectory sequences from the upstream query into a text input file, runs the external
 * MiSTA miner on it, and parses its MiSTA.output file into patterns with time intervals. Each
 * pattern is written as one TAS row into the destination table. setParams must run first because
 * it supplies the parameters, destination table name and database manager that execute relies on.
 * The NO_WRITE, NO_EXECUTE and NO_DELETE flags let a run reuse existing files or keep them
 * afterwards.
 */
package library.plugins;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import library.types.postgres.Pair;

import org.apache.log4j.Logger;

import system.dbmanager.DBManager;
import system.dbmanager.Static;
import system.language.ExternalCall;
import system.language.Query;
import system.rabbit.Guichannel;

/**
 * This class handles the MiSTA execution, formats output, manages subphisical
 * operator and other operations.
 * 
 */
public class MiningOperator_Mista implements GenericPlugin {

	/**
	 * log4j Logger. See configuration file to setup logging output.
	 */
	private static Logger log = Logger.getLogger(MiningOperator_Mista.class);

	/**
	 * Parameters Hashtable.
	 */
	private Hashtable<String, Object> params;
	/**
	 * DBConnection Manager. You can use it to get a connection or use the
	 * simpleQuery method.
	 */
	private DBManager db;

	/**
	 * tableName is used to store final result.
	 */
	private String tableName;

	/**
	 * If true, the temporary MiSTA input and output files are not deleted
	 * after the run.
	 */
	private Boolean no_del = false;

	/**
	 * Builds MiSTA Commandline parameters.
	 * 
	 * @return CommandLine string.
	 * @throws Exception
	 */
	private String buildCommandLine(String trajectoryFileName) throws Exception {
		// The executable path, input file, SUPPORT and TIME are positional arguments. TIME is
		// dereferenced, so a missing TIME throws, while a missing SUPPORT is appended as the text
		// null.
		String s = "Miner\\Mista.exe .\\" + trajectoryFileName + " " + params.get("SUPPORT") + " "
				+ params.get("TIME").toString();

		for (Enumeration<String> en = params.keys(); en.hasMoreElements();) {
			String key = en.nextElement();
			// Keys starting with "*" hold internal objects, and the listed names are consumed by
			// this class, so neither is passed to the miner. Any other key is passed, in Hashtable
			// enumeration order rather than insertion order; for example MAX_GAP=3 becomes "
			// -max_gap 3".
			if (!key.startsWith("*") && key.compareTo("SUPPORT") != 0 && key.compareTo("ONLY_SPATIAL") != 0
					&& key.compareTo("TIME") != 0 && key.compareTo("REGIONS") != 0
					&& key.compareTo("NO_WRITE") != 0 && key.compareTo("NO_DELETE") != 0
					&& key.compareTo("NO_EXECUTE") != 0) {
				s += " -" + key.toLowerCase() + " " + params.get(key);
			}
		}
		log.info("Commandline: " + s);
		return s;
	}

	/**
	 * Builds MiSTA Commandline parameters for Apple.
	 * 
	 * @return CommandLine string.
	 * @throws Exception
	 */
	private String buildCommandLineMac(String trajectoryFileName) throws Exception {
		// Same as buildCommandLine but with a forward-slash executable path.
		String s = "./Miner/Mista ./" + trajectoryFileName + " " + params.get("SUPPORT") + " "
				+ params.get("TIME").toString();

		for (Enumeration<String> en = params.keys(); en.hasMoreElements();) {
			String key = en.nextElement();
			if (!key.startsWith("*") && key.compareTo("SUPPORT") != 0 && key.compareTo("ONLY_SPATIAL") != 0
					&& key.compareTo("TIME") != 0 && key.compareTo("REGIONS") != 0
					&& key.compareTo("NO_WRITE") != 0 && key.compareTo("NO_DELETE") != 0
					&& key.compareTo("NO_EXECUTE") != 0) {
				s += " -" + key.toLowerCase() + " " + params.get(key);
			}
		}
		log.info("Commandline: " + s);
		return s;
	}

	/**
	 * Builds MiSTA Commandline parameters for Linux distributions.
	 * 
	 * @return CommandLine string.
	 * @throws Exception
	 */
	private String buildCommandLineLinux(String trajectoryFileName) throws Exception {
		// Same as buildCommandLine but with a forward-slash path to the Mista_l executable.
		String s = "./Miner/Mista_l ./" + trajectoryFileName + " " + params.get("SUPPORT") + " "
				+ params.get("TIME").toString();

		for (Enumeration<String> en = params.keys(); en.hasMoreElements();) {
			String key = en.nextElement();
			if (!key.startsWith("*") && key.compareTo("SUPPORT") != 0 && key.compareTo("ONLY_SPATIAL") != 0
					&& key.compareTo("TIME") != 0 && key.compareTo("REGIONS") != 0
					&& key.compareTo("NO_WRITE") != 0 && key.compareTo("NO_DELETE") != 0
					&& key.compareTo("NO_EXECUTE") != 0) {
				s += " -" + key.toLowerCase() + " " + params.get(key);
			}
		}
		log.info("Commandline: " + s);
		return s;
	}

	/**
	 * Main methods that first of all creates the input text file for MiSTA, then
	 * executes it with the appropiate command, handles it's output, and formats the
	 * output into models.
	 */

	@SuppressWarnings("unused")
	@Override
	public void execute() throws Exception {
		/** Get result from the previous subphysical operator. */
		Query t = (Query) params.get("*DATASOURCE");

		/** Write the MiSTA input file. */
		BufferedWriter out = null;
		Boolean no_write = false;
		Boolean no_exec = false;
		
		/** Custom arguments parsing */
		try {
			// If a key is absent, toString throws and the flag keeps its default. Boolean.valueOf
			// gives true only for "true" in any case, so any other value counts as false.
			no_write = Boolean.valueOf(params.get("NO_WRITE").toString());
		}
		catch (Exception e) {}
		
		try {
			no_exec = Boolean.valueOf(params.get("NO_EXECUTE").toString());
		}
		catch (Exception e) {}
		
		try {
			no_del = Boolean.valueOf(params.get("NO_DELETE").toString());
		}
		catch (Exception e) {}
		
		int count = 0;
		
		// Column 2 of each row has the form "SEQ: t1 item t2 item ...". Items that share a time
		// stay in one group, and a time change starts a new group after " * ". For example "SEQ: 1
		// A 1 B 4 C" is written as " 1 A B * 4 C #".
		if (!no_write) {
			out = new BufferedWriter(new FileWriter(tableName + ".txt"));
	
			while (t.res.next()) {
				count++;
				String tran = t.res.getString(2);
				tran = tran.replaceFirst("SEQ: ", "");
				tran = tran.replace("'", "");
				String[] token = tran.split(" ");
	
				int extime = -1;
				// Tokens are read in time/item pairs, so an odd token count makes token[i + 1]
				// throw.
				for (int i = 0; i < token.length; i = i + 2) {
					int time = new Integer(token[i]);
					String item = token[i + 1];
					if (i != 0) {
						if (time != extime)
							out.write(" * " + time);
					} else {
						out.write(" " + time);
					}
					out.write(" " + item);
					extime = time;
				}
				out.write(" #\n");
			}
			out.close();
		}
		/** Calls MiSTA. */
		
		if (! no_write && ! no_exec){
			// All three platform command lines are handed to ExternalCall. The file is skipped
			// whenever writing is skipped, so MiSTA.output must already exist in that case.
			ExternalCall extCall = new ExternalCall(buildCommandLine(tableName + ".txt"), 
					                                buildCommandLineMac(tableName + ".txt"), 
					                                buildCommandLineLinux(tableName + ".txt")); 
			extCall.exec();
		}
		/** Read the MiSTA output and store it. */
		BufferedReader in = new BufferedReader(new FileReader("MiSTA.output"));
		boolean eof = false;

		/** Parse Input; empty lines are skipped. */
		String str;
		// The first non-empty line is read here and is never parsed. Each loop pass reads the next
		// non-empty line and parses that one instead.
		do str = in.readLine(); while ("".equals(str));
		/** Models */
		ArrayList<Pair<ArrayList<String>, ArrayList<Pair<String, String>>>> models = new ArrayList<Pair<ArrayList<String>, ArrayList<Pair<String, String>>>>();
		ArrayList<String> pattern = new ArrayList<String>();
		ArrayList<Pair<String, String>> times = new ArrayList<Pair<String, String>>();
		count = 0;

		ArrayList<Integer> multiple = new ArrayList<Integer>();

		while (!eof) {
			count++;
			if (str == null) {
				eof = true;
			} else {
				if (str.compareTo("") != 0) {
					do str = in.readLine(); while ("".equals(str));
					if (str == null) {
						eof = true;
					} else if (str.startsWith(" ")) {
						if (pattern.size() >= 2) {
							boolean remove = false;
							times = new ArrayList<Pair<String, String>>();
							// Everything after the first "[" is split on "]", so " [1,5][2,8]"
							// yields "1,5" and "2,8".
							String[] temp = str.replace("[", "!").split("!", 2)[1].replace("!", "")
									.replace("[ \t]", "").split("]");
							// There is one more group than there are intervals. A group of n
							// regions first adds n-1 (0,0) gaps. For example, header "(A B) (C)"
							// with " [1,5]" gives times [(0,0),(1,5)], one gap per adjacent region
							// pair.
							for (int i = 0; i < temp.length + 1; i++) {
								if ((multiple.get(i)) > 1) {
									for (int o = 1; o < multiple.get(i); o++)
										times.add(new Pair<String, String>("0", "0"));
								}
								if (i < temp.length) {
									String[] h = temp[i].split(",");
									times.add(new Pair<String, String>(h[0].trim(), h[1].trim()));
								}
							}
							models.add(new Pair<ArrayList<String>, ArrayList<Pair<String, String>>>(pattern, times));
						}
					} else {
						// A header such as "(A B) (C) : 12" is cut at ":", stripped of "(" and
						// split on ")". This gives pattern [A,B,C] and group sizes [2,1].
						multiple.clear();
						pattern = new ArrayList<String>();
						String[] regions_supp = str.split(":");
						String[] regions_seq = regions_supp[0].replace("(", "").trim().split("\\)");
						for (int i = 0; i < regions_seq.length; i++) {
							String[] t2 = regions_seq[i].trim().split(" ");
							if (t2.length != 1) {
								for (int o = 0; o < t2.length; o++)
									pattern.add(t2[o].trim());
							} else
								pattern.add(regions_seq[i].trim());
							multiple.add(t2.length);
						}
					}
				}
			}
		}
		in.close();
		log.info("Models Loaded: " + models.size());
		/** Result storage into the Database . */
		ArrayList<String[]> result = new ArrayList<String[]>();

		// The table is created even when no models were parsed, in which case no rows are stored.
		db.initStore(tableName, "(id " + Static.text + ", tas " + Static.clob + ")");
		for (int i = 0; i < models.size(); i++) {
			String[] obj = new String[2];
			// The id is the model's position in the list. The TAS text joins regions with
			// "(start,end)> ", so the example above becomes "TAS: A (0,0)> B (1,5)> C ".
			obj[0] = "'" + i + "'";
			String s = "TAS: ";
			pattern = models.get(i).getFirst();
			times = models.get(i).getSecond();
			for (int p = 0; p < pattern.size(); p++) {
				s += pattern.get(p) + " ";
				if (p < pattern.size() - 1)
					s += "(" + times.get(p).getFirst() + "," + times.get(p).getSecond() + ")> ";
			}
			obj[1] = "'" + s + "'";
			result.add(obj);
			// The buffer is flushed once it exceeds COMMIT_SIZE or at the last model, so no model
			// is left unstored.
			if (result.size() > Static.COMMIT_SIZE || (i == models.size() - 1)) {
				db.setNewBuffer(result.toArray());
				db.storeData(tableName);
				result = new ArrayList<String[]>();
				System.gc();
			}
		}

		/** Removes temporary input and output files. */
		if (! no_write && !no_exec) {
			// Cleanup happens only when this run both wrote and executed. NO_DELETE keeps the
			// input and output files, but MiSTA.dump.000 is deleted either way.
			File d = null;
			if (!no_del) {
				d = new File(tableName + ".txt");
				d.delete();
	
				d = new File("MiSTA.output");
				d.delete();
				
			}
			d = new File("MiSTA.dump.000");
			d.delete();			
		}
	}

	@Override
	public void setParams(Hashtable<String, Object> params) throws Exception {
		this.params = params;
		// A missing *DESTINATION throws here, before execute can run.
		tableName = params.get("*DESTINATION").toString();
		db = (DBManager) params.get("*DBMANAGER");
	}

	@Override
	/** There's nothing to do here! */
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
