package system.rabbit;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/*
 * class input information about connections with the RabbitMQ service, and configuration of the channels
 */
public class QueueFactory {

	private static Logger log = Logger.getLogger(QueueFactory.class);
	private static QueueFactory instance = null;
	/** Public variables - names of the Queues **/
	public static String fastInputChannel;
	public static String slowInputChannel;
	public static String outputChannel;
	public static String notificationChannel;

	/** Private variables - RabbitMQ-related stuff **/
	private String hostname = null;
	private int port = 0;
	private String username = null;
	private String password = null;
	/** Private variables - Workers **/
	private int fastWorkers = 1;		// number of workers consuming the 'Fast' channel
	private int slowWorkers = 1;		// number of workers consuming the 'slow' channel
	/** Static counter - for producing unique timestamps **/
	protected static String counterPrefix = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
	protected static long counter = 0;
	/** Connection Factory **/
	private ConnectionFactory connectionFactory = null;
	/** Channel hashmap - one channel for each queue **/
	public HashMap<String,Channel> channels = null;

	public static QueueFactory getInstance() {
		if (instance == null) 
			instance = new QueueFactory();
		return instance;
	}

	private QueueFactory( ) {
		/* Load Rabbit-related settings from Matlas configuration */
		Properties props = MatlasConfiguration.getInstance().Properties;
		hostname 		= props.getProperty("rabbitmq.server");
		port			= Integer.parseInt( props.getProperty("rabbitmq.port"));
		username		= props.getProperty("rabbitmq.username");
		password 		= props.getProperty("rabbitmq.password");
		fastWorkers 	= Integer.parseInt( props.getProperty("rabbitmq.FastWorkers"));
		slowWorkers 	= Integer.parseInt( props.getProperty("rabbitmq.SlowWorkers"));
		fastInputChannel= props.getProperty("rabbitmq.FastInputChannel");
		slowInputChannel= props.getProperty("rabbitmq.SlowInputChannel");
		outputChannel 	= props.getProperty("rabbitmq.OutputChannel");
		notificationChannel = props.getProperty("rabbitmq.NotificationChannel");
		/* Configure queues to use and the connection factory */
		connectionFactory = new ConnectionFactory();
		connectionFactory.setHost( hostname);
		connectionFactory.setPort( port);
		connectionFactory.setUsername( username);
		connectionFactory.setPassword( password);

		channels = new HashMap<String,Channel>();
		channels.put(fastInputChannel, initializeChannel(fastInputChannel));
		channels.put(slowInputChannel, initializeChannel(slowInputChannel));
		channels.put(outputChannel, initializeChannel(outputChannel));
		channels.put(notificationChannel, initializeChannel(notificationChannel));
		/* 
		 * Initialise the fast workers
		 */
		for (int i=0; i<fastWorkers; i++) {
			Channel input = channels.get(fastInputChannel);
			Channel notifier = channels.get(notificationChannel);
			Channel output = channels.get(outputChannel);
			
			Worker worker = new Worker( "FastWorker" + i, input, notifier, output);
			boolean autoAck = false;
			try { input.basicConsume( fastInputChannel, autoAck, worker); } catch (IOException e) { e.printStackTrace(); }
		}
		/* 
		 * Initialise the slow workers
		 */
		for (int i=0; i<slowWorkers; i++) {
			Channel input = channels.get(slowInputChannel);
			Channel notifier = channels.get(notificationChannel);
			Channel output = channels.get(outputChannel);
			
			Worker worker = new Worker( "FastWorker" + i, input, notifier, output);
			boolean autoAck = false;
			try { input.basicConsume( slowInputChannel, autoAck, worker); } catch (IOException e) { e.printStackTrace(); }
		}
		



	}
	/**
	 * Unique message id: startup timestamp followed by a running counter
	 */
	protected static String getCounter() {
		return counterPrefix + "-" + String.format( "%012d", counter++);
	}

	/**
	 * Opens a connection and declares a durable queue with the given name
	 */
	private Channel initializeChannel( String channelname) {
		Connection connection = null;
		Channel channel = null;
		try {
			connection = connectionFactory.newConnection();
			channel = connection.createChannel();
			
		} catch (IOException | TimeoutException e2) {
			e2.printStackTrace();
		}
		try {
			channel.queueDeclare( channelname, true, false, false, null);	
			channel.basicQos(1);	/* Fair use of server among workers */
		} catch (IOException e1) {
			e1.printStackTrace();
		} 

		log.debug("\tChannel " + channelname + " initialized");
		return channel;
	}

}
