package system.rabbit;

import com.google.gson.Gson;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.Date;

/*
 * class that publishes progress notifications of a request to the web-application
 */
public class Guichannel {

	public Channel NotificationChannel = null;
	public Gson gson = new Gson();
	
	public RequestMessage request = null;
	/** progress channel of the request that the current thread serves */
	public static ThreadLocal<Guichannel> current = new ThreadLocal<Guichannel>();
	
	private int value = 0;
	
	public void progress(int i) {
		value = i;
		NotificationMessage notific = request.notify("", i, "Progress", null);	
		String nmsg = gson.toJson( notific);
		try {
			NotificationChannel.basicPublish("", QueueFactory.notificationChannel, new AMQP.BasicProperties("text/plain", null, null, 2, 0, null, null, null, QueueFactory.getCounter(), new Date(), "notification", null, null, null), nmsg.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}
	
	public void increment(int i) {
		value += i;
		progress(value);
	}
	
}
