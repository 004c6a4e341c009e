/*
 * Starts two REST shells, one over HTTP and one over HTTPS, that share a single DemoCommands
 * handler, then prints where each can be reached. main reads up to four optional positional
 * arguments, builds both shells through ShellFactory, and starts them only once both exist. A
 * shutdown hook stops both shells. DemoCommands exposes @Command methods with @Param arguments,
 * and its in-memory map is shared by put, get and remove across both shells, since both get the
 * same instance. The static nested classes are return and parameter types whose public fields
 * carry @Field descriptions and examples.
 */
package io.miviVia.cli.demo;

import io.miviVia.cli.CLIException;
import io.miviVia.cli.Command;
import io.miviVia.cli.Field;
import io.miviVia.cli.Param;
import io.miviVia.cli.RESTShell;
import io.miviVia.cli.ShellFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class RESTShellDemo {

    /**
     * Argument positions are fixed: args[0] is the HTTP port, args[1] the HTTPS port, args[2] the
     * base path and args[3] the redirect port. A non-numeric port makes Integer.parseInt throw
     * NumberFormatException before any shell is created.
     */
    static void main(String[] args) throws Exception {
        // Each argument falls back to a default when args is null or too short. For example, args
        // {"8080"} gives httpPort 8080, httpsPort 0, basePath "/api" and redirectHttpPort -1.
        int httpPort = args != null && args.length > 0 ? Integer.parseInt(args[0]) : 0;
        int httpsPort = args != null && args.length > 1 ? Integer.parseInt(args[1]) : 0;
        String basePath = args != null && args.length > 2 ? args[2] : "/api";
        // -1 marks "no redirect"; any value of 0 or above, including 0, turns the redirect on at
        // the check below.
        int redirectHttpPort = args != null && args.length > 3 ? Integer.parseInt(args[3]) : -1;

        // One instance is handed to both shells, so a key stored through one shell can be read or
        // removed through the other.
        DemoCommands handler = new DemoCommands();

        RESTShell httpShell = ShellFactory.createRESTShell(httpPort, basePath, "Demo HTTP", handler);
        // A null from the factory aborts the whole program with CLIException before either shell
        // has been started.
        if (httpShell == null) {
            throw new CLIException("Failed to create HTTP RESTShell");
        }

        // The settings are completed before the HTTPS shell is built, so the redirect options must
        // be set here and not afterwards.
        RESTShell.HTTPSSettings httpsSettings = new RESTShell.HTTPSSettings().withSubjectCommonName("localhost");
        // The redirect options are added only for a non-negative port. With the default of -1, the
        // settings carry only the common name.
        if (redirectHttpPort >= 0) {
            httpsSettings.withAutoCreateHTTPRedirect(true).withHTTPRedirectPort(redirectHttpPort);
        }

        RESTShell httpsShell = ShellFactory.createHttpsRESTShell(
                httpsPort,
                basePath,
                "Demo HTTPS",
                httpsSettings,
                handler
        );

        if (httpsShell == null) {
            throw new CLIException("Failed to create HTTPS RESTShell");
        }

        // Both shells start only after both were created, so a failure creating the HTTPS shell
        // leaves neither one running.
        httpShell.start();
        httpsShell.start();

        // The hook captures both shell references and stops each with argument 0 when the JVM
        // shuts down, for example on Ctrl+C.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            httpShell.stop(0);
            httpsShell.stop(0);
        }));

        // The ports are read back from the started shells with getPort, not taken from the
        // arguments, so the printed URLs show whatever the shells report.
        System.out.println("HTTP UI:     http://localhost:" + httpShell.getPort() + basePath + "/ui");
        System.out.println("HTTP OpenAPI http://localhost:" + httpShell.getPort() + basePath + "/openapi.json");
        System.out.println("HTTPS UI:    https://localhost:" + httpsShell.getPort() + basePath + "/ui");
        System.out.println("HTTPS OpenAPI https://localhost:" + httpsShell.getPort() + basePath + "/openapi.json");
        // The redirect line is printed only when the HTTPS shell reports a non-negative redirect
        // port.
        if (httpsShell.getRedirectPort() >= 0) {
            System.out.println("HTTP Redirect http://localhost:" + httpsShell.getRedirectPort() + " -> https://localhost:" + httpsShell.getPort());
        }
        System.out.println("HTTPS uses an ephemeral self-signed RSA certificate with PQ-hybrid TLS named groups " +
                "(browser warning expected on localhost).");
        System.out.println("Press Ctrl+C to stop.");
    }

    public static final class DemoCommands {
        /**
         * Backs put, get and remove. A LinkedHashMap keeps keys in first-insertion order, and
         * putting an existing key again replaces its value without moving it.
         */
        private final Map<String, String> memory = new LinkedHashMap<>();

        @Command(description = "Return a structured system status object")
        public SystemStatus status() {
            // Every value is fixed except generatedAt, which is the current instant in ISO-8601
            // form from Instant.toString.
            SystemStatus status = new SystemStatus();
            status.state = "ok";
            status.generatedAt = Instant.now().toString();
            status.metrics = new Metrics();
            status.metrics.uptimeSeconds = 1234L;
            status.metrics.queueDepth = 5;
            status.metrics.load = 0.42;
            status.tags = List.of("demo", "sample", "rest");
            status.links = new LinkedHashMap<>();
            status.links.put("home", "https://example.invalid");
            status.links.put("docs", "https://example.invalid/docs");
            status.nodes = new ArrayList<>();
            Node node = new Node();
            node.name = "node-1";
            node.region = "us-east";
            node.capacity = 10;
            status.nodes.add(node);
            return status;
        }

        @Command(description = "Say something")
        public String saySomething() {
            return "Hello, World!";
        }

        @Command(description = "Basic health check with timestamp and status", category = "demo")
        public Map<String, Object> health() {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("status", "ok");
            data.put("timestamp", Instant.now().toString());
            data.put("uptimeHint", "Demo only");
            return data;
        }

        @Command(description = "Echo a message with an optional repeat count", category = "demo")
        public List<String> echo(@Param(name = "message", description = "Message to echo") String message,
                                 @Param(name = "count", description = "Number of repetitions") int count) {
            // Clamps the repeat count to at least one. For example, count -3 or 0 yields one copy
            // and count 4 yields four. There is no upper bound, so the list is sized to whatever
            // count arrives.
            int safeCount = Math.max(1, count);
            List<String> out = new ArrayList<>(safeCount);
            for (int i = 0; i < safeCount; i++) {
                out.add(message);
            }
            return out;
        }

        @Command(description = "Create a random UUID with a label", category = "demo")
        public Map<String, String> randomId(@Param(name = "label", description = "Label to attach to the ID") String label) {
            Map<String, String> result = new LinkedHashMap<>();
            result.put("label", label);
            result.put("id", UUID.randomUUID().toString());
            return result;
        }

        @Command(description = "Add numbers with optional scale and offset", category = "demo")
        public double add(@Param(name = "a", description = "First number") double a,
                          @Param(name = "b", description = "Second number") double b,
                          @Param(name = "scale", description = "Scale factor") double scale,
                          @Param(name = "offset", description = "Offset to add after scaling") double offset) {
            // Adds first, then scales, then offsets. For example, a=2, b=3, scale=4, offset=1
            // gives (5*4)+1 = 21.
            return ((a + b) * scale) + offset;
        }

        @Command(description = "Store a key/value pair", category = "demo")
        public Map<String, Object> put(@Param(name = "key", description = "Entry key") String key,
                                       @Param(name = "value", description = "Entry value") String value) {
            // Overwrites any earlier value for the key. size counts distinct keys, so storing the
            // same key twice leaves it unchanged.
            memory.put(key, value);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("key", key);
            result.put("value", value);
            result.put("size", memory.size());
            return result;
        }

        @Command(description = "Fetch a value by key", category = "demo")
        public Map<String, Object> get(@Param(name = "key", description = "Entry key") String key) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("key", key);
            // An unknown key does not fail; the result holds the key with a null value.
            result.put("value", memory.get(key));
            return result;
        }

        @Command(description = "Remove a value by key", category = "demo")
        public Map<String, Object> remove(@Param(name = "key", description = "Entry key") String key) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("key", key);
            // removed is true only when the key mapped to a non-null value. A key stored with a
            // null value is still removed but reports false.
            result.put("removed", memory.remove(key) != null);
            result.put("size", memory.size());
            return result;
        }

        @Command(description = "Demonstrate varargs parameter handling", category = "demo")
        public List<String> join(@Param(name = "sep", description = "Separator string") String sep,
                                 @Param(name = "items", description = "Items to join") String... items) {
            List<String> output = new ArrayList<>();
            // The joined string is wrapped in a one-element list. For example, sep "-" and items
            // {"a","b"} give ["a-b"], and an empty items array gives [""].
            output.add(String.join(sep, items));
            return output;
        }

        @Command(description = "Create a user profile with nested objects")
        public UserProfile userProfile(@Param(name = "id", description = "User ID") String id,
                                       @Param(name = "name", description = "Display name") String name,
                                       @Param(name = "age", description = "User age") int age) {
            // Only id, name and age come from the caller; active, address, preferences and the two
            // projects are fixed.
            UserProfile profile = new UserProfile();
            profile.id = id;
            profile.name = name;
            profile.age = age;
            profile.active = true;
            profile.address = new Address();
            profile.address.street = "123 Demo St";
            profile.address.city = "Sampleville";
            profile.address.country = "US";
            profile.preferences = new LinkedHashMap<>();
            profile.preferences.put("theme", "light");
            profile.preferences.put("notifications", "enabled");
            profile.projects = new ArrayList<>();
            profile.projects.add(new Project("Alpha", "IN_PROGRESS", 3));
            profile.projects.add(new Project("Bravo", "DONE", 7));
            return profile;
        }

        @Command(description = "List recent audit entries as an array", category = "logs")
        public AuditEntry[] auditLog(@Param(name = "count", description = "Number of entries") int count) {
            // Clamps count to the range 1 to 3. For example, 10 gives 3, 0 or a negative gives 1,
            // and 2 gives 2.
            int safeCount = Math.max(1, Math.min(count, 3));
            AuditEntry[] entries = new AuditEntry[safeCount];
            for (int i = 0; i < safeCount; i++) {
                AuditEntry entry = new AuditEntry();
                entry.id = UUID.randomUUID().toString();
                entry.actor = "system";
                entry.action = "DEMO_EVENT";
                entry.timestamp = Instant.now().toString();
                entry.meta = new LinkedHashMap<>();
                // The index is 1-based and stored as a string because meta maps strings to
                // strings.
                entry.meta.put("index", String.valueOf(i + 1));
                entries[i] = entry;
            }
            return entries;
        }

        @Command(description = "Return a list of shipments with nested items", category = "Shipping")
        public List<Shipment> shipments() {
            List<Shipment> list = new ArrayList<>();
            Shipment shipment = new Shipment();
            shipment.id = "SHP-1001";
            shipment.destination = new Address("500 Market St", "Metro City", "US");
            shipment.items = new ArrayList<>();
            shipment.items.add(new ShipmentItem("Widget", 2, 19.99));
            shipment.items.add(new ShipmentItem("Gadget", 1, 49.95));
            // The total is a literal, not computed from the items. It matches 2*19.99 + 49.95 =
            // 89.93, so it must be updated by hand if the items change.
            shipment.totalValue = 89.93;
            list.add(shipment);
            return list;
        }

        @Command(description = "Return a map of region identifiers to node summaries", category = "Network")
        public Map<String, Node> nodeMap() {
            // Insertion order is kept, so "east" comes before "west" in the returned map.
            Map<String, Node> map = new LinkedHashMap<>();
            Node east = new Node();
            east.name = "edge-1";
            east.region = "us-east";
            east.capacity = 4;
            map.put("east", east);
            Node west = new Node();
            west.name = "edge-2";
            west.region = "us-west";
            west.capacity = 6;
            map.put("west", west);
            return map;
        }

        @Command(description = "Return a keyed payload using @Field.key", category = "demo")
        public KeyedStatus keyedStatus() {
            KeyedStatus status = new KeyedStatus();
            status.status = "ok";
            // A fixed millisecond value equal to the field's declared example, so the output does
            // not depend on the clock.
            status.whenUpdated = 1700000000000L;
            status.mode = KeyedStatus.Mode.active;
            return status;
        }

        @Command(description = "Process a list of email addresses", category = "demo")
        public void testList(@Param(name = "listOfEmailAddresses", description = "A list of email addresses") ListOfEmailAddresses listOfEmailAddresses) {
            // Returns nothing; it only prints the received list. A null argument causes a
            // NullPointerException when its field is read.
            System.out.println("Received list of email addresses: " + listOfEmailAddresses.emailAddresses);
        }

        @Command(description = "Process a map of things", category = "demo")
        public void testMap(@Param(name = "mapOfThings", description = "A map of things") MapOfThings mapOfThings) {
            System.out.println("Received map of things: " + mapOfThings.things);
        }

        @Command(description = "Process a complex parameter", category = "demo")
        public void testComplexParameter(@Param(name = "list", description = "A list of maps of things") ComplexParameter list,
                                         @Param(name = "federationID", description = "A federationID") String federationIDString) {
            // Printing listOfMaps uses MapOfThings.toString for each element, so each entry shows
            // as its inner map.
            System.out.println("Received complexParameter: " + list.listOfMaps + " and federationID: " + federationIDString);
        }
    }

    public static final class SystemStatus {
        @Field(description = "Current system state", example = "ok")
        public String state;

        @Field(description = "ISO-8601 timestamp of generation", example = "2026-02-13T12:00:00Z")
        public String generatedAt;

        @Field(description = "Aggregate metrics for the system")
        public Metrics metrics;

        @Field(description = "System tags for categorization")
        public List<String> tags;

        @Field(description = "Related links")
        public Map<String, String> links;

        @Field(description = "Nodes participating in the system")
        public List<Node> nodes;
    }

    /**
     * Numeric metrics nested in SystemStatus; their values are set directly by status.
     */
    public static final class Metrics {
        @Field(description = "Uptime in seconds", example = "1234")
        public long uptimeSeconds;

        @Field(description = "Current queue depth", example = "5")
        public int queueDepth;

        @Field(description = "Average load", example = "0.42")
        public double load;
    }

    /**
     * Shared by status, as a list element, and by nodeMap, as a map value.
     */
    public static final class Node {
        @Field(description = "Node name", example = "node-1")
        public String name;

        @Field(description = "Region identifier", example = "us-east")
        public String region;

        @Field(description = "Max capacity of the node", example = "10")
        public int capacity;
    }

    /**
     * Result of userProfile; it nests Address, a preferences map and a list of Project.
     */
    public static final class UserProfile {
        @Field(description = "User identifier", example = "user-123")
        public String id;

        @Field(description = "Display name", example = "Ada Lovelace")
        public String name;

        @Field(description = "Age in years", example = "34")
        public int age;

        @Field(description = "Whether the user is active", example = "true")
        public boolean active;

        @Field(description = "Primary address")
        public Address address;

        @Field(description = "User preferences map")
        public Map<String, String> preferences;

        @Field(description = "Associated projects")
        public List<Project> projects;
    }

    /**
     * Has two constructors: userProfile uses the no-argument one and then assigns the fields,
     * while shipments uses the three-argument one.
     */
    public static final class Address {
        @Field(description = "Street line", example = "123 Demo St")
        public String street;

        @Field(description = "City name", example = "Sampleville")
        public String city;

        @Field(description = "Country code", example = "US")
        public String country;

        public Address() {
        }

        public Address(String street, String city, String country) {
            this.street = street;
            this.city = city;
            this.country = country;
        }
    }

    /**
     * Built only through its three-argument constructor, in userProfile.
     */
    public static final class Project {
        @Field(description = "Project name", example = "Alpha")
        public String name;

        @Field(description = "Current status", example = "IN_PROGRESS")
        public String status;

        @Field(description = "Open issue count", example = "3")
        public int openIssues;

        public Project(String name, String status, int openIssues) {
            this.name = name;
            this.status = status;
            this.openIssues = openIssues;
        }
    }

    /**
     * Element type of the array returned by auditLog.
     */
    public static final class AuditEntry {
        @Field(description = "Audit entry ID", example = "9c2f4c67-0d3a-4f41-a2d4-2a9e9ac2d2a1")
        public String id;

        @Field(description = "Actor responsible", example = "system")
        public String actor;

        @Field(description = "Action performed", example = "LOGIN")
        public String action;

        @Field(description = "When it occurred", example = "2026-02-13T12:00:00Z")
        public String timestamp;

        @Field(description = "Additional metadata")
        public Map<String, String> meta;
    }

    /**
     * Its totalValue is set separately from items and is not derived from them.
     */
    public static final class Shipment {
        @Field(description = "Shipment identifier", example = "SHP-1001")
        public String id;

        @Field(description = "Destination address")
        public Address destination;

        @Field(description = "Items within the shipment")
        public List<ShipmentItem> items;

        @Field(description = "Total declared value", example = "89.93")
        public double totalValue;
    }

    public static final class ShipmentItem {
        @Field(description = "Item name", example = "Widget")
        public String name;

        /**
         * The attribute order inside the annotation has no effect; it carries the same example and
         * description as if listed the other way.
         */
        @Field(example = "2", description = "Quantity")
        public int quantity;

        @Field(description = "Unit price", example = "19.99")
        public double unitPrice;

        public ShipmentItem(String name, int quantity, double unitPrice) {
            this.name = name;
            this.quantity = quantity;
            this.unitPrice = unitPrice;
        }
    }

    /**
     * Parameter type of testList. Its only constructor takes the list, so it has no no-argument
     * constructor.
     */
    public static final class ListOfEmailAddresses {
        @Field(description = "List of email addresses", example = "first.user@mail.example,second.user@mail.example")
        public List<String> emailAddresses;

        public ListOfEmailAddresses(List<String> emailAddresses) {
            this.emailAddresses = emailAddresses;
        }
    }

    /**
     * Parameter type of testComplexParameter, wrapping a list of MapOfThings.
     */
    public static final class ComplexParameter {
        @Field(description = "List of map of things", example = "[{\"a\":\"b\"},{\"c\":500, \"d\":600}]")
        public List<MapOfThings> listOfMaps;

        public ComplexParameter(List<MapOfThings> list) {
            this.listOfMaps = list;
        }

        @Override
        public String toString() {
            // Delegates to the list's own toString and throws NullPointerException when listOfMaps
            // is null.
            return listOfMaps.toString();
        }
    }

    /**
     * Wraps a string-to-string map. It is used directly by testMap and as the element type inside
     * ComplexParameter.
     */
    public static final class MapOfThings {
        @Field(description = "Map of things", example = "{'foo': 'bar', 'baz': 'quux'}")
        public Map<String, String> things;

        public MapOfThings(Map<String, String> things) {
            this.things = things;
        }

        @Override
        public String toString() {
            // Prints the wrapped map directly and throws NullPointerException when things is null.
            return things.toString();
        }
    }

    public static final class KeyedStatus {
        /**
         * The constants are lower-case, so name() returns "active", "idle" or "paused" exactly as
         * written.
         */
        public enum Mode {
            active,
            idle,
            paused
        }

        /**
         * Annotation attributes need compile-time constants, so the keys are static final Strings
         * rather than values computed at run time.
         */
        private final static String STATUS = "a";

        @Field(key = STATUS, description = "Status value", example = "ok")
        public String status;

        private final static String WHEN_UPDATED = "b";
        @Field(key = WHEN_UPDATED, description = "When updated. Milliseconds since epoch time.", example = "1700000000000")
        public long whenUpdated;

        private final static String MODE = "c";
        @Field(key = MODE, description = "Current mode", example = "active")
        public Mode mode;
    }
}
