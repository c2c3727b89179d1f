/*
 * Gson adapter that turns each JSON primitive into a Boolean by checking its kind in turn: a
 * boolean, then a number, then text. The text is trimmed and tested in this order: true or false
 * in any case, blank, then a number.
 */
package com.calvotro.clover_app.helpers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Reads the server's booleans in any of their forms: true/false, 1/0 and "1"/"0"/"true"/"false".
 * Writes them back as plain JSON booleans.
 */
public class CSBooleanSerializer implements JsonSerializer<Boolean>, JsonDeserializer<Boolean> {

    @Override
    public JsonElement serialize(Boolean src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src);
    }

    @Override
    public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Arrays and objects are rejected rather than being read as false.
        if (!json.isJsonPrimitive()) {
            throw new JsonParseException("Not a boolean: " + json);
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            // The value is compared as a double, so 0.5 and -3 read as true, and 0 reads as false.
            return primitive.getAsDouble() != 0;
        }
        String text = primitive.getAsString().trim();
        if ("true".equalsIgnoreCase(text)) {
            return true;
        }
        // Blank or whitespace-only text reads as false rather than failing.
        if ("false".equalsIgnoreCase(text) || text.isEmpty()) {
            return false;
        }
        try {
            // Numeric text follows the number rule, e.g. " 2 " trims to "2", parses to 2.0 and
            // gives true.
            return Double.parseDouble(text) != 0;
        } catch (NumberFormatException e) {
            // The parse error is kept as the cause; text such as "yes" ends up here.
            throw new JsonParseException("Not a boolean: " + text, e);
        }
    }
}
