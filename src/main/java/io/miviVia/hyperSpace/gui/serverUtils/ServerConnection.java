package io.miviVia.hyperSpace.gui.serverUtils;

import io.miviVia.MiviViaException;
import io.miviVia.hyperSpace.service.AgentConfiguration;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.networking.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton client for the local REST command endpoint. Every public execute method first makes
 * sure the command specs are loaded, and it returns null or false instead of throwing when they
 * are missing or a call fails.
 */
public class ServerConnection {
    private static final Logger LOG = Logger.getLogger(ServerConnection.class.getSimpleName());
    /**
     * INSTANCE is declared before restPort and baseUri, so its constructor runs while both are
     * still 0/null. getBaseUri covers this by building them lazily when baseUri is null.
     */
    private static final ServerConnection INSTANCE = new ServerConnection();
    /**
     * Read timeout applied to every GET and POST. 45 seconds is 45000 ms, which fits safely in the
     * int cast used by setReadTimeout.
     */
    private final long readTimeoutMillis = TimeUnit.SECONDS.toMillis(45);
    /**
     * Static initializers run in textual order, so restPort must be assigned before
     * buildBaseUriSafely reads it on the next line.
     */
    private static int restPort = resolveRestPort();
    private static URI baseUri = buildBaseUriSafely();
    private record CommandSpec(List<String> paramNames, boolean varArgs) {
    }
    /**
     * Maps a command id to its ordered parameter names. It is filled only inside the synchronized
     * loadCommandSpecs, and the whole map is replaced only when loading succeeds.
     */
    private final HashMap<String, CommandSpec> commandSpecs = new HashMap<>();
    /**
     * Set to true only after a full successful load. While it stays false, every call retries
     * loading and then returns its empty result, so no request is sent without specs.
     */
    private final AtomicBoolean commandSpecLoaded = new AtomicBoolean(false);

    /**
     * Singleton Instance
     */
    public static ServerConnection getInstance() {
        return INSTANCE;
    }

    /**
     * Loading specs here can fail when the server is not up yet. That is not fatal, because each
     * execute method retries the load.
     */
    public ServerConnection() {
        loadCommandSpecs();
    }

    /**
     * The function executes a GET command on the server without returning any results.
     *
     * @param command    The name of the command to be executed on the server.
     * @param parameters The "parameters" parameter is an optional varargs parameter that represents
     *                   any additional parameters that need to be passed to the server command.
     */
    public void executeGetCommandExpectVoid(String command, String... parameters) {
        // If the server was unreachable earlier, this retries the load. When it still fails, the
        // command is dropped silently.
        loadCommandSpecs();
        if (!commandSpecLoaded.get()) {
            return;
        }
        try {
            executeGetCommandExpectResponse(command, parameters);
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to execute command: [{0}] {1}", new Object[]{command, ex.getMessage()});
        }
    }

    public void executePostCommandExpectVoid(String command, JSONObject body, String... parameters) {
        loadCommandSpecs();
        if (!commandSpecLoaded.get()) {
            return;
        }
        try {
            executePostCommandExpectResponseJSON(command, body, parameters);
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to execute POST command: [{0}] {1}", new Object[]{command, ex.getMessage()});
        }
    }

    /**
     * The function "executeGetCommandExpectString" executes a GET command on the server and returns the result as a string.
     *
     * @param command    The command parameter is a string that represents the command to be executed on the server. It is used to
     *                   construct the URL for the GET request.
     * @param parameters The "parameters" parameter is an optional varargs parameter that allows you to pass any number of additional
     *                   parameters to the command. These parameters will be passed as query parameters in the URL request.
     * @return The method is returning a String value.
     */
    public String executeGetCommandExpectString(String command, String... parameters) {
        loadCommandSpecs();
        if (!commandSpecLoaded.get()) {
            return null;
        }
        try {
            JSONObject response = executeGetCommandExpectResponse(command, parameters);
            // Unwraps "result", preferring the text, value or message fields when the result is an
            // object. Any other value is turned into a string.
            return extractResultString(response);
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to execute command: [{0}] {1}", new Object[]{command, ex.getMessage()});
            return null;
        }
    }

