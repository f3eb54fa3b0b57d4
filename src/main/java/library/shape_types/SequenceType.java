/*
 * Stores a sequence as text and tests whether another sequence occurs in it as an ordered pattern.
 * Detector.constructSeq parses the text after the first colon into item sets for slots 0 to 23.
 * Includes parses this sequence with empty slots kept as null, so list positions equal slot
 * numbers, and parses the other sequence without them. Detector.find grows a tree of NTreeNode
 * matches, one level per pattern set, and returns every list of slot numbers whose sets contain
 * the pattern sets in order within the gap limit. entails and contains report whether any such
 * list exists.
 */
package library.shape_types;

import com.googlecode.jctree.ArrayListTree;
import com.googlecode.jctree.NodeNotFoundException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import library.types.Sequence;
import library.types.TranslationLibrary;

public class SequenceType implements SimpleType, Data, Model{
	public String data;
	public class Detector {

		public void Detector() {
		}

		/**
		 * Each item is the word right after a marker " N " for slot N, tried for N from 0 to 23.
		 * Words after the same marker form one LinkedHashSet, which drops repeats and keeps
		 * first-seen order. Example: the text " 0 a 0 b 1 c" after the colon gives {a, b} for slot
		 * 0 and {c} for slot 1.
		 */
		public List<Set> constructSeq(String input, boolean noHole) {
			List<Set> res = new ArrayList<Set>();
			int eId = 0;
			String eStr = " " + String.valueOf(eId) + " ";
			boolean end = false;
			
			// The two trailing spaces let a marker at the very end still match " N " and leave a
			// space after it, so the last piece always holds one.
			String sub = input.substring(input.indexOf(":") + 1, input.length())+"  ";

			Set<String> e = null;
			while (!end) {
				if (sub.contains(eStr)) {
					e = new LinkedHashSet<String>();
					
					// Pieces before the last are added as they are; from the last piece only the
					// text up to its first space is taken as an item.
					String[] tmp = sub.split(eStr);
					int i = 0;
					for (i = 0; i < (tmp.length - 1); i++) {
						if(!tmp[i].equalsIgnoreCase("") && tmp[i].compareTo(" ") != 0 && tmp[i].compareTo("") != 0)
							e.add(tmp[i]);
					}
					String subStr = tmp[i].substring(0, tmp[i].indexOf(" "));
					if(subStr.compareTo(" ")!=0 && subStr.compareTo("")!=0)
						e.add(subStr);

					// Rebuilding with the marker and then deleting the marker plus the taken item
					// leaves only the text after it, where later slots are searched.
					sub = eStr + tmp[i];
					sub = sub.replace(eStr + subStr, "");
					// Without noHole each iteration adds exactly one entry, so index eId is always
					// the list's end and the result has 24 entries, with null where a marker is
					// absent; with noHole only present slots are appended, in slot order.
					if(!noHole) res.add(eId, e);
					else res.add(e);
					
				} else {
					if(!noHole) res.add(eId, null);
				}

				eId++;
				if(eId == 24) 
					end = true;
				eStr = " " + String.valueOf(eId) + " ";
			}
			return res;
		}

		/**
		 * A NodeNotFoundException from the tree is printed and turned into null, which Includes
		 * maps to an empty list.
		 */
		public List<List> find(List<Set> ds, List<Set> ps, int maxgap) {
			
			try {
				return find2(ds, ps, maxgap);
			} catch (NodeNotFoundException e) {
				e.printStackTrace();
			}
			return null;
		}
		private List<List> find2(List<Set> ds, List<Set> ps, int maxgap) throws NodeNotFoundException{
			// Tree level p holds the matches of the first p pattern sets; a node's element is a
			// data index and its depth the number of pattern sets matched.
			ArrayListTree<NTreeNode> tree = new ArrayListTree<NTreeNode>();
			
			/*create empty root*/
			NTreeNode root = new NTreeNode(-1, null, 0);
			tree.add(root);
			
			LinkedHashSet<String> pItem = null;
			LinkedHashSet<String> dItem = null;
			List<NTreeNode> childList = new ArrayList<NTreeNode>();
			childList.add(root);
			List<NTreeNode> childChildList = new ArrayList<NTreeNode>();
			
			int dIndex = 0;
			
			for(int p_i = 0; p_i < ps.size(); p_i++){
				pItem = (LinkedHashSet<String>)ps.get(p_i);
				for(dIndex = 0; dIndex < ds.size(); dIndex++){
					dItem = (LinkedHashSet<String>)ds.get(dIndex);
					// Null entries are empty slots and can match nothing.
					if(dItem == null) continue;
					if(dItem.containsAll(pItem)){
						for(NTreeNode node : childList){
							Integer d_index = (Integer)node.getElement();
							// The root's children accept any data index, while deeper nodes need
							// the index to rise by 1 to maxgap over their parent's. Example: ds
							// [{a,b}, null, {c}], ps [{a},{c}] and maxgap 2: level 1 gets index 0,
							// and level 2 gets index 2 because the gap is 2, giving the match [0,
							// 2]. With maxgap 1 no level-2 node forms and the result is empty.
							if(d_index == root.getElement()){
								/*intersects for empty root*/
								NTreeNode feasibleNode = new NTreeNode(dIndex, node, p_i+1);
								tree.add(node, feasibleNode);
								childChildList.add(feasibleNode);
							}
							else{
								if((dIndex - d_index > 0) && ((dIndex - d_index) <= maxgap)){
									/*intersects for other nodes without empty root*/
									NTreeNode feasibleNode = new NTreeNode(dIndex, node, p_i+1);
									tree.add(node, feasibleNode);
									childChildList.add(feasibleNode);
								}
							}
						}
					}
				}
				// Only nodes added for this pattern set become parents for the next one, so a
				// branch that failed a set stops growing.
				childList.clear();
				childList.addAll(childChildList);
				childChildList.clear();
				dIndex = 0;
			}
			
			List<NTreeNode> leaveList = tree.leaves();
			List<List> res = new ArrayList<List>();
			for(int i = 0; i < leaveList.size(); i ++){
				
				NTreeNode leave = leaveList.get(i);
				// Leaves short of the full depth are branches that stopped early, not matches.
				if(leave.getDepth() != ps.size()){
					continue;
				}
				List<Integer> seqList = new ArrayList<Integer>();
				// Follows parent links back to the root, prepending each index so the list runs
				// from the first pattern set to the last.
				while(!leave.equals(root)){
					int t = (Integer)leave.getElement();
					seqList.add(0, t);
					leave = (NTreeNode)leave.getParent();
				}
				res.add(seqList);
			}
		
			return res;
		
			
		}
		
	}
	
