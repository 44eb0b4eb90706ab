// Stand-in for authlib's PropertyMap.
package com.mojang.authlib.properties;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public record PropertyMap(Map<String, List<Property>> properties) {
    public Collection<Property> get(String key) {
        return properties.getOrDefault(key, List.of());
    }
}
