// Small stand-in for GeoMesa's KryoFeatureSerializer, written for this project: id and attributes, geometries as WKB.
package org.locationtech.geomesa.features.kryo;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;
import com.vividsolutions.jts.io.WKBWriter;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;

public class KryoFeatureSerializer implements Serializable {
    private final SimpleFeatureType type;

    public KryoFeatureSerializer(SimpleFeatureType type) {
        this.type = type;
    }

    public byte[] serialize(SimpleFeature feature) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The layout is plain DataOutputStream fields rather than Kryo, so these bytes do not
        // match what GeoMesa's serializer writes.
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(feature.getID());
            for (int i = 0; i < type.getAttributeCount(); i++) {
                Object value = feature.getAttribute(i);
                out.writeBoolean(value != null);
                if (value == null) {
                    continue;
                }
                Class<?> binding = type.getBinding(i);
                if (Long.class.equals(binding)) {
                    out.writeLong((Long) value);
                } else if (Geometry.class.isAssignableFrom(binding)) {
                    byte[] wkb = new WKBWriter(2, true).write((Geometry) value);
                    out.writeInt(wkb.length);
                    out.write(wkb);
                } else {
                    // Attributes other than Long and geometry are stored as toString text and come
                    // back as String, so a Double or Date returns as a String; GeoMesa keeps each
                    // attribute's type.
                    out.writeUTF(value.toString());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public SimpleFeature deserialize(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            String id = in.readUTF();
            Object[] values = new Object[type.getAttributeCount()];
            for (int i = 0; i < values.length; i++) {
                if (!in.readBoolean()) {
                    continue;
                }
                Class<?> binding = type.getBinding(i);
                if (Long.class.equals(binding)) {
                    values[i] = in.readLong();
                } else if (Geometry.class.isAssignableFrom(binding)) {
                    byte[] wkb = new byte[in.readInt()];
                    in.readFully(wkb);
                    values[i] = new WKBReader().read(wkb);
                } else {
                    values[i] = in.readUTF();
                }
            }
            return new SimpleFeature(id, type, values);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Bad geometry in feature", e);
        }
    }
}