    public String executePostCommandExpectString(String command, JSONObject body, String... parameters) {
        loadCommandSpecs();
        if (!commandSpecLoaded.get()) {
            return null;
        }
        try {
            JSONObject response = executePostCommandExpectResponseJSON(command, body, parameters);
            return extractResultString(response);
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to execute POST command: [{0}] {1}", new Object[]{command, ex.getMessage()});
            return null;
        }
    }

    /**
     * The function executes a GET command expecting a JSON object as the response.
     *
     * @param command    The command to be executed. It is a string representing the name or identifier of the command.
     * @param parameters The "parameters" parameter is an optional variable-length argument that represents any additional
     *                   parameters needed for the command execution. These parameters are passed as strings and can be used to provide
     *                   additional information or options for the command.
     * @return The method is returning a JSONObject.
     */
    public JSONObject executeGetCommandExpectJSONObject(String command, String... parameters) {
        loadCommandSpecs();
        if (!commandSpecLoaded.get()) {
            return null;
        }
        try {
            JSONObject response = executeGetCommandExpectResponse(command, parameters);
            Object result = extractResult(response);
            // A result of any other type, including a JSON array or a primitive, gives null rather
            // than a ClassCastException.
            return result instanceof JSONObject ? (JSONObject) result : null;
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to execute command: [{0}] {1}", new Object[]{command, ex.getMessage()});
            return null;
        }
    }

    public JSONObject executePostCommandExpectJSONObject(String command, JSONObject body, String... parameters) {
        loadCommandSpecs();
        if (!commandSpecLoaded.get()) {
            return null;
        }
        try {
            JSONObject response = executePostCommandExpectResponseJSON(command, body, parameters);
            Object result = extractResult(response);
            return result instanceof JSONObject ? (JSONObject) result : null;
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to execute POST command: [{0}] {1}", new Object[]{command, ex.getMessage()});
            return null;
        }
    }

    /**
     * The function "executeGetCommandExpectJSONArray" sends a GET request to a server and expects a JSON array as a response.
     *
     * @param command    The command to be executed on the server. It is a string representing the name or identifier of the command.
     * @param parameters The "parameters" parameter is an optional variable-length argument that represents any additional parameters
     *                   required for the command execution. These parameters are passed as strings and can be used to provide additional information
     *                   or options for the command.
     * @return The method is returning a JSONArray.
     */
    public JSONArray executeGetCommandExpectJSONArray(String command, String... parameters) {
        loadCommandSpecs();
        if (!commandSpecLoaded.get()) {
            return null;
        }
        try {
            JSONObject response = executeGetCommandExpectResponse(command, parameters);
            Object result = extractResult(response);
            return result instanceof JSONArray ? (JSONArray) result : null;
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to execute command: [{0}] {1}", new Object[]{command, ex.getMessage()});
            return null;
        }
    }

    public JSONArray executePostCommandExpectJSONArray(String command, JSONObject body, String... parameters) {
        loadCommandSpecs();
        if (!commandSpecLoaded.get()) {
            return null;
        }
        try {
            JSONObject response = executePostCommandExpectResponseJSON(command, body, parameters);
            Object result = extractResult(response);
            return result instanceof JSONArray ? (JSONArray) result : null;
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to execute POST command: [{0}] {1}", new Object[]{command, ex.getMessage()});
            return null;
        }
    }

    /**
     * The function executes a GET command and expects a boolean response, returning the response as a boolean value.
     *
     * @param command    The command parameter is a string that represents the name or identifier of the command.
     * @param parameters The "parameters" parameter is an optional variable-length argument that allows you to pass any number of
     *                   additional parameters to the command. These parameters will be passed as query parameters in the URL.
     * @return The method is returning a boolean value.
     */
    public boolean executeGetCommandExpectBoolean(String command, String... parameters) {
        loadCommandSpecs();
        if (!commandSpecLoaded.get()) {
            return false;
        }
        try {
            JSONObject response = executeGetCommandExpectResponse(command, parameters);
            Object result = extractResult(response);
            // Booleans are returned as they are. Any other non-null value is compared as a string,
            // so only a case-insensitive "true" yields true, and numbers such as 1 yield false.
            if (result instanceof Boolean) {
                return (Boolean) result;
            }
            if (result == null || result == JSONObject.NULL) {
                return false;
            }
            return Boolean.parseBoolean(String.valueOf(result));
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to execute command: [{0}] {1}", new Object[]{command, ex.getMessage()});
            return false;
        }
    }

