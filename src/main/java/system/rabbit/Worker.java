/*
 * Consumes request messages: each JSON body is decoded into a RequestMessage, its execution lines
 * run as one script through the shared Controller, and an OK or ERROR ResponseMessage is published
 * to the output queue. The request is acknowledged last, after the publish was attempted, whether
 * or not either step failed.
 */
package system.rabbit;

import com.google.gson.Gson;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.log4j.Logger;

import system.controller.Controller;
import system.dbmanager.DBManager;
import system.language.Parser;

/*
 * consumer of a request queue: runs the DMQL script of each request and publishes the response
 */
public class Worker extends DefaultConsumer {

	private static Logger log = Logger.getLogger(Worker.class);
	/**
	 * Shared by every Worker and used without a null check; if c is unset, the
	 * NullPointerException is caught and answered as an ERROR reply.
	 */
	public static Controller c;
	public static DBManager db;

	private String name;
	private Channel notifier;
	private Channel output;
	private Gson gson = new Gson();

	public Worker(String name, Channel input, Channel notifier, Channel output) {
		super(input);
		this.name = name;
		this.notifier = notifier;
		this.output = output;
	}

	/**
	 * Response convention: status "OK"/"ERROR", error "false"/"true", errorMessage the error text.
	 * Nothing escapes: an exception here would close the channel shared by the workers.
	 */
	@Override
	public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
		RequestMessage request = null;
		ResponseMessage resp;
		try {
			request = gson.fromJson(new String(body, StandardCharsets.UTF_8), RequestMessage.class);
			log.info(name + ": job " + request.jobid + " received");
			Guichannel gch = new Guichannel();
			gch.NotificationChannel = notifier;
			gch.request = request;
			// Makes the notifier channel and this request available through Guichannel.current
			// while the script runs.
			Guichannel.current.set(gch);
			// The execution entries are joined with Parser.separator into one script text.
			c.executeCommand(String.join(Parser.separator, request.execution));
			resp = request.respond(c.getLastQuery(), request.execution, "OK", "false", null);
		} catch (Throwable e) {
			log.error(name + ": error executing the request", e);
			// If the body was not valid JSON, request is still null; an empty RequestMessage lets
			// respond build the error reply and keeps the jobid read below from failing.
			if (request == null) request = new RequestMessage();
			resp = request.respond(null, request.execution, "ERROR", "true", e.getMessage() == null ? e.toString() : e.getMessage());
		}
		try {
			// Published on the default exchange to the queue named by QueueFactory.outputChannel;
			// delivery mode 2 marks the message persistent, and QueueFactory.getCounter() supplies
			// the message id.
			output.basicPublish("", QueueFactory.outputChannel, new AMQP.BasicProperties("text/plain", null, null, 2, 0, null, null, null, QueueFactory.getCounter(), new Date(), "response", null, null, null), gson.toJson(resp).getBytes(StandardCharsets.UTF_8));
			log.info(name + ": job " + request.jobid + " done (" + resp.status + ")");
		} catch (Throwable e) {
			log.error(name + ": error publishing the response", e);
		}
		try {
			// Acknowledges only this delivery, and does so even after failures, so a failing
			// request is not redelivered.
			getChannel().basicAck(envelope.getDeliveryTag(), false);
		} catch (Throwable e) {
			log.error(name + ": error acknowledging the request", e);
		}
	}
}
