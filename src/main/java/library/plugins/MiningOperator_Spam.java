/*
 * Mines sequential patterns: the rows of a query result are written to a text file, an external
 * CP-Spam miner is run on that file, and the patterns it writes back are loaded into a database
 * table. setParams must run before execute, because it fills the fields that the command-line
 * builders and the storing loop read. execute writes "<col1> <col2>" lines to <destination>.txt
 * and hands one command line per platform to ExternalCall. It then parses <destination>.txt.out
 * with SequenceReader and stores every pattern with at least min_size itemsets, in batches. The
 * working files are deleted only when this run both wrote and mined them and NO_DELETE is not
 * true.
 */
package library.plugins;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import system.dbmanager.DBManager;
import system.dbmanager.Static;
import system.language.ExternalCall;
import system.language.Query;
import system.rabbit.Guichannel;

public class MiningOperator_Spam implements GenericPlugin {

	private static Logger log = Logger.getLogger(MiningOperator_Spam.class);

	private Hashtable<String, Object> params;
	private DBManager db;
	private String tableName;
	private int min_size;
	private double min_corr;
	private int maxgap;
	private Boolean maximal;
	private Boolean closed;

	/**
	 * In these spatial settings, -1 means unset, and the matching option is then left off the
	 * command line; max_size uses Integer.MAX_VALUE the same way.
	 */
	private int maxgapItemsSpatial = -1;
	private Integer maxgapItemsetSpatial = -1;
	private Integer maxDiameterSpatial = -1;
	private String spatialLocations = null;
	private Integer mingapItemsSpatial;
	private  Integer max_size=Integer.MAX_VALUE;

	/**
	 * One itemset of a mined pattern: the items that were separated by commas inside one pair of
	 * parentheses in the miner output.
	 */
	private class Sequence{
		private ArrayList<String> _listItemSequence = new ArrayList<String>();

		public Sequence(){}

		public void addNewItem(String tNewItem){
			_listItemSequence.add(tNewItem);
		}

		public int Size(){
			return _listItemSequence.size();
		}

		public String GetItem(int i){
			return _listItemSequence.get(i);
		}
	}

	/**
	 * Holds every pattern from one miner output file, one list of itemsets per line and in file
	 * order, loaded completely by the constructor.
	 */
	public class SequenceReader {
		ArrayList<ArrayList<Sequence>> _outputSeqPattern= new ArrayList<ArrayList<Sequence>>();

		public SequenceReader(String tOutputFile) throws IOException {
			loadOutputFile(tOutputFile);
		}

		private void loadOutputFile(String tOutputFile) throws IOException {
			try {

				// The reader is closed in the finally block even if parsing fails; the IOException
				// is printed and then rethrown, so execute stops before anything is stored.
				BufferedReader input = new BufferedReader(new FileReader(tOutputFile));
				try {

					String line = null;
					while (( line = input.readLine()) != null){
						splitLine(line);
					}
				}
				finally {
					input.close();
				}
			}
			catch (IOException ex){
				ex.printStackTrace();
				throw ex;
			}
		}

		private void splitLine(String tLineFile){
			ArrayList<Sequence> lineSequence = new ArrayList<Sequence>();

			// The lazy group takes each parenthesised run separately, so "(a,b) (c)" gives
			// itemsets [a,b] and [c]. Only the whole group is trimmed, so "( a, b )" gives items
			// "a" and " b". A line with no parentheses adds an empty pattern.
			Pattern regex = Pattern.compile("\\((.*?)\\)");
			Matcher regexMatcher = regex.matcher(tLineFile);

			while (regexMatcher.find()) {
				Sequence tempSequence = new Sequence();

				String seq = regexMatcher.group(1).trim();
				String[] ItemsSeq = seq.split(",");

				for (int i=0; i<ItemsSeq.length; i++){					
					tempSequence.addNewItem(ItemsSeq[i]);			
				}
				lineSequence.add(tempSequence);
			}
			_outputSeqPattern.add(lineSequence);	
		}
	}

	private String buildCommandLine(String trajectoryFileName) throws Exception {
		// This is the Windows form with backslash paths; it differs from the other two builders
		// only in path separators. The output file is the input name plus ".out", the same name
		// execute later reads.
		String s = ".\\Miner\\CP-Spam -sup "+params.get("SUPPORT")+" -fn .\\"+trajectoryFileName+" -outFile "+trajectoryFileName+".out -maxgap "+maxgap+" -minCorrelation "+min_corr;

		if(maximal){
			s += " -maximal";
		}

		if(closed){
			s += " -closed";
		}

		// The four spatial limits are sent only together with a location file; without one they
		// are ignored even if set.
		if(spatialLocations!=null){
			s += " -fnLocation "+spatialLocations;


			if(mingapItemsSpatial!=-1){
				s += " -minSpatialGap "+mingapItemsSpatial;
			}
			if(maxgapItemsSpatial!=-1){
				s += " -maxSpatialGap "+maxgapItemsSpatial;
			}

			if(maxgapItemsetSpatial!=-1){
				s += " -maxItemsetSpatialSize "+maxgapItemsetSpatial;
			}

			if(maxDiameterSpatial!=-1){
				s += " -maxPatternSpatialSize "+maxDiameterSpatial;
			}
		}

		if(max_size!=Integer.MAX_VALUE){
			s += " -maxPatternSize "+max_size;
		}


		log.info("Commandline: " + s);

		return s;
	}


