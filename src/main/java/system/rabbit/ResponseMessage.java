package system.rabbit;

import java.util.ArrayList;

/*
 * class with information regarding a response from the system to the webApplication
 */
public class ResponseMessage {
	public RequestMessage originalQueueMessage = null;
	public String selectionQuery = null;
	public ArrayList<String> script = null;
	public String status = null;
	public String error = null;
	public String errorMessage = null;
	
	ResponseMessage(){}
	
}
