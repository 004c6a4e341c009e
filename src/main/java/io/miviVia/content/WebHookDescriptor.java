/*
 * Describes an outgoing HTTP request by method, URI, optional JSON body and headers, and converts
 * it to and from a JSON object with single-letter keys. The set and add methods return this, so a
 * descriptor can be built in one chained expression such as new
 * WebHookDescriptor().setURI(u).addHeader(k, v). fromJSON starts from a fresh instance, so a
 * missing or unparseable method stays post.
 */
package io.miviVia.content;

import io.miviVia.cli.Field;
import io.miviVia.json.JSONObject;

import java.util.HashMap;

public class WebHookDescriptor {

    private static final String METHOD = "a";
    private static final String URI = "b";
    private static final String JSON = "c";
    private static final String HEADER = "d";

    public enum Method {
        put, post, get, delete
    }

    @Field(key = "a", example = "put")
    public Method method = Method.post;
    @Field(key = "b", description = "Uri")
    public String uri;
    @Field(key = "c", description = "Json")
    public JSONObject json;
    @Field(key = "d", description = "Header")
    public HashMap<String, String> header = new HashMap<>();

    public WebHookDescriptor setMethod(Method method) {
        this.method = method;
        return this;
    }

    public WebHookDescriptor setURI(String uri) {
        this.uri = uri;
        return this;
    }

    public WebHookDescriptor setJSON(JSONObject json) {
        this.json = json;
        return this;
    }

    /**
     * A repeated key replaces the earlier value, because header is a HashMap.
     */
    public WebHookDescriptor addHeader(String key, String value) {
        this.header.put(key, value);
        return this;
    }

    public JSONObject toJSON() {
        final JSONObject result = new JSONObject();
        // method must be non-null here, because name() is called on it without a check.
        result.put(METHOD, method.name());
        result.put(URI, uri);
        if (json != null)
            result.put(JSON, json);
        // An empty header map is left out, and fromJSON then keeps the empty map from the field
        // initializer, so an empty map and an absent one read back the same.
        if (!header.isEmpty()) {
            final JSONObject map = new JSONObject();
            header.forEach(map::put);
            result.put(HEADER, map);
        }
        return result;
    }

    public static WebHookDescriptor fromJSON(JSONObject json) {
        final WebHookDescriptor result = new WebHookDescriptor();
        json.keySet().forEach((key)->{
            switch (key) {
                case METHOD -> {
                    try {
                        result.method = Method.valueOf(json.getString(key));
                    } catch (Exception ignored) {}
                }
                case URI -> result.uri = json.getString(key);
                case JSON -> result.json = json.getJSONObject(key);
                case HEADER -> {
                    final JSONObject map = json.getJSONObject(key);
                    map.keySet().forEach((k)->result.header.put(k, map.getString(k)));
                }
            }
        });
        return result;
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }
}
