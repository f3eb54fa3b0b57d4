package system.rabbit;

/*
 * class for the notification messages to the web-application
 */
public class NotificationMessage {
	public String jobid=null;
	public String analysisType=null;
	public String uid=null;
 
	public int progress = 0;
	public String message = null;
	public String errorMessage = null;
	
	NotificationMessage(){}
	
}
