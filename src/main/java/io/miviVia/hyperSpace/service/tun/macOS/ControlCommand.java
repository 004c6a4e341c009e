/*
 * Builds the JSON messages sent to the macOS tunnel handler. Each static factory makes an instance
 * for one command and fills in only the data that command needs: the tunnel address for start, a
 * route list for the four route commands, and nothing for the rest. toJSON turns this into an
 * object whose cmd value is the enum constant's name, adding the address and routes only when they
 * are present. toString renders the same object.
 */
package io.miviVia.hyperSpace.service.tun.macOS;

import inet.ipaddr.IPAddress;

import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Command sent to macOS tun handler.
 */
public final class ControlCommand {
    private static final String CMD = "cmd";
    private static final String TUNNEL_ADDRESS = "myIPv4Address";
    private static final String ROUTES = "routes";

    /**
     * Constant names are sent as written as the cmd value, so renaming one changes the text sent,
     * e.g. addIncludedRoutes gives {"cmd":"addIncludedRoutes", ...}.
     */
    private enum Commands {
        start,
        status,
        addIncludedRoutes,
        removeIncludedRoutes,
        addExcludedRoutes,
        removeExcludedRoutes,
        getName,
        showVersion,
        turnOnDNS,
        turnOffDNS,
        uninstall,
    }

    /**
     * Set only by start and null otherwise, which keeps the address key out of the JSON.
     */
    private IPAddress tunnelAddress;
    /**
     * Set only by the four route factories and null for every other command.
     */
    private ArrayList<IPAddress> routes;
    private final Commands command;

    /**
     * Constructor
     *
     * @param command the command this instance represents.
     */
    private ControlCommand(Commands command) {
        this.command = command;
    }

    /**
     * A null address is accepted and leaves the address key out of toJSON.
     */
    public static ControlCommand start(IPAddress tunnelAddress) {
        ControlCommand result = new ControlCommand(Commands.start);
        result.tunnelAddress = tunnelAddress;
        return result;
    }

    public static ControlCommand status() {
        return new ControlCommand(Commands.status);
    }

    public static ControlCommand addIncludedRoutes(List<IPAddress> includedRoutes) {
        ControlCommand result = new ControlCommand(Commands.addIncludedRoutes);
        // Copies the caller's list, so later changes to it don't alter this command; a null list
        // throws NullPointerException here.
        result.routes = new ArrayList<>(includedRoutes);
        return result;
    }

    public static ControlCommand removeIncludedRoutes(List<IPAddress> includedRoutes) {
        ControlCommand result = new ControlCommand(Commands.removeIncludedRoutes);
        result.routes = new ArrayList<>(includedRoutes);
        return result;
    }

    public static ControlCommand addExcludedRoutes(List<IPAddress> excludedRoutes) {
        ControlCommand result = new ControlCommand(Commands.addExcludedRoutes);
        result.routes = new ArrayList<>(excludedRoutes);
        return result;
    }

    public static ControlCommand removeExcludedRoutes(List<IPAddress> excludedRoutes) {
        ControlCommand result = new ControlCommand(Commands.removeExcludedRoutes);
        result.routes = new ArrayList<>(excludedRoutes);
        return result;
    }

    public static ControlCommand getName() {
        return new ControlCommand(Commands.getName);
    }

    public static ControlCommand showVersion() {
        return new ControlCommand(Commands.showVersion);
    }

    public static ControlCommand uninstall() {
        return new ControlCommand(Commands.uninstall);
    }

    /**
     * Create a JSON object that represents this command.
     *
     * @return a JSON object that represents this command.
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(CMD, command.name());

        if (tunnelAddress != null) {
            result.put(TUNNEL_ADDRESS, tunnelAddress.withoutPrefixLength().toString());
        }
        if ((routes != null) && (!routes.isEmpty())) {
            JSONArray array = new JSONArray();
            routes.forEach((route) -> array.put(route.toString()));
            result.put(ROUTES, array);
        }
        return result;
    }

    public static ControlCommand turnOnDNS() {
        return new ControlCommand(Commands.turnOnDNS);
    }

    public static ControlCommand turnOffDNS() {
        return new ControlCommand(Commands.turnOffDNS);
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }

}
