/*
 * Maps plugin names to classes listed in plugin.properties and creates plugin instances by name. A
 * single shared factory is built lazily on first use. Its constructor loads every property as a
 * key and class-name pair into the map.
 */
package library.plugins;

import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class PluginFactory {
	
	protected TreeMap<String, Class> operators = new TreeMap<String, Class>();
	private static PluginFactory instance;
	private static Logger log = Logger.getLogger(PluginFactory.class);

	/**
	 * The first call reads the properties file; later calls reuse the same map.
	 */
	public static PluginFactory getInstance(){
		if(instance == null)
			instance = new PluginFactory();
		return instance;
	}
	
	public void register(String MiningKey, Class _class){
		operators.put(MiningKey, _class);
	}
	
	public PluginFactory() {
		Properties properties = new Properties();
		// The file is read from the working directory. A missing file is logged and leaves the map
		// empty. A class that cannot be found is logged and skipped while the other entries still
		// load.
		try (FileInputStream in = new FileInputStream("plugin.properties")) {
		  properties.load(in);
		  Enumeration<Object> en = properties.keys();
		  while(en.hasMoreElements()){
			  String key = en.nextElement().toString();
			  String value = properties.get(key).toString();
			  try {
				  register(key, Class.forName(value));
				  log.info("Plug-in: "+key+"/"+value+" loaded");
			  } catch (ClassNotFoundException e) {
				  log.error("ERROR Loading Miner Plugins "+e.getMessage());
			  }
		  }
		} catch (Exception e) {
			log.error("ERROR Loading Miner Plugins "+e.getMessage());
		}
	}
	
	/**
	 * Returns null for an unknown name; otherwise it creates a fresh instance through the class's
	 * no-argument constructor on every call.
	 */
	public GenericPlugin createPluginInstance(String type) throws Exception {
		try {
			Class c = operators.get(type);
			if(c == null)
				return null;
			return (GenericPlugin) c.newInstance();
		} catch (Exception e) {
			throw e;
		}
	}
}
