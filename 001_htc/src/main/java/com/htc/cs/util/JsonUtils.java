/*
 * Wraps Jackson's org.codehaus ObjectMapper for converting between JSON text and Java objects or
 * maps. Each call builds a fresh JsonFactory and ObjectMapper, so no mapper state is shared
 * between calls. The throwing methods parseJson, parseJsonAsMap and toJson report failures as
 * IOException. The safe variants delegate to them, while prettyPrintJson parses and writes with
 * its own mappers. Both kinds catch any Throwable, log it through SLF4J and return a fallback:
 * null, an empty map or "{}".
 */
package com.htc.cs.util;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(JsonUtils.class);

    private JsonUtils() {

    }

    /**
     * parse the JSON String into an object of the specified class.
     * 
     * @param json
     *            - the JSON String
     * @param clazz
     *            - the target class to deserialize json
     * @return - object of the specified class
     * @throws IOException
     */
    public static <T> T parseJson(String json, Class<T> clazz) throws IOException {
        T object = null;
        // Null or empty input skips parsing and returns null instead of failing.
        if (TextUtils.isEmpty(json) == false) {
            JsonFactory factory = new JsonFactory();
            // Lets the parser close its underlying source once it finishes reading.
            factory.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, true);
            ObjectMapper mapper = new ObjectMapper(factory);
            object = mapper.readValue(json, clazz);
        }
        return object;
    }

    public static Map<String, Object> parseJsonAsMap(String json) throws IOException {
        JsonFactory factory = new JsonFactory();
        ObjectMapper mapper = new ObjectMapper(factory);
        // The anonymous TypeReference subclass keeps the full generic Map type at runtime, which a
        // plain Class literal cannot carry.
        Map<String, Object> result = mapper.readValue(json, new TypeReference<Map<String, Object>>() {
        });
        return result;
    }

    public static String prettyPrintJson(String inputJson) {
        String prettyJson;
        try {
            // Reading into a Map means only a top-level JSON object succeeds; an array, a scalar
            // or malformed text falls into the catch and yields "{}".
            Map<String, Object> map = new ObjectMapper().readValue(inputJson,
                    new TypeReference<Map<String, Object>>() {
                    });
            JsonFactory factory = new JsonFactory();
            ObjectMapper mapper = new ObjectMapper(factory);
            prettyJson = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(map);
        } catch (Throwable e) {
            LOGGER.error("Exception during JSON pretty print: {}", e.toString());
            prettyJson = "{}";
        }
        return prettyJson;
    }

    public static <T> T safeParseJson(String json, Class<T> clazz) {
        T result = null;
        try {
            result = parseJson(json, clazz);
        } catch (Throwable e) {
            // The argument array form passes three values to the logger's placeholders.
            LOGGER.error("Exception during JSON de-serialization of [{}] into class={}: {}", new Object[] { json,
                    clazz.getName(), e });
        }
        return result;
    }

    public static Map<String, Object> safeParseJsonAsMap(String json) {
        Map<String, Object> result;
        try {
            result = parseJsonAsMap(json);
        } catch (Throwable e) {
            LOGGER.error("Exception during JSON de-serialization of [{}]: {}", new Object[] { json, e });
            // Collections.emptyMap is immutable, so callers cannot add entries to this fallback.
            result = Collections.emptyMap();
        }
        return result;
    }

    public static String safeToJson(Object o) {
        return safeToJson(o, false);
    }

    public static String safeToJson(Object o, boolean pretty) {
        String result;
        try {
            result = toJson(o, pretty);
        } catch (Throwable e) {
            LOGGER.error("Exception during JSON serialization of [{}]: {}", o, e);
            // "{}" is returned for any failure, so callers cannot tell an empty object from a
            // serialization error.
            result = "{}";
        }
        return result;
    }

    public static String toJson(Object o) throws IOException {
        return toJson(o, false);
    }

    public static String toJson(Object o, boolean pretty) throws IOException {
        JsonFactory factory = new JsonFactory();
        // Lets the generator close its output target when writing completes.
        factory.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, true);
        ObjectMapper mapper = new ObjectMapper(factory);
        // pretty selects Jackson's default indenting printer; otherwise the output is compact on
        // one line.
        if (pretty) {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(o);
        } else {
            return mapper.writeValueAsString(o);
        }
    }
}
