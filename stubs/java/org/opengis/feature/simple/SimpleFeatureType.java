// Small stand-in for OpenGIS SimpleFeatureType, written for this project: a name and the attributes with their classes.
package org.opengis.feature.simple;

import java.io.Serializable;
import java.util.List;

public class SimpleFeatureType implements Serializable {
    private final String name;
    private final List<String> names;
    private final List<Class<?>> bindings;

    public SimpleFeatureType(String name, List<String> names, List<Class<?>> bindings) {
        this.name = name;
        this.names = names;
        this.bindings = bindings;
    }

    public String getTypeName() {
        return name;
    }

    public int getAttributeCount() {
        return names.size();
    }

    public String getName(int index) {
        return names.get(index);
    }

    public Class<?> getBinding(int index) {
        return bindings.get(index);
    }

    public int indexOf(String attribute) {
        return names.indexOf(attribute);
    }
}
