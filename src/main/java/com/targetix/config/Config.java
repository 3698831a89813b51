package com.targetix.config;

import ai.hybrid.places.PlacesUtils;

import java.util.Properties;

/**
 * Settings of the programs: the same /config.properties that PlacesUtils.getConfig reads.
 */
public class Config {
    public static final Properties properties = PlacesUtils.getConfig();

    /**
     * MongoDB clusters: hosts and collections from mongo.green.* and mongo.blue.* keys.
     */
    public enum MONGO {
        GREEN, BLUE;

        public final String hosts;
        public final String collectionSize;

        MONGO() {
            String prefix = "mongo." + name().toLowerCase() + ".";
            hosts = properties.getProperty(prefix + "hosts");
            collectionSize = properties.getProperty(prefix + "collection.size");
        }
    }
}
