/*
 * Holds the parsed parts of a call: destination table, operator name, named parameters and the
 * data sources it reads.
 */
package system.language;

import java.util.Hashtable;

import system.dbmanager.DataRetreiver;

public abstract class AbstractCall {

	public String tableName = "";
	public String operatorName = "";
	public Hashtable<String, Object> otherParams = new Hashtable<String, Object>();
	public DataRetreiver data = new DataRetreiver();
}
