import java.util.UUID;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

/**
 * The web application's part: sends one request (a DMQL script, one statement per argument)
 * to the fast queue and prints the reply from the output queue.
 */
public class SendRequest {
	public static void main(String[] args) throws Exception {
		ConnectionFactory f = new ConnectionFactory();
		f.setHost("127.0.0.1");
		try (com.rabbitmq.client.Connection con = f.newConnection()) {
			Channel ch = con.createChannel();
			JsonObject req = new JsonObject();
			String jobid = UUID.randomUUID().toString();
			req.addProperty("jobid", jobid);
			req.add("execution", new Gson().toJsonTree(args));
			ch.basicPublish("", "requests_fast", null, req.toString().getBytes("UTF-8"));
			while (true) {
				GetResponse r = ch.basicGet("responses", true);
				String reply = r == null ? "" : new String(r.getBody(), "UTF-8");
				if (reply.contains(jobid)) {
					System.out.println(reply);
					return;
				}
				Thread.sleep(100);
			}
		}
	}
}
