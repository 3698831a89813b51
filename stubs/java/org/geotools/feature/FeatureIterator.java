// Small stand-in for GeoTools FeatureIterator, written for this project.
package org.geotools.feature;

public interface FeatureIterator<F> extends AutoCloseable {
    boolean hasNext();

    F next();

    void close();
}