    public boolean executePostCommandExpectBoolean(String command, JSONObject body, String... parameters) {
        loadCommandSpecs();
        if (!commandSpecLoaded.get()) {
            return false;
        }
        try {
            JSONObject response = executePostCommandExpectResponseJSON(command, body, parameters);
            Object result = extractResult(response);
            if (result instanceof Boolean) {
                return (Boolean) result;
            }
            if (result == null || result == JSONObject.NULL) {
                return false;
            }
            return Boolean.parseBoolean(String.valueOf(result));
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to execute POST command: [{0}] {1}", new Object[]{command, ex.getMessage()});
            return false;
        }
    }

    /**
     * The function executes a GET command and returns the response as a JSONObject.
     *
     * @param command    The command to be executed on the server. It is a string representing the name or identifier of the command.
     * @param parameters The "parameters" parameter is an optional variable-length argument that allows you to pass any number of
     *                   additional parameters to the command. These parameters will be appended to the URL as query parameters.
     * @return The method is returning a JSONObject.
     */
    private JSONObject executeGetCommandExpectResponse(String command, String... parameters) throws MiviViaException {
        String query = buildQuery(command, parameters);
        // The command name is URL-encoded as a single path segment, so a "/" in a name becomes %2F
        // and cannot add path levels.
        String url = getBaseUrl() + "/command/" + urlEncode(command) + query;
        return executeGet(url);
    }

    private JSONObject executePostCommandExpectResponseJSON(String command, JSONObject body, String... parameters)
            throws MiviViaException {
        String query = buildQuery(command, parameters);
        String url = getBaseUrl() + "/command/" + urlEncode(command) + query;
        return executePost(url, body);
    }

    /**
     * Builds "?name=value&..." from positional parameters, using the names from the command spec.
     * Returns "" when there are no parameters.
     */
    private String buildQuery(String command, String... parameters) {
        if (parameters == null || parameters.length == 0) {
            return "";
        }
        CommandSpec spec = commandSpecs.get(command);
        List<String> paramNames = spec != null ? spec.paramNames : Collections.emptyList();
        boolean varArgs = spec != null && spec.varArgs;
        StringBuilder sb = new StringBuilder("?");
        for (int i = 0; i < parameters.length; i++) {
            if (i > 0) {
                sb.append('&');
            }
            String name;
            if (!paramNames.isEmpty()) {
                // Example: with spec names [a, b], varArgs true, and parameters x,y,z, the query
                // is ?a=x&b=y&b=z. With varArgs false, the third parameter is named p3.
                if (i < paramNames.size()) {
                    name = paramNames.get(i);
                } else if (varArgs) {
                    name = paramNames.getLast();
                } else {
                    name = "p" + (i + 1);
                }
            } else {
                // Unknown commands, and commands with no named params, get 1-based names p1, p2
                // and so on.
                name = "p" + (i + 1);
            }
            sb.append(urlEncode(name)).append('=');
            // A null parameter element is not guarded here. URLEncoder will throw, and the caller
            // catches that and logs it as a failed command.
            sb.append(urlEncode(parameters[i]));
        }
        return sb.toString();
    }