	@SuppressWarnings("rawtypes")
	public class NTreeNode<E> {

		/**
		 * Contains the object, which this node represents.
		 */
		protected E element;

		/**
		 * Contains a reference to the parent node.
		 */
		protected E parent;

		/**
		 * The depth of this node in the tree
		 */
		protected int depth;
	
		public NTreeNode() {
			element = null;
			parent = null;
			depth = -1;
		}
	
		public NTreeNode(E el, E par, int d) {
			element = el;
			parent = par;
			depth = d;
		}
	
		public int getDepth() {
			return depth;
		}
	
		public void setDepth(int d) {
			depth = d;
		}

		public E getElement() {
			return element;
		}

		public void setElement(E el) {
			element = el;
		}
	
		public E getParent() {
			return parent;
		}
	
		public void setParent(E par) {
			parent = par;
		}
		
		public String toString() {
			return element == null ? null : element.toString();
		}
	}
	
	public SequenceType(String data) {
		super();
		this.data = data;
	}

	@Override
	public boolean contains(SimpleType other, Hashtable<String, Object> otherParams) {
		if(other instanceof Data) {
			// Only Data is tested, and the other object's own id is passed to entails.
			return entails((Data)other,other.getId(),otherParams);
		}
		return false;
	}

	@Override
	public TranslationLibrary getTranslationLibray() {
		Sequence seq = Sequence.getInstance();
		
		seq.data = this.data;
		
		return seq;
	}

	/**
	 * Sequences support only containment; intersection is always false, and the Shape queries
	 * below answer false or null.
	 */
	@Override
	public boolean intersects(SimpleType other, Hashtable<String, Object> otherParams) {
		return false;
	}

	@Override
	public void render(Graphics2D g, Color color, double factor) {}

	@Override
	public boolean contains(Point2D p) {
		return false;
	}

	@Override
	public boolean contains(Rectangle2D r) {
		return false;
	}

	@Override
	public boolean contains(double x, double y) {
		return false;
	}

	@Override
	public boolean contains(double x, double y, double w, double h) {
		return false;
	}

	@Override
	public Rectangle getBounds() {
		return null;
	}

	@Override
	public Rectangle2D getBounds2D() {
		return null;
	}

	@Override
	public PathIterator getPathIterator(AffineTransform at) {
		return null;
	}

	@Override
	public PathIterator getPathIterator(AffineTransform at, double flatness) {
		return null;
	}

	@Override
	public boolean intersects(Rectangle2D r) {
		return false;
	}

	@Override
	public boolean intersects(double x, double y, double w, double h) {
		return false;
	}
	
	public String id = null;
	

	@Override
	public void setId(String id) 
	{
		this.id = id;
	}


	@Override
	public String getId() 
	{
		return id;
	}

	public List<List> Includes(SequenceType other,String other_id, int maxgap){
		Detector detector = new Detector();
		List<Set> dataSeq = new ArrayList<Set>();
		List<Set> patternSeq = new ArrayList<Set>();
		patternSeq = detector.constructSeq(other_id+"\t"+other.data, true);
		dataSeq = detector.constructSeq(id+"\t"+data, false);
		
		// A pattern with more sets than the data has entries cannot fit, so an empty list is
		// returned without searching.
		if(dataSeq.size() < patternSeq.size() ){
			return new ArrayList<List>();
		}
		List<List> res = detector.find(dataSeq, patternSeq, maxgap);
		if(res != null){
			return res;
		}
		else return new ArrayList<List>();
		
	
	}
	
	@Override
	public boolean entails(Data obj, String id,
			Hashtable<String, Object> parameters) {
		if(obj instanceof SequenceType){
			// Without MAX_GAP the limit never restricts anything, since no two indices of a list
			// can differ by more than this. A MAX_GAP that is not numeric throws
			// NumberFormatException.
			int maxgap = Integer.MAX_VALUE-1;
			if(parameters.containsKey("MAX_GAP")){
				maxgap = Integer.valueOf(parameters.get("MAX_GAP").toString());
			}
			if(Includes((SequenceType)obj, id, maxgap).size()!=0)
				return true;
			else 
				return false;
		}
		else return false;
	}
	
	/**
	 * Parses this sequence's own text, with null placeholders for empty slots or without them, as
	 * noHole selects.
	 */
	public List<Set> getPlainSeq(boolean noHole){
		Detector detector = new Detector();
		return detector.constructSeq(id+"\t"+data, noHole);
	}
	

}
