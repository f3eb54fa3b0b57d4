package system.controller;

import library.plugins.PluginFactory;
import library.types.Static;

import org.apache.log4j.Logger;

import system.dbmanager.DBManager;
import system.rabbit.QueueFactory;
import system.rabbit.Worker;

public class Main {
	/** Log4j reference */
	private static Logger log = Logger.getLogger(Main.class);

	public static void main(String[] args)  {
		
		try {
			// Getting the controller factory(which provide object of type Controller)
			Factory factoryController = Factory.getInstance();

			// Getting the DBManager factory which provide a DBManager object for the controller
			DBManager dbManager;
			system.dbmanager.Factory factoryDbManager = system.dbmanager.Factory.getInstance();

			//  Retrieving the controller from the factory
			Controller controller = factoryController.createController();

			//  Getting a new handle for the DB manager
			dbManager = factoryDbManager.createDBManager();

			//  Binding the DBManager to the controller
			controller.setDBManager(dbManager);
			Static.inizialize();
			// Starting Plugin loader
			PluginFactory.getInstance();
			
			Worker.c = controller;
			Worker.db = dbManager;
			// Create Bindings to the queues
			
			try {
				QueueFactory.getInstance();
	
				log.info("***********");
				log.info("* MATLAS  *");
				log.info("*   IS    *");
				log.info("* READY!! *");
				log.info("***********");
				
				try {
					while (true){
						Thread.sleep(24*3600L*1000);
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
