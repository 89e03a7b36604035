package com.fennera.core.config;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a JSON string as a one-element list and a JSON array as the list of its strings.
 */
public class StringOrListDeserializer implements JsonDeserializer<List<String>> {
    @Override
    public List<String> deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        // Any non-array element, including a number or boolean, is read through getAsString. For
        // example, "a" gives ["a"].
        if (!json.isJsonArray()) {
            // This list is immutable, while the array branch returns a mutable ArrayList.
            return List.of(json.getAsString());
        }
        List<String> values = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray()) {
            values.add(element.getAsString());
        }
        return values;
    }
}
