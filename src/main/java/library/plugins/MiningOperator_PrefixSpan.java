package library.plugins;

import algorithm.prefixspan.AlgoPrefixSpanStrings;
import algorithm.prefixspan.Item;
import algorithm.prefixspan.Itemset;
import algorithm.prefixspan.Parameters;
import algorithm.prefixspan.Sequence;
import algorithm.prefixspan.SequenceDatabase;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;

import system.dbmanager.DBManager;
import system.dbmanager.Static;
import system.language.Query;
import system.rabbit.Guichannel;

/**
 * This class handles the PrefixSpan execution, formats output, manages subphisical
 * operator and other operations.
 * 
 */
public class MiningOperator_PrefixSpan implements GenericPlugin {

	/**
	 * log4j Logger. See configuration file to setup logging output.
	 */
	private static Logger log = Logger.getLogger(MiningOperator_PrefixSpan.class);

	/**
	 * Parameters Hashtable.
	 */
	private Hashtable<String, Object> params;
	/**
	 * This variable holds the Connection to the Database
	 */
	private DBManager db;
	private String tableName;

	/**
	 * Main method that builds the sequence database for PrefixSpan from the
	 * input rows, runs the algorithm and stores the found patterns.
	 */
	@SuppressWarnings("unused")
	@Override
	public void execute() throws Exception {
		/** Get result from the previous subphysical operator. */
		Query t = (Query) params.get("*DATASOURCE");

		/** PrefixSpan data. */
		SequenceDatabase sequenceDatabase = new SequenceDatabase();


		int count = 0;

		db.initStore(tableName, "(id " + Static.text + ", tas " + Static.clob + ")");

		while (t.res.next()) {
			count++;
			System.out.println(count);
			String tran = t.res.getString(2);
			tran = tran.replaceFirst("SEQ: ", "");
			tran = tran.replace("'", "");
			String[] token = tran.split(" ");

			int extime = -1;
			Itemset itemset = new Itemset();
			Sequence sequence = new Sequence(count);
			for (int i = 0; i < token.length; i = i + 2) {
				int time = new Integer(token[i]);
				String item = token[i + 1];
				if (i != 0) {
					if (time != extime) {
						sequence.addItemset(itemset);
						itemset = new Itemset();
					}
				}
				Item itemS = new Item(item);
				itemset.addItem(itemS);

				extime = time;
			}
			if (itemset.size() > 0)
				sequence.addItemset(itemset);
			sequenceDatabase.sequences.add(sequence);
		}
		log.info("Database loaded: " + sequenceDatabase.sequences.size());

		Parameters.maxGap = Integer.MAX_VALUE;
		if (params.containsKey("MAX_GAP")) //Parameters are present
			Parameters.maxGap = Integer.valueOf(params.get("MAX_GAP").toString());

		AlgoPrefixSpanStrings algo = new AlgoPrefixSpanStrings(Double.valueOf(params.get("SUPPORT").toString()));
		algo.runAlgorithm(sequenceDatabase);
		log.info("Patterns found: " + algo.patterns.size());
		
		ArrayList<String[]> result = new ArrayList<String[]>();
		for (int p = 0; p < algo.patterns.size(); p++) {
			String[] obj = new String[2];
			obj[0] = "'" + p + "'";
			String s = "TAS: ";
			// the pattern as TasType reads it: items of one itemset 0 apart, next itemset 1 to MAX_GAP positions on
			for (Itemset itemset : algo.patterns.get(p).getItemsets())
				for (int k = 0; k < itemset.size(); k++)
					s += (s.equals("TAS: ") ? "" : k > 0 ? "(0,0)> " : "(1," + Parameters.maxGap + ")> ") + itemset.get(k) + " ";
			obj[1] = "'" + s + "'";
			result.add(obj);
			if (result.size() > Static.COMMIT_SIZE || (p == algo.patterns.size() - 1)) {
				db.setNewBuffer(result.toArray());
				db.storeData(tableName);
				result = new ArrayList<String[]>();
				System.gc();
			}
		}
	}

	@Override
	public void setParams(Hashtable<String, Object> params) throws Exception {
		this.params = params;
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
