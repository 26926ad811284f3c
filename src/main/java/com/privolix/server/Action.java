/*
 * Holds the database that Dispatcher or a test assigns before an action runs.
 */
package com.privolix.server;

import com.mongodb.client.MongoDatabase;

public abstract class Action {
	public MongoDatabase mdb;
}
