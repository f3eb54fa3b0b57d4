/*
 * Contract for analysis plugins: parameters come in through setParams, a GUI channel through
 * setGuiChannel, and work is done by execute and storeResult. ch is implicitly public static final
 * and is null.
 */
package library.plugins;

import java.util.ArrayList;
import java.util.Hashtable;

import system.rabbit.Guichannel;

public interface GenericPlugin
{
	public void setParams(Hashtable<String,Object> params) throws Exception;
	public void execute() throws Exception;
	public void storeResult() throws Exception;
	public ArrayList<String> getParameters();
	public ArrayList<String> getTablesResult();
	public void setGuiChannel(Guichannel gchannel);

	static final Guichannel ch=null;
}
