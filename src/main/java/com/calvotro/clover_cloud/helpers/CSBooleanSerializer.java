package com.calvotro.clover_cloud.helpers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Reads the server's booleans in any of their forms: true/false, 1/0 and the same as strings
 * ("true", "1", "yes"). Any other number or text is false. Writes them as 1 or 0.
 */
public class CSBooleanSerializer implements JsonSerializer<Boolean>, JsonDeserializer<Boolean> {

    @Override
    public JsonElement serialize(Boolean src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src != null && src ? 1 : 0);
    }

    @Override
    public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json == null || !json.isJsonPrimitive()) {
            return false;
        }
        JsonPrimitive lPrimitive = json.getAsJsonPrimitive();
        if (lPrimitive.isBoolean()) {
            return lPrimitive.getAsBoolean();
        }
        if (lPrimitive.isNumber()) {
            return lPrimitive.getAsInt() != 0;
        }
        String lText = lPrimitive.getAsString().trim();
        return "true".equalsIgnoreCase(lText) || "1".equals(lText) || "yes".equalsIgnoreCase(lText);
    }
}
