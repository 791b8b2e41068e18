/*
 * Stand-in for the MongoDB server, which these machines can't have. The in-memory backend of
 * mongo-java-server holds the data and answers find and updateOne; this class adds the
 * SCRAM-SHA-1 login (saslStart, saslContinue) that the tools' driver performs with the user and
 * password of their URI. Start: MongoStandIn <port> <user> <password>; it binds 127.0.0.1 only.
 */
package mongo;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.Utils;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

public class MongoStandIn extends MemoryBackend {
	private static final int ITERATIONS = 10000;
	private final String user;
	private final byte[] salt = new byte[16];
	private final byte[] saltedPassword;
	// Per connection: the messages so far of a login under way, or "" once its proof is checked.
	private final Map<Channel, String> logins = new ConcurrentHashMap<>();

	public MongoStandIn(String user, String password) throws Exception {
		this.user = user;
		new SecureRandom().nextBytes(salt);
		// MongoDB's SCRAM-SHA-1 feeds the hex MD5 of "user:mongo:password" to PBKDF2.
		StringBuilder digest = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest((user + ":mongo:" + password).getBytes(UTF_8))) {
			digest.append(String.format("%02x", b));
		}
		PBEKeySpec spec = new PBEKeySpec(digest.toString().toCharArray(), salt, ITERATIONS, 160);
		saltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
	}

	public static MongoServer start(int port, String user, String password) throws Exception {
		MongoServer server = new MongoServer(new MongoStandIn(user, password));
		server.bind("127.0.0.1", port);
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("MongoDB stand-in listening on 127.0.0.1:" + args[0]);
		Thread.currentThread().join();
	}

	@Override
	public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
		boolean start = command.equalsIgnoreCase("saslStart");
		if (!start && !command.equalsIgnoreCase("saslContinue")) {
			return super.handleCommand(channel, databaseName, command, query);
		}
		String message = new String(((BinData) query.get("payload")).getData(), UTF_8);
		String reply = "";
		if (start) {
			// n,,n=<user>,r=<client nonce>
			String bare = message.substring(message.indexOf(",,") + 2);
			if (!bare.startsWith("n=" + user + ",r=")) {
				return failed();
			}
			reply = "r=" + bare.substring(bare.indexOf(",r=") + 3) + UUID.randomUUID() + ",s="
					+ Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
			logins.put(channel, bare + "," + reply);
		} else {
			String messages = logins.remove(channel);
			if (messages == null) {
				return failed();
			}
			if (!messages.isEmpty()) {
				// c=biws,r=<nonce>,p=<client proof>
				int p = message.lastIndexOf(",p=");
				String authMessage = messages + "," + message.substring(0, p);
				byte[] clientKey = hmac(saltedPassword, "Client Key");
				byte[] proof = hmac(sha1(clientKey), authMessage);
				for (int i = 0; i < proof.length; i++) {
					proof[i] ^= clientKey[i];
				}
				if (!MessageDigest.isEqual(proof, Base64.getDecoder().decode(message.substring(p + 3)))) {
					return failed();
				}
				reply = "v=" + Base64.getEncoder().encodeToString(hmac(hmac(saltedPassword, "Server Key"), authMessage));
				logins.put(channel, "");
			}
		}
		Document response = new Document("conversationId", 1);
		response.put("done", reply.isEmpty());
		response.put("payload", new BinData(reply.getBytes(UTF_8)));
		Utils.markOkay(response);
		return response;
	}

	// The driver logs in over OP_QUERY, where the server closes the connection on a thrown error.
	private static Document failed() {
		Document response = new Document("ok", 0);
		response.put("errmsg", "Authentication failed.");
		response.put("code", 18);
		response.put("codeName", "AuthenticationFailed");
		return response;
	}

	private static byte[] sha1(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] hmac(byte[] key, String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			return mac.doFinal(data.getBytes(UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
