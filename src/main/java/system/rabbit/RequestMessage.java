/*
 * Describes a job sent by the web application and builds the messages returned about it.
 * Construction stamps execStarted. respond stamps execCompleted and wraps this request, with the
 * selection query, script and status, into a ResponseMessage. notify copies the job id, uid and
 * analysis type into a NotificationMessage carrying a progress value, as Guichannel does for each
 * progress update.
 */
package system.rabbit;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/*
 * class with information regarding a request from the webApplication to the system
 */
public class RequestMessage {
	public String analysisType=null;
	public String treeId=null;
	public ArrayList<String> treeParents=null;
	public String attachToTreeItem=null;
	public String project=null;
	/**
	 * Times are epoch milliseconds from Date.getTime and stay 0 until set.
	 */
	public long requestReceived=0;
	public long execStarted=0;
	public long execCompleted=0;
	public long notificationSent=0;
	public String messageId=null;
	public String jobid=null;
	public ArrayList<String> input=null; 
	public HashMap<String,String> settings=null;
	public ArrayList<String> execution=null;  
	public String uid=null;
	public String username=null;
	public String password=null;	
	public String email=null;
	public String socketID=null;
	public String socketSID=null;
	
	RequestMessage(){
		Date now = new Date();
		this.execStarted = now.getTime();
	}
	
	public ResponseMessage respond(String selectionQuery, ArrayList<String> script, String status, String error, String errorMessage) {
		Date now = new Date();
		
		this.execCompleted = now.getTime();
		ResponseMessage resp = new ResponseMessage();
		resp.originalQueueMessage = this;
		resp.selectionQuery = selectionQuery;
		resp.script = script;
		resp.status = status;
		resp.error = error;
		resp.errorMessage = errorMessage;
		return resp;
		
	}
	public NotificationMessage notify(String selectionQuery, int progress, String message, String errorMessage) {
		NotificationMessage notif = new NotificationMessage();
		notif.jobid = this.jobid;
		notif.uid = this.uid;
		notif.analysisType = this.analysisType;
		notif.progress = progress;
		notif.message = message;
		notif.errorMessage = errorMessage;
		return notif;
	}

}
