package algorithm.prefixspan;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The sequences to mine.
 */
public class SequenceDatabase{
	public final List<Sequence> sequences=new ArrayList<Sequence>();

	public SequenceDatabase(){}

	/**
	 * Reads one sequence a line: items are words separated by spaces, "-1" closes an itemset and
	 * "-2" ends the sequence, e.g. "a -1 b c -1 d -1 -2" is (a)(b c)(d). Empty lines and lines
	 * starting with '#' are skipped. Sequence ids are their positions in the database.
	 */
	public void loadFile(String path) throws IOException{
		BufferedReader in=new BufferedReader(new FileReader(path));
		try{
			String line;
			while((line=in.readLine())!=null){
				line=line.trim();
				if(line.isEmpty() || line.startsWith("#"))
					continue;
				Sequence sequence=new Sequence(sequences.size());
				Itemset itemset=new Itemset();
				for(String token: line.split("\\s+")){
					if(token.equals("-1") || token.equals("-2")){
						if(itemset.size()>0){
							sequence.addItemset(itemset);
							itemset=new Itemset();
						}
						if(token.equals("-2") && sequence.size()>0){
							sequences.add(sequence);
							sequence=new Sequence(sequences.size());
						}
					}else
						itemset.addItem(new Item(token));
				}
				// a line without its closing markers still counts
				if(itemset.size()>0)
					sequence.addItemset(itemset);
				if(sequence.size()>0)
					sequences.add(sequence);
			}
		}finally{
			in.close();
		}
	}

	public int size(){
		return sequences.size();
	}
}
