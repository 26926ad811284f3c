package stubs;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.bson.Document;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Stands in for a MongoDB server, which does not run on these machines: mongo-java-server's
 * in-memory backend on 127.0.0.1 at the port given (default 27017). Each data/<collection>.json, a
 * JSON array of documents, is loaded into the database privolix through the real driver. It runs
 * until stopped, and keeps nothing after.
 */
public class MongoStandIn {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", port);
		try (MongoClient client = new MongoClient("127.0.0.1", port)) {
			MongoDatabase mdb = client.getDatabase("privolix");
			File[] files = new File(System.getProperty("stubs.data", "stubs/data")).listFiles((dir, name) -> name.endsWith(".json"));
			for (File file : files) {
				String collection = file.getName().replaceFirst("\\.json$", "");
				String json = new String(Files.readAllBytes(file.toPath()), "UTF-8");
				mdb.getCollection(collection).insertMany(Document.parse("{\"docs\":" + json + "}").getList("docs", Document.class));
				System.out.println("loaded " + collection);
			}
		}
		System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}
}
