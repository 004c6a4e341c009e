/*
 * Holds one reply or event from the macOS tunnel handler in public fields. fromJSON fills the
 * fields from a received object, key by key. shutdown and failed build responses without any JSON:
 * a shutdown marker, and a failure carrying a message. toJSON and toString render the fields back
 * out.
 */
package io.miviVia.hyperSpace.service.tun.macOS;

import io.miviVia.json.JSONObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ControlCommandResponse {
    private static final Logger LOG = Logger.getLogger(ControlCommandResponse.class.getSimpleName());

    /**
     * Constant names match the keys fromJSON recognises. routes is listed but has no case, so that
     * key reaches the default branch and is only logged.
     */
    enum ResponseType {
        cmd,
        ok,
        status,
        error,
        event,
        name,
        version,
        routes,
    }

    /**
     * Set only by shutdown(); fromJSON and failed leave it false.
     */
    public boolean shutdown = false;
    public boolean success;
    public String command;
    public String status;
    public String errorMessage;
    public String event;
    public String version;
    public String interfaceName;

    /**
     * Constructor
     */
    private ControlCommandResponse() {
    }

    /**
     * A marker response in which every other field keeps its default: success is false and the
     * strings are null.
     */
    public static ControlCommandResponse shutdown() {
        ControlCommandResponse controlCommandResponse = new ControlCommandResponse();
        controlCommandResponse.shutdown = true;
        return controlCommandResponse;
    }

    /**
     * Builds a failure without a received reply: status is the string failed, success is false and
     * the message goes into errorMessage.
     */
    public static ControlCommandResponse failed(String errorMessage) {
        ControlCommandResponse response = new ControlCommandResponse();
        response.status = "failed";
        response.success = false;
        response.errorMessage = errorMessage;
        return response;
    }

    public static ControlCommandResponse fromJSON(JSONObject json) {
        ControlCommandResponse result = new ControlCommandResponse();
        // Keys are handled one at a time in the JSON object's iteration order, so when both ok and
        // event are present, whichever is visited last decides success. A key not named in
        // ResponseType makes valueOf throw IllegalArgumentException. That exception, like any
        // exception while reading a value, is caught, so a bad key is logged as a warning and the
        // remaining keys are still processed.
        json.keySet().forEach((keyName) -> {
            try {
                ResponseType key = ResponseType.valueOf(keyName);
                switch (key) {
                    case cmd: {
                        result.command = json.getString(keyName);
                        break;
                    }
                    case ok: {
                        result.success = json.getBoolean(keyName);
                        break;
                    }
                    case status: {
                        result.status = json.getString(keyName);
                        break;
                    }
                    case error: {
                        result.errorMessage = json.getString(keyName);
                        break;
                    }
                    case event: {
                        // An event counts as success even when no ok key is present.
                        result.success = true;
                        result.event = json.getString(keyName);
                        break;
                    }
                    case name: {
                        result.interfaceName = json.getString(keyName);
                        break;
                    }
                    case version: {
                        result.version = json.getString(keyName);
                        break;
                    }
                    default: {
                        LOG.log(Level.FINER, "Unknown response: {0}", key);
                    }
                }
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Fault processing key [{0}]", keyName);
            }
        });
        return result;
    }

    /**
     * Convert this response to an equivalent JSON object.
     *
     * @return an equivalent JSON object.
     */
    public JSONObject toJSON() {
        // Keys are the field names, not the ones fromJSON reads: success rather than ok,
        // errorMessage rather than error and interfaceName rather than name. The shutdown flag is
        // not included.
        JSONObject result = new JSONObject();
        result.put("success", success);
        result.put("cmd", command);
        result.put("status", status);
        result.put("errorMessage", errorMessage);
        result.put("event", event);
        result.put("version", version);
        result.put("interfaceName", interfaceName);
        return result;
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }

}
