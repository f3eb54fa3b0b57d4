package algorithm.prefixspan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A set of items that occur together (at the same time); kept sorted and without duplicates.
 */
public class Itemset{
	private final List<Item> items=new ArrayList<Item>();

	public Itemset(){}

	/**
	 * Adds the item in its sorted place; an item already present is not added twice.
	 */
	public void addItem(Item item){
		int pos=Collections.binarySearch(items, item);
		if(pos<0)
			items.add(-pos-1, item);
	}

	public Item get(int i){
		return items.get(i);
	}

	public int size(){
		return items.size();
	}

	/** "(a b)". */
	@Override
	public String toString(){
		StringBuilder s=new StringBuilder("(");
		for(int i=0;i<items.size();i++){
			if(i>0)
				s.append(' ');
			s.append(items.get(i));
		}
		return s.append(')').toString();
	}
}
