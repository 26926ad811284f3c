/*
 * Gives each test class a fresh in-memory MongoDB server on a free local port, a client, the
 * database privolix and an Action bound to it. All of these are static, so every test in a class
 * shares the same data.
 */
package com.privolix;

import com.privolix.server.Action;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoDatabase;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Runs each test class against its own in-process mongo-java-server.
 */
public abstract class MongoTest {
	protected static MongoServer server;
	protected static MongoClient client;
	protected static MongoDatabase mdb;
	protected static Action action;
	protected static String uri;

	@BeforeClass
	public static void startMongo() {
		server = new MongoServer(new MemoryBackend());
		// bind() with no arguments picks a free port, and the URI is built from it.
		uri = "mongodb://127.0.0.1:" + server.bind().getPort();
		client = new MongoClient(new MongoClientURI(uri));
		mdb = client.getDatabase("privolix");
		// Action is abstract, so an empty subclass supplies the action that OAuth2, User and
		// MgoBean need.
		action = new Action() {
		};
		action.mdb = mdb;
	}

	@AfterClass
	public static void stopMongo() {
		// The client is closed before the server shuts down.
		client.close();
		server.shutdownNow();
	}
}
