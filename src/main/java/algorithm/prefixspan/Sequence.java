package algorithm.prefixspan;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of itemsets. A sequence of the database has an id; a pattern found by
 * AlgoPrefixSpanStrings also has its support (the number of database sequences holding it).
 */
public class Sequence{
	private final int id;
	private final List<Itemset> itemsets=new ArrayList<Itemset>();
	private int support;

	public Sequence(int id){
		this.id=id;
	}

	public void addItemset(Itemset itemset){
		itemsets.add(itemset);
	}

	public int getId(){
		return id;
	}

	public List<Itemset> getItemsets(){
		return itemsets;
	}

	public Itemset get(int i){
		return itemsets.get(i);
	}

	/** Number of itemsets. */
	public int size(){
		return itemsets.size();
	}

	public int getSupport(){
		return support;
	}

	public void setSupport(int support){
		this.support=support;
	}

	/** "(a)(b c)". */
	@Override
	public String toString(){
		StringBuilder s=new StringBuilder();
		for(Itemset itemset: itemsets)
			s.append(itemset);
		return s.toString();
	}
}
