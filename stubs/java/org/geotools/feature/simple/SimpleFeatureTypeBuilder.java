// Small stand-in for GeoTools SimpleFeatureTypeBuilder, written for this project.
package org.geotools.feature.simple;

import org.opengis.feature.simple.SimpleFeatureType;

import java.util.ArrayList;
import java.util.List;

public class SimpleFeatureTypeBuilder {
    private String name;
    private final List<String> names = new ArrayList<>();
    private final List<Class<?>> bindings = new ArrayList<>();

    public void setName(String name) {
        this.name = name;
    }

    public void add(String name, Class<?> binding) {
        names.add(name);
        bindings.add(binding);
    }

    public SimpleFeatureType buildFeatureType() {
        return new SimpleFeatureType(name, new ArrayList<>(names), new ArrayList<>(bindings));
    }
}
