package system.rabbit;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/*
 * class for the loading of the configuration of the system contained in the file "matlas.properties"
 */
public class MatlasConfiguration {
	private static Logger log = Logger.getLogger(MatlasConfiguration.class);
	private static MatlasConfiguration instance = null;

	/** Properties containing MATLAS configuration **/
	public Properties Properties = null;
	
	public static MatlasConfiguration getInstance() {
		if (instance == null) instance = new MatlasConfiguration();
		return instance;
	}
	/*constructor */
	private MatlasConfiguration() {
		Properties = new Properties();
		try {
			FileInputStream in = new FileInputStream("matlas.properties");
			Properties.load( in);
			in.close();
		} catch (IOException e1) {
			log.error("Fatal Error reading matlas.properties");
			System.exit(1);
		}
	}

}
