// Small stand-in for GeoTools FeatureJSON, written for this project: Point and Polygon features of a GeoJSON collection.
package org.geotools.geojson.feature;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import org.geotools.feature.FeatureIterator;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class FeatureJSON {
    private final GeometryFactory geometryFactory = new GeometryFactory();
    private SimpleFeatureType featureType;

    public void setFeatureType(SimpleFeatureType featureType) {
        this.featureType = featureType;
    }

    /** The collection sits at the top of the JSON or under its "Locations" key (PlacesExtend's Mongo docs). */
    public FeatureIterator<SimpleFeature> streamFeatureCollection(Reader input) throws IOException {
        JsonObject root;
        try {
            // The whole input is parsed into memory before the iterator is returned, whereas the
            // GeoTools FeatureJSON reads the collection lazily as the iterator advances.
            root = JsonParser.parseReader(input).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("Not a GeoJSON object", e);
        }
        JsonObject collection = root.has("Locations") ? root.getAsJsonObject("Locations") : root;
        Iterator<JsonElement> features = collection.getAsJsonArray("features").iterator();
        return new FeatureIterator<SimpleFeature>() {
            @Override
            public boolean hasNext() {
                return features.hasNext();
            }

            @Override
            public SimpleFeature next() {
                if (!features.hasNext()) {
                    throw new NoSuchElementException();
                }
                return toFeature(features.next().getAsJsonObject());
            }

            @Override
            public void close() {
            }
        };
    }

    private SimpleFeature toFeature(JsonObject json) {
        JsonObject properties = json.has("properties") && json.get("properties").isJsonObject()
                ? json.getAsJsonObject("properties") : new JsonObject();
        Object[] values = new Object[featureType.getAttributeCount()];
        for (int i = 0; i < values.length; i++) {
            Class<?> binding = featureType.getBinding(i);
            JsonElement value = properties.get(featureType.getName(i));
            if (Geometry.class.isAssignableFrom(binding)) {
                values[i] = toGeometry(json.getAsJsonObject("geometry"));
            } else if (value != null && value.isJsonPrimitive()) {
                // Non-geometry attributes come out only as Double or as String text, whatever
                // other type the feature type binds; GeoTools converts each value to its
                // attribute's binding.
                values[i] = Double.class.equals(binding) ? (Object) value.getAsDouble() : value.getAsString();
            }
        }
        String id = json.has("id") ? json.get("id").getAsString() : null;
        return new SimpleFeature(id, featureType, values);
    }

    private Geometry toGeometry(JsonObject geometry) {
        String type = geometry.get("type").getAsString();
        JsonArray coordinates = geometry.getAsJsonArray("coordinates");
        if ("Point".equals(type)) {
            return geometryFactory.createPoint(toCoordinate(coordinates));
        } else if ("Polygon".equals(type)) {
            LinearRing[] holes = new LinearRing[coordinates.size() - 1];
            for (int i = 0; i < holes.length; i++) {
                holes[i] = toRing(coordinates.get(i + 1).getAsJsonArray());
            }
            return geometryFactory.createPolygon(toRing(coordinates.get(0).getAsJsonArray()), holes);
        }
        // Other GeoJSON geometries, such as LineString or MultiPolygon, throw here; GeoTools
        // FeatureJSON reads every GeoJSON geometry type.
        throw new IllegalArgumentException("Unsupported GeoJSON geometry: " + type);
    }

    private LinearRing toRing(JsonArray points) {
        Coordinate[] ring = new Coordinate[points.size()];
        for (int i = 0; i < ring.length; i++) {
            ring[i] = toCoordinate(points.get(i).getAsJsonArray());
        }
        return geometryFactory.createLinearRing(ring);
    }

    private static Coordinate toCoordinate(JsonArray point) {
        return new Coordinate(point.get(0).getAsDouble(), point.get(1).getAsDouble());
    }
}