	private String buildCommandLineMac(String trajectoryFileName) throws Exception {
		// Forward-slash form; it builds the same string as buildCommandLineLinux.
		String s = "./Miner/CP-Spam -sup "+params.get("SUPPORT")+" -fn ./"+trajectoryFileName+" -outFile "+trajectoryFileName+".out -maxgap "+maxgap+" -minCorrelation "+min_corr;


		if(maximal){
			s += " -maximal";
		}

		if(closed){
			s += " -closed";
		}

		if(spatialLocations!=null){
			s += " -fnLocation "+spatialLocations;

			if(mingapItemsSpatial!=-1){
				s += " -minSpatialGap "+mingapItemsSpatial;
			}

			if(maxgapItemsSpatial!=-1){
				s += " -maxSpatialGap "+maxgapItemsSpatial;
			}

			if(maxgapItemsetSpatial!=-1){
				s += " -maxItemsetSpatialSize "+maxgapItemsetSpatial;
			}

			if(maxDiameterSpatial!=-1){
				s += " -maxPatternSpatialSize "+maxDiameterSpatial;
			}
		}

		if(max_size!=Integer.MAX_VALUE){
			s += " -maxPatternSize "+max_size;
		}

		log.info("Commandline: " + s);

		return s;
	}

	private String buildCommandLineLinux(String trajectoryFileName) throws Exception {
		String s = "./Miner/CP-Spam -sup "+params.get("SUPPORT")+" -fn ./"+trajectoryFileName+" -outFile "+trajectoryFileName+".out -maxgap "+maxgap+" -minCorrelation "+min_corr;

		if(maximal){
			s += " -maximal";
		}

		if(closed){
			s += " -closed";
		}

		if(spatialLocations!=null){
			s += " -fnLocation "+spatialLocations;


			if(mingapItemsSpatial!=-1){
				s += " -minSpatialGap "+mingapItemsSpatial;
			}

			if(maxgapItemsSpatial!=-1){
				s += " -maxSpatialGap "+maxgapItemsSpatial;
			}

			if(maxgapItemsetSpatial!=-1){
				s += " -maxItemsetSpatialSize "+maxgapItemsetSpatial;
			}

			if(maxDiameterSpatial!=-1){
				s += " -maxPatternSpatialSize "+maxDiameterSpatial;
			}
		}

		if(max_size!=Integer.MAX_VALUE){
			s += " -maxPatternSize "+max_size;
		}

		log.info("Commandline: " + s);

		return s;
	}



