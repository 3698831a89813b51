/*
 * Holds one MongoClient for a comma-separated host list and resolves "db.collection" names through
 * the legacy DB API; close releases the client.
 */
package com.targetix.helpers;

import com.mongodb.DBCollection;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * A connection to MongoDB hosts "host:port,host:port" whose collections are named "db.collection".
 */
public class MongoRepository implements AutoCloseable {
    private final MongoClient client;

    public MongoRepository(String hosts) {
        List<ServerAddress> addresses = new ArrayList<>();
        for (String host : hosts.split(",")) {
            addresses.add(new ServerAddress(host.trim()));
        }
        client = addresses.size() == 1 ? new MongoClient(addresses.get(0)) : new MongoClient(addresses);
    }

    @SuppressWarnings("deprecation")
    public DBCollection getCollection(String name) {
        // The first dot splits the database from the collection, so "a.b.c" gives collection
        // "b.c"; a name without a dot throws StringIndexOutOfBoundsException.
        int dot = name.indexOf('.');
        return client.getDB(name.substring(0, dot)).getCollection(name.substring(dot + 1));
    }

    @Override
    public void close() {
        client.close();
    }
}