    /**
     * The `executeGet` function sends a GET request to the specified URL and returns the response as a
     * JSONObject.
     *
     * @param url The `url` parameter is the URL of the server endpoint that the GET request will be sent to.
     * @return a JSONObject.
     */
    private JSONObject executeGet(String url) throws MiviViaException {
        // Every failure, including a connection refusal or a JSON parse error, is rethrown as
        // MiviViaException without the cause. Only the URL is kept in the message.
        try {
            URI uri = toAbsoluteUri(url);
            LOG.log(Level.FINER, "Executing GET {0}", uri);
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(5));
            connection.setReadTimeout((int) readTimeoutMillis);
            connection.setRequestProperty("User-Agent", "HyperSpaceGUI");

            return getResponseAsJSONObject(url, connection);
        } catch (Exception ex) {
            throw new MiviViaException("Attempted to execute GET [" + url + "]");
        }
    }

    /**
     * Returns null for a missing stream, an empty body or a non-2xx status. Callers cannot tell
     * these cases apart from a missing "result".
     */
    private JSONObject getResponseAsJSONObject(String url, HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        // For non-2xx statuses the error stream is read so the body can be logged. getErrorStream
        // may return null, which is handled just below.
        InputStream stream = status >= 200 && status < 300
                ? connection.getInputStream()
                : connection.getErrorStream();
        if (stream == null) {
            LOG.log(Level.WARNING, "Failed to get response stream for {0}", url);
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators, so a multi-line body is joined without
                // newlines. JSON still parses because newlines are only whitespace between tokens.
                sb.append(line);
            }
            String body = sb.toString();
            if (body.isBlank()) {
                return null;
            }
            if (status < 200 || status >= 300) {
                LOG.log(Level.WARNING, "REST call failed ({0}): {1}", new Object[]{status, body});
                return null;
            }
            return new JSONObject(body);
        } finally {
            // disconnect runs even when parsing throws, so the connection is not left open.
            connection.disconnect();
        }
    }

    private JSONObject executePost(String url, JSONObject body) throws MiviViaException {
        try {
            URI uri = toAbsoluteUri(url);
            LOG.log(Level.FINER, "Executing POST {0}", uri);
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(5));
            connection.setReadTimeout((int) readTimeoutMillis);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "HyperSpaceGUI");
            // Chunked mode with the default chunk size streams the body without first buffering it
            // to compute Content-Length.
            connection.setChunkedStreamingMode(0);

            try (OutputStreamWriter writer = new OutputStreamWriter(
                    connection.getOutputStream(),
                    StandardCharsets.UTF_8)) {
                // A null body still opens and closes the output stream, so a POST with an empty
                // body is sent.
                if (body != null) {
                    writer.write(body.toString());
                }
            }

            return getResponseAsJSONObject(url, connection);
        } catch (Exception ex) {
            throw new MiviViaException("Attempted to execute POST [" + url + "]");
        }
    }

    /**
     * Synchronized so that concurrent first calls do not fetch and fill the map twice. The flag is
     * checked again inside the lock.
     */
    private synchronized void loadCommandSpecs() {
        if (commandSpecLoaded.get()) {
            return;
        }
        try {
            JSONObject response = executeGet(getBaseUrl() + "/commands");
            if (response == null) {
                LOG.log(Level.WARNING, "Failed to load command specs, response is null");
                return;
            }
            JSONArray commandArray = response.optJSONArray("commands");
            if (commandArray == null) {
                LOG.log(Level.WARNING, "Failed to load command specs, commands array is null");
                return;
            }
            for (int i = 0; i < commandArray.length(); i++) {
                JSONObject json = commandArray.getJSONObject(i);
                String commandName = json.optString("id", null);
                if (commandName == null || commandName.isBlank()) {
                    continue;
                }
                boolean varArgs = json.optBoolean("varArgs", false);
                JSONArray jsonArray = json.optJSONArray("params");
                List<ParamSpec> paramSpecs = new ArrayList<>();
                if (jsonArray != null) {
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(j);
                        String name = jsonObject.optString("name", null);
                        // Position defaults to the array index, so a spec without positions keeps
                        // the server's order. The sort is stable, so equal positions also keep
                        // that order.
                        int position = jsonObject.optInt("position", j);
                        // Blank or unnamed params are skipped. The remaining names shift down, so
                        // a later parameter takes that slot's place in buildQuery.
                        if (name == null || name.isBlank()) {
                            continue;
                        }
                        paramSpecs.add(new ParamSpec(name, position));
                    }
                }
                paramSpecs.sort(Comparator.comparingInt(p -> p.position));
                List<String> paramNames = new ArrayList<>();
                for (ParamSpec spec : paramSpecs) {
                    paramNames.add(spec.name);
                }
                commandSpecs.put(commandName, new CommandSpec(paramNames, varArgs));
            }
            LOG.log(Level.FINE, "Loaded {0} command specs", commandSpecs.size());
            // Set only after every entry has parsed. Any exception part way through leaves the
            // flag false, and the next call loads again, so already-added entries are overwritten.
            commandSpecLoaded.set(true);
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to load command specs", ex);
        }
    }

    private record ParamSpec(String name, int position) {}

    private static Object extractResult(JSONObject response) {
        if (response == null) {
            LOG.log(Level.INFO, "Response is null, cannot extract result");
            return null;
        }
        Object result = response.opt("result");
        if (result == null || result == JSONObject.NULL) {
            LOG.log(Level.INFO, "Result is null, cannot extract result");
            return null;
        }
        return result;
    }

    private static String extractResultString(JSONObject response) {
        Object result = extractResult(response);
        if (result == null) {
            LOG.log(Level.INFO, "Result is null, cannot extract result");
            return null;
        }
        // The preferred keys are checked in order: text, then value, then message. An object with
        // none of them is returned as its JSON string.
        if (result instanceof JSONObject obj) {
            if (obj.has("text")) {
                return obj.optString("text", null);
            }
            if (obj.has("value")) {
                return obj.optString("value", null);
            }
            if (obj.has("message")) {
                return obj.optString("message", null);
            }
        }
        return String.valueOf(result);
    }

    /**
     * Makes sure there is a leading slash and no trailing slash, and defaults blank input to /api.
     * Example: " api/ " becomes "/api", and "/" stays "/".
     */
    private static String normalizeBasePath(String basePath) {
        if (basePath == null || basePath.isBlank()) {
            return "/api";
        }
        String trimmed = basePath.trim();
        String withSlash = trimmed.startsWith("/") ? trimmed : "/" + trimmed;
        if (withSlash.endsWith("/") && withSlash.length() > 1) {
            return withSlash.substring(0, withSlash.length() - 1);
        }
        return withSlash;
    }

    private static int resolveRestPort() {
        // The default port is the agent's BASE_PORT plus 7. The RESTPort setting overrides it, and
        // a non-numeric value falls back to the default.
        int defaultPort = AgentConfiguration.BASE_PORT + Constants.CLI_PORT_OFFSET + 1;
        String raw = AgentConfiguration.getConfigurationValue("RESTPort", String.valueOf(defaultPort));
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException ex) {
            LOG.log(Level.WARNING, "Invalid REST port: {0}; using default {1}", new Object[]{raw, defaultPort});
            return defaultPort;
        }
    }

    private static URI buildBaseUriSafely() {
        try {
            String raw = AgentConfiguration.getConfigurationValue("RESTBasePath", "/api");
            if (raw != null) {
                String trimmed = raw.trim();
                if (!trimmed.isEmpty()) {
                    URI candidate = URI.create(trimmed);
                    // An absolute RESTBasePath, such as a full http URL, replaces host and port
                    // entirely. Anything else is treated as a path on 127.0.0.1.
                    if (candidate.isAbsolute()) {
                        return candidate;
                    }
                }
            }
            String basePath = normalizeBasePath(raw);
            return URI.create("http://127.0.0.1:" + restPort + basePath);
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to build base URI; falling back to defaults", ex);
            String basePath = normalizeBasePath("/api");
            return URI.create("http://127.0.0.1:" + resolveRestPort() + basePath);
        }
    }

    private static URI getBaseUri() {
        // Covers the case where the singleton constructor runs before the static fields are
        // initialized.
        if (baseUri == null) {
            restPort = resolveRestPort();
            baseUri = buildBaseUriSafely();
        }
        return baseUri;
    }

    private static String getBaseUrl() {
        URI uri = getBaseUri();
        return uri != null ? uri.toString() : "";
    }

    private static URI toAbsoluteUri(String url) {
        URI localBase = getBaseUri();
        if (url == null || url.isBlank()) {
            return localBase;
        }
        URI uri = URI.create(url.trim());
        if (uri.isAbsolute()) {
            return uri;
        }
        if (localBase == null) {
            LOG.log(Level.WARNING, "Base URI is not initialized; input={0}", url);
            return uri;
        }
        // Because the base URL already includes the host, callers pass absolute URLs, and resolve
        // is reached only for relative inputs.
        URI resolved = localBase.resolve(uri);
        if (!resolved.isAbsolute()) {
            LOG.log(Level.WARNING, "Resolved URI is not absolute; base={0}, input={1}", new Object[]{localBase, url});
        }
        return resolved;
    }

    /**
     * The function "urlEncode" takes a string and returns its URL-encoded representation.
     *
     * @param value The parameter "value" is a string that represents a URL to be encoded.
     * @return The method is returning a URL-encoded string.
     */
    private static String urlEncode(String value) {
        // URLEncoder uses form encoding, which turns spaces into "+". Replacing "+" with %20 makes
        // the value valid in both path and query. A literal "+" was already encoded as %2B, so it
        // is not affected.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

}
