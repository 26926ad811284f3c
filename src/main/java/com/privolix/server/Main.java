package com.privolix.server;

import com.privolix.server.auth.OAuth2Action;
import com.privolix.server.cache.MGOSessionCache;
import com.privolix.server.tools.Resources;
import com.privolix.server.tools.SystemUtils;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoDatabase;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Starts the program: MongoDB at mongo.uri / mongo.database, the session cache on that database,
 * and Jetty on port with the routes of the action classes.
 */
public class Main {
	public static void main(String[] args) throws Exception {
		start().join();
	}

	public static Server start() throws Exception {
		MongoClient client = new MongoClient(new MongoClientURI(Resources.getString("mongo.uri")));
		MongoDatabase mdb = client.getDatabase(Resources.getString("mongo.database"));
		SystemUtils.setSessionCache(new MGOSessionCache(mdb));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new Dispatcher(mdb, OAuth2Action.class)), "/*");
		Server server = new Server(Integer.parseInt(Resources.getString("port")));
		server.setHandler(context);
		server.start();
		return server;
	}
}
