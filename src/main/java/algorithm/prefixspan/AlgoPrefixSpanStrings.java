package algorithm.prefixspan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * PrefixSpan over string items: finds every sequential pattern held by at least
 * ceil(minsup * |database|) sequences (minsup is a fraction of the sequences), growing patterns
 * depth-first from their prefixes. Parameters.maxGap bounds how many itemset positions may
 * separate two consecutive itemsets of a match (1: adjacent itemsets only).
 *
 * A projected sequence keeps every itemset position where a match of the prefix can end, not
 * only the first one: with a gap bound, a later match may allow an extension that the first
 * does not.
 */
public class AlgoPrefixSpanStrings{
	/** The frequent patterns, in the order found; each has its support set. */
	public final List<Sequence> patterns=new ArrayList<Sequence>();

	private final double minsup;
	private int minCount;
	private int maxGap;
	private int dbSize;
	private long time;
	// the database as itemsets of item names (Itemset keeps them sorted and distinct)
	private List<String[][]> db;

	/** A sequence of the projected database and where the prefix's matches end in it. */
	private static class Projection{
		final int seq;
		final int[] ends;
		Projection(int seq, int[] ends){
			this.seq=seq;
			this.ends=ends;
		}
	}

	public AlgoPrefixSpanStrings(double minsup){
		this.minsup=minsup;
	}

	public List<Sequence> runAlgorithm(SequenceDatabase database){
		long start=System.currentTimeMillis();
		patterns.clear();
		maxGap=Parameters.maxGap;
		dbSize=database.size();
		minCount=Math.max(1, (int)Math.ceil(minsup*dbSize));
		db=new ArrayList<String[][]>();
		for(Sequence s: database.sequences){
			String[][] seq=new String[s.size()][];
			for(int i=0;i<s.size();i++){
				seq[i]=new String[s.get(i).size()];
				for(int k=0;k<seq[i].length;k++)
					seq[i][k]=s.get(i).get(k).getId();
			}
			db.add(seq);
		}
		// one-item patterns: a match ends at every itemset holding the item
		Map<String, List<Projection>> first=new TreeMap<String, List<Projection>>();
		for(int s=0;s<db.size();s++){
			Map<String, List<Integer>> ends=new TreeMap<String, List<Integer>>();
			for(int k=0;k<db.get(s).length;k++)
				for(String item: db.get(s)[k])
					add(ends, item, k);
			collect(first, ends, s);
		}
		for(Map.Entry<String, List<Projection>> e: first.entrySet()){
			if(e.getValue().size()<minCount)
				continue;
			List<List<String>> prefix=new ArrayList<List<String>>();
			prefix.add(new ArrayList<String>());
			prefix.get(0).add(e.getKey());
			grow(prefix, e.getValue());
		}
		time=System.currentTimeMillis()-start;
		return patterns;
	}

	/** Records the frequent prefix, then tries each extension of it. */
	private void grow(List<List<String>> prefix, List<Projection> projected){
		Sequence pattern=new Sequence(patterns.size());
		for(List<String> items: prefix){
			Itemset itemset=new Itemset();
			for(String item: items)
				itemset.addItem(new Item(item));
			pattern.addItemset(itemset);
		}
		pattern.setSupport(projected.size());
		patterns.add(pattern);

		List<String> last=prefix.get(prefix.size()-1);
		String lastItem=last.get(last.size()-1);
		// i-extensions: a larger item in the itemset where the match ends
		// s-extensions: an item in a later itemset, at most maxGap positions after the match end
		Map<String, List<Projection>> iExt=new TreeMap<String, List<Projection>>();
		Map<String, List<Projection>> sExt=new TreeMap<String, List<Projection>>();
		for(Projection p: projected){
			String[][] seq=db.get(p.seq);
			Map<String, List<Integer>> iEnds=new TreeMap<String, List<Integer>>();
			Map<String, List<Integer>> sEnds=new TreeMap<String, List<Integer>>();
			for(int j: p.ends)
				for(String item: seq[j])
					if(item.compareTo(lastItem)>0)
						add(iEnds, item, j);
			int e=0;
			for(int k=p.ends[0]+1;k<seq.length;k++){
				// the latest match end before k decides whether k is within the gap
				while(e+1<p.ends.length && p.ends[e+1]<k)
					e++;
				if((long)k-p.ends[e]>maxGap)
					continue;
				for(String item: seq[k])
					add(sEnds, item, k);
			}
			collect(iExt, iEnds, p.seq);
			collect(sExt, sEnds, p.seq);
		}
		for(Map.Entry<String, List<Projection>> e: iExt.entrySet()){
			if(e.getValue().size()<minCount)
				continue;
			List<List<String>> next=copy(prefix);
			next.get(next.size()-1).add(e.getKey());
			grow(next, e.getValue());
		}
		for(Map.Entry<String, List<Projection>> e: sExt.entrySet()){
			if(e.getValue().size()<minCount)
				continue;
			List<List<String>> next=copy(prefix);
			List<String> itemset=new ArrayList<String>();
			itemset.add(e.getKey());
			next.add(itemset);
			grow(next, e.getValue());
		}
	}

	private static void add(Map<String, List<Integer>> ends, String item, int k){
		List<Integer> l=ends.get(item);
		if(l==null)
			ends.put(item, l=new ArrayList<Integer>());
		if(l.isEmpty() || l.get(l.size()-1)!=k)
			l.add(k);
	}

	/** Adds one projected sequence (with its sorted match ends) per item found in sequence s. */
	private static void collect(Map<String, List<Projection>> into, Map<String, List<Integer>> ends, int s){
		for(Map.Entry<String, List<Integer>> e: ends.entrySet()){
			int[] a=new int[e.getValue().size()];
			for(int i=0;i<a.length;i++)
				a[i]=e.getValue().get(i);
			List<Projection> l=into.get(e.getKey());
			if(l==null)
				into.put(e.getKey(), l=new ArrayList<Projection>());
			l.add(new Projection(s, a));
		}
	}

	private static List<List<String>> copy(List<List<String>> prefix){
		List<List<String>> c=new ArrayList<List<String>>();
		for(List<String> items: prefix)
			c.add(new ArrayList<String>(items));
		return c;
	}

	/** Prints the run's figures and each pattern with its support to stdout. */
	public void printStatistics(int dbSize){
		System.out.println("PrefixSpan (string items)");
		System.out.println(" sequences: "+dbSize+", minimum support: "+minsup+" ("+minCount+" sequences), max gap: "
				+(maxGap==Integer.MAX_VALUE?"none":String.valueOf(maxGap)));
		System.out.println(" frequent patterns: "+patterns.size()+", time: "+time+" ms");
		for(Sequence p: patterns)
			System.out.println(" "+p+"  support: "+p.getSupport());
	}
}
