/*
 * Lazily created singleton whose createController returns a new ControllerImpl on each call.
 */
package system.controller;

/*
 * factory of the controllers
 * */
public class Factory {

	private static Factory instance;

	public static Factory getInstance(){
		if (instance == null)
			instance = new Factory();
		return instance;
	}

	public Controller createController(){
		return new ControllerImpl();
	}
}
