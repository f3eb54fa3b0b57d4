package algorithm.prefixspan;

/**
 * An item of a sequence, identified by its text; items compare and sort by that text.
 */
public class Item implements Comparable<Item>{
	private final String id;

	public Item(String id){
		this.id=id;
	}

	public String getId(){
		return id;
	}

	@Override
	public int compareTo(Item o){
		return id.compareTo(o.id);
	}

	@Override
	public boolean equals(Object o){
		return o instanceof Item && id.equals(((Item)o).id);
	}

	@Override
	public int hashCode(){
		return id.hashCode();
	}

	@Override
	public String toString(){
		return id;
	}
}
