/*
 * Starts one RESTShell for the whole class on a free port under /api with the TestCommands
 * handler, and closes it after the last test. send issues a GET when no body is given and a JSON
 * POST otherwise. The tests check that parameters come from the query string or from a JSON body,
 * that results and headers come back as JSON, and that a missing parameter answers 400 and an
 * unknown command 404.
 */
package io.miviVia.cli;

import io.miviVia.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RESTShellTest {
    private static RESTShell shell;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    @BeforeAll
    static void start() {
        shell = ShellFactory.createRESTShell(0, "/api", "Test", new TestCommands());
        shell.start();
    }

    @AfterAll
    static void stop() {
        shell.close();
    }

    private static HttpResponse<String> send(String path, String jsonBody) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + shell.getPort() + "/api" + path));
        if (jsonBody != null) {
            request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(jsonBody));
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void commandsAnswerOverRest() throws Exception {
        // The %20 in the query string is decoded, so the command receives the name Ann Lee.
        JSONObject get = new JSONObject(send("/command/greet?name=Ann%20Lee", null).body());
        assertEquals("Hello, Ann Lee", get.getString("result"));
        assertEquals("Greeting Ann Lee", get.getString("header"));
        // The JSON keys name the parameters, and the two numbers arrive as the operands of add.
        JSONObject post = new JSONObject(send("/command/add", "{\"p1\":2,\"p2\":3}").body());
        assertEquals(5, post.getInt("result"));
        JSONObject status = new JSONObject(send("/command/status", null).body()).getJSONObject("result");
        assertEquals("ok", status.getString("s"));
        assertEquals(3, status.getInt("count"));
    }

    @Test
    void missingParameterIs400() throws Exception {
        // Without a name the command is not run: the answer is 400 with a message naming the
        // missing parameter.
        HttpResponse<String> response = send("/command/greet", null);
        assertEquals(400, response.statusCode());
        assertEquals("Missing required parameter: name", new JSONObject(response.body()).getString("error"));
    }

    @Test
    void unknownCommandIs404() throws Exception {
        assertEquals(404, send("/command/nope", null).statusCode());
    }
}
