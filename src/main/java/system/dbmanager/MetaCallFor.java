/*
 * Subclass of MetaCall whose setupfirst returns null and next returns false.
 */
package system.dbmanager;

public class MetaCallFor extends MetaCall{

	public String setupfirst(){
		return null;
	}
	public boolean next(){
		return false;
	}
}