	@Override
	public void execute() throws Exception {

		// The query's res cursor supplies the rows; column 1 and column 2 of each row make one
		// output line.
		Query t = (Query) params.get("*DATASOURCE");

		// generating table with values
		BufferedWriter out = null;

		Boolean no_write = false;
		Boolean no_exec = false;
		Boolean no_del = false;

		// A flag stays false when the key is missing, because toString on null throws and the
		// catch keeps the default; Boolean.valueOf is true only for "true" in any letter case.
		try {
			no_write = Boolean.valueOf(params.get("NO_WRITE").toString());
		} catch (Exception e) {}
		try {
			no_exec = Boolean.valueOf(params.get("NO_EXECUTE").toString());			
		} catch (Exception e) {}
		try {
			no_del = Boolean.valueOf(params.get("NO_DELETE").toString());			
		} catch (Exception e) {}

		int count = 0;

		if (!no_write) {
			out = new BufferedWriter(new FileWriter(tableName + ".txt"));
			while (t.res.next()) {

				count++;
				// Progress is printed to the console every 100 rows.
				if (count % 100 == 0) {
					System.out.println(count);
				}

				String tran = t.res.getString(1);
				tran+=" ";
				tran+= t.res.getString(2);

				out.write(tran + "\n");
			}
			out.close();

		}


		// The miner runs only if this call wrote the input file; with NO_WRITE true, an existing
		// .out file from an earlier run is read instead.
		if(!no_write && !no_exec){
			ExternalCall extCall = new ExternalCall(this.buildCommandLine(tableName + ".txt"),this.buildCommandLineMac(tableName + ".txt"),this.buildCommandLineLinux(tableName + ".txt"));			
			extCall.exec();
		}

		log.info("Execution terminated");

		// The destination table gets a text id column and a clob object column, matching the two
		// values built for each pattern below.
		db.initStore(tableName, "(id " + Static.text + ", object " + Static.clob + ")");


		SequenceReader readerOutput = new SequenceReader(tableName + ".txt" + ".out");
		ArrayList<ArrayList<Sequence>>  models = readerOutput._outputSeqPattern;

		log.info(models.size()+" patterns discovered");

		int mem = 0;
		{

			ArrayList<String[]> result = new ArrayList<String[]>();
			for (int i = 0; i < models.size(); i++) {

				// store sequential trajectory
				if(models.get(i).size()>=min_size){
					// Values are quoted here for the store call, and single quotes inside items
					// are doubled. For example, pattern 4 with itemsets [a,b],[c] becomes id '4'
					// and object 'SEQ: 0 a 0 b 1 c', where each item is preceded by its itemset
					// position.
					String[] r = new String[2];
					r[0] = "'" + i + "'";
					r[1] = "'SEQ:";

					boolean no = false;					

					for (int o = 0; o < models.get(i).size(); o++) {

						for (int p = 0; p < models.get(i).get(o).Size(); p++) {
							r[1] += " " + o + " " + models.get(i).get(o).GetItem(p).replace("'", "''");					
						}
					}
					r[1] += "'";

					if(!no){
						result.add(r);	
					}				
				}

				// The buffer is flushed once it grows past COMMIT_SIZE and again at the last
				// pattern, so the final partial batch is stored; this flush also runs when that
				// batch is empty. With no patterns the loop never runs and nothing is stored.
				if (result.size() > Static.COMMIT_SIZE
						|| i == models.size() - 1) {
					// mem counts the stored rows, that is, the patterns that passed min_size.
					mem += result.size();
					db.setNewBuffer(result.toArray());
					db.storeData(tableName);

					result = new ArrayList<String[]>();
					System.gc();
				}
			}
		}

		log.info(mem + " patterns stored");

		File d = null;

		if(!no_write && !no_exec){

			if(!no_del){
				d = new File(tableName+".txt");
				d.delete();
				d = new File(tableName+".txt.out");
				d.delete();
				// The miner's summary.txt is removed together with the input and output files.
				d = new File("summary.txt");
				d.delete();
			}
		}			
	}

	@Override
	public void setParams(Hashtable<String, Object> params) throws Exception {

		this.params = params;
		// *DESTINATION and *DBMANAGER are required; a missing destination makes toString throw
		// here. Every other key has a default applied by its own catch block.
		this.tableName = params.get("*DESTINATION").toString();
		db = (DBManager) params.get("*DBMANAGER");

		try {
			maxgap = Integer.valueOf(params.get("MAX_GAP").toString());
		} catch (Exception e) {
			// Without MAX_GAP, Integer.MAX_VALUE is still passed to the miner as -maxgap.
			maxgap = Integer.MAX_VALUE;
		}

		try {
			spatialLocations = params.get("SPATIAL_LOCATIONS").toString();
		}catch (Exception e) {
			spatialLocations = null;
		}


		try {
			maxgapItemsSpatial = Integer.valueOf(params.get("MAX_GAP_SPATIAL").toString());
		}catch (Exception e) {
			maxgapItemsSpatial = -1;
		}

		try {
			mingapItemsSpatial = Integer.valueOf(params.get("MIN_GAP_SPATIAL").toString());
		}catch (Exception e) {
			mingapItemsSpatial = -1;
		}

		try {
			max_size = Integer.valueOf(params.get("MAX_SIZE").toString());
		}catch (Exception e) {
			max_size = Integer.MAX_VALUE;
		}
		
		

		try {
			maxgapItemsetSpatial = Integer.valueOf(params.get("MAX_ITEMSET_DIAMETER_SPATIAL").toString());
		}catch (Exception e) {
			maxgapItemsetSpatial = -1;
		}

		try {
			maxDiameterSpatial = Integer.valueOf(params.get("MAX_PATTERN_DIAMETER_SPATIAL").toString());
		}catch (Exception e) {
			maxDiameterSpatial = -1;
		}

		try {
			min_size = Integer.valueOf(params.get("MIN_SIZE").toString());
		}catch (Exception e) {
			// A min_size of 0 stores every pattern, including empty ones.
			min_size = 0;
		}

		try {
			min_corr = Double.valueOf(params.get("MIN_CORRELATION").toString());
		}catch (Exception e) {
			min_corr = 0;
		}

		try {
			maximal= Boolean.valueOf(params.get("MAXIMAL").toString());
		}catch (Exception e) {
			maximal = false;
		}

		try {
			closed= Boolean.valueOf(params.get("CLOSED").toString());
		}catch (Exception e) {
			closed = false;
		}
	}


	/**
	 * execute already writes the patterns to the table, so this method is left empty.
	 */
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
