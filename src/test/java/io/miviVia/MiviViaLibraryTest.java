/*
 * Checks that the library keeps what a user did across a restart by running two sessions in child
 * JVMs on one home and comparing the JSON lines they print. twoSessions runs before any test and
 * fills the static first and restarted objects, which the test methods only read through seen.
 * main does the work inside each child: it logs in, does the jobs in the first session only,
 * records what is visible and which agent threads are running, then shuts down. login and loggedIn
 * are also used by other test classes that need a logged-in instance in this JVM.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.common.SoftwareDistribution;
import io.miviVia.content.HyperContent;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.ConversationType;
import io.miviVia.conversation.VaultNode;
import io.miviVia.endpoint.DeviceType;
import io.miviVia.endpoint.EndpointFeature;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.SignedEmailAddress;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.json.JSONObject;
import io.miviVia.message.Message;
import io.miviVia.message.MessageType;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The library as a program uses it: a thing endpoint initialised in its own user home the way
 * HyperSpace does it, logged in, shut down and logged in again. A restart can not happen in one
 * JVM (SecureFileSystem, MessageFactory and the agents stop for good at shutdown, and
 * SecurityManager fixes its key vault path when its class loads), so each session of the jobs is a
 * child JVM running main below on the same home: the first initialises and does the jobs, the
 * second logs in again; each prints what it sees as one JSON line. {@link #loggedIn()} is the
 * in-process MiviVia for tests that need one; it is never shut down.
 */
public class MiviViaLibraryTest {
    /**
     * Used both to initialise and to validate, so the second session can only log in if the first
     * stored it.
     */
    private static final String PASSWORD = "Tr0ub4dor-and-3-horses";
    private static final String NOTE_FILE = "io.miviVia.test.note";
    /**
     * The test searches every file under the home for this exact text to show it is never written
     * unencrypted.
     */
    private static final String NOTE = "a plain note, readable only through MiviVia";
    /**
     * agentThreads returns the names sorted and the tests compare against this list's toString, so
     * the list must stay in alphabetical order.
     */
    private static final List<String> AGENTS = List.of("Autonomic Synchronizer", "Connection Agent", "Conversation Agent");
    private static MiviVia inProcess;

    /**
     * Shared by all tests of the class: it holds the home and the log file of each session.
     */
    @TempDir
    static Path folder;
    private static Path home;
    private static JSONObject first;
    private static JSONObject restarted;

    /** Initialises MiviVia in the home, or logs in when it already is, as HyperSpace's thing agent does */
    public static MiviVia login(File userHome, int basePort) {
        // basePort is a parameter so that the in-process instance (44000) and the child sessions
        // (44020) use different ports.
        MiviVia ws = MiviVia.getInstance(new OSAdapter() {
            public File getUserHome() { return userHome; }
            public String getCoreURL() { return "localhost"; }
            public SoftwareDistribution getSoftwareDistribution() { return SoftwareDistribution.miviViaDefault; }
            public void exit() { }
            public List<EndpointFeature> getEndpointFeatures() { return List.of(); }
            public void mandatorySoftwareUpdateRequired() { }
            public int getBasePort() { return basePort; }
            public String getApplicationType() { return "io.miviVia.test"; }
            public boolean isIncompatible(String secondApplicationType) { return false; }
            public void reValidateEmail(List<String> oldEmailAddresses) { }
            public EndpointType getEndpointType() { return EndpointType.thing; }
            public String getDefaultDeviceDescription() { return "test"; }
            public DeviceType getDeviceType() { return DeviceType.server; }
            public boolean enableSyntacticAgent() { return true; }
        });
        // An existing home is only unlocked with the password; a new home is initialised with a
        // random address, so each home gets an email address of its own.
        if (ws.isInitialized()) {
            ws.validatePassword(PASSWORD);
        } else {
            ws.initialize(PASSWORD, "test", new SignedEmailAddress(UUID.randomUUID() + "@devices.example"), null);
        }
        // In a child JVM a failed login throws an AssertionError, which main records as the
        // failure.
        assertTrue(ws.isLoggedIn());
        return ws;
    }

    /** The logged-in MiviVia of this JVM, in a home of its own */
    public static synchronized MiviVia loggedIn() throws IOException {
        if (inProcess == null) {
            Path userHome = Files.createTempDirectory("miviVia");
            // At JVM exit the instance is shut down and the home is deleted deepest path first, so
            // each folder is empty before it is deleted; deletion errors are ignored.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                inProcess.shutdown();
                try (Stream<Path> files = Files.walk(userHome)) {
                    files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                } catch (IOException ignore) {
                }
            }));
            inProcess = login(userHome.toFile(), 44000);
        }
        return inProcess;
    }

    @BeforeAll
    static void twoSessions() throws Exception {
        home = folder.resolve("home");
        // The order matters: the restarted session logs into the home the first session
        // initialised.
        first = session("first");
        restarted = session("restarted");
    }

    /** Runs main below in a child JVM on the home and returns the JSON line it printed */
    private static JSONObject session(String name) throws Exception {
        Path log = folder.resolve(name + ".log");
        // The child runs the same Java executable (or java from the path) with this JVM's class
        // path; its standard error is merged into standard output and both go to the session's
        // log.
        Process child = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "--enable-native-access=ALL-UNNAMED",
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), MiviViaLibraryTest.class.getName(),
                home.toString(), name).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // A session that hangs for 60 seconds is killed, and its log is still read, so the test
        // fails with whatever it printed.
        if (!child.waitFor(60, TimeUnit.SECONDS)) {
            child.destroyForcibly();
        }
        List<String> lines = Files.readAllLines(log);
        return new JSONObject(lines.stream().filter(line -> line.startsWith("{")).reduce((a, b) -> b)
                .orElseThrow(() -> new AssertionError(String.join("\n", lines.subList(Math.max(0, lines.size() - 30), lines.size())))));
    }

    /** One session: java MiviViaLibraryTest home first|restarted */
    public static void main(String[] args) {
        // Every failure is caught and stored under failure, so the parent always gets a JSON line
        // and can report the cause.
        JSONObject result = new JSONObject();
        try {
            MiviVia ws = login(new File(args[0]), 44020);
            result.put("agentsAtLogin", agentThreads());
            if ("first".equals(args[1])) {
                doTheJobs(ws, result);
            }
            result.put("seen", seen(ws));
            result.put("version", ws.getMyDatabaseVersion());
            ws.shutdown();
            // Gives the agent threads a moment to end before their names are listed again.
            TimeUnit.MILLISECONDS.sleep(200);
            result.put("agentsAfterShutdown", agentThreads());
        } catch (Throwable ex) {
            ex.printStackTrace();
            result.put("failure", ex.toString());
        }
        System.out.println(result);
        // halt skips shutdown hooks and does not wait for threads still running, so the child
        // always ends; the exit code is always 0, as failures are reported in the JSON.
        Runtime.getRuntime().halt(0);
    }

    private static void doTheJobs(MiviVia ws, JSONObject result) throws InterruptedException {
        // The Gone conversation and the scratch vault node are created and then removed, so
        // neither should appear in what is seen, and chat-link stays the only vault entry.
        Conversation chat = ws.createConversation("Chat", null);
        Conversation community = ws.createCommunity("Gardening", new HyperContent("plants"), true, false);
        Conversation post = ws.createPost("First post", community.getConversationID(), new HyperContent("hello"), true, false, false, null, null);
        Conversation gone = ws.createConversation("Gone", null);
        ws.putConversationTitle(chat.getConversationID(), "Chat renamed");
        ws.createVaultNode("chat-link", chat.getConversationID());
        ws.removeVaultNode(ws.createVaultNode("scratch", community.getConversationID()));
        ws.deleteConversation(gone.getConversationID());

        ConversationID chatID = chat.getConversationID();
        // Messages are ordered by the millisecond they were made (ties by ID), so each gets its own
        ws.createMessage(chatID, new HyperContent("first"));
        TimeUnit.MILLISECONDS.sleep(2);
        Message typo = ws.createMessage(chatID, new HyperContent("secnd"));
        TimeUnit.MILLISECONDS.sleep(2);
        Message dropped = ws.createMessage(chatID, new HyperContent("dropped"));
        TimeUnit.MILLISECONDS.sleep(2);
        ws.createMessageContainingFile(chatID, "hello.txt", "hi".getBytes(StandardCharsets.UTF_8), true);
        // After the edit and the delete, the chat should read first, second, the file, then added.
        ws.modifyMessage(chatID, typo.getMessageID(), new HyperContent("second"), null, null, null);
        ws.deleteMessageFromConversation(chatID, dropped.getMessageID());

        // These results are stored at the top level, only in the first session, and are checked
        // only there.
        result.put("helo", ws.getWordSuggestions("helo").toString());
        result.put("hel", ws.autocomplete("hel").toString());
        // A word of my own, written often in a post (not in a chat, which a lost word count would be rebuilt from)
        ws.createMessage(post.getConversationID(), new HyperContent("gloopy gloopy gloopy gloopy"));
        // Waits up to 50 times 100 ms, i.e. 5 seconds, until autocompletion offers gloopy; if it
        // never does, the loop ends quietly and the test on gloo fails.
        for (int i = 0; i < 50 && !ws.autocomplete("gloo").contains("gloopy"); i++) {
            TimeUnit.MILLISECONDS.sleep(100);
        }

        SecureFile note = ws.getSecureFile(NOTE_FILE);
        note.putString(NOTE);
        note.save();
        // Last, so it is saved at shutdown: a message made here and handed to the conversation
        ws.addMessageToConversation(chatID, new Message(chat, ws.getMyEndpoint(), new HyperContent("added"), MessageType.normal, true));
    }

    /** What a user sees of the jobs; the same in both sessions when all was kept */
    private static JSONObject seen(MiviVia ws) {
        // Vault file system conversations are left out and the rest sorted, so the result does not
        // depend on the order the library returns them in.
        JSONObject seen = new JSONObject();
        seen.put("conversations", ws.getAllConversations().stream().filter(c -> c.getConversationType() != ConversationType.vaultFileSystem)
                .map(c -> c.getConversationType() + ":" + c.getTitle()).sorted().toList().toString());
        seen.put("vault", ws.getRootVaultNode().getAllChildren().stream().map(VaultNode::getName).toList().toString());
        // The chat is found by its new title; if the rename was not kept, no messages key is
        // written and the tests read an empty string.
        ws.getAllConversations().stream().filter(c -> "Chat renamed".equals(c.getTitle())).findFirst().ifPresent(chat -> {
            List<Message> messages = ws.getRootMessageReferences(chat.getConversationID()).stream().map(ws::getMessage).toList();
            // A reference whose message can not be loaded shows as missing instead of throwing;
            // the file message has no text, so it shows as file: with nothing after the colon.
            seen.put("messages", messages.stream().map(m -> m == null ? "missing" : m.getMessageType() + ":" + m.getHyperContent().getText()).toList().toString());
            messages.stream().filter(m -> m != null && m.getMessageType() == MessageType.file).findFirst().ifPresent(file ->
                    seen.put("file", new String(ws.getFileContentFromMessage(file.getMessageID()), StandardCharsets.UTF_8)));
        });
        seen.put("note", ws.getSecureFile(NOTE_FILE).getString());
        seen.put("gloo", ws.autocomplete("gloo").toString());
        return seen;
    }

    private static String agentThreads() {
        // Lists the live threads whose names are in AGENTS; two threads with the same agent name
        // would both appear and fail the comparison.
        return Thread.getAllStackTraces().keySet().stream().map(Thread::getName).filter(AGENTS::contains).sorted().toList().toString();
    }

    private static String seen(JSONObject session, String key) {
        // Checks first that the session did not fail, so a failure is reported with its cause
        // rather than as a mismatch; a missing key reads as an empty string.
        assertFalse(session.has("failure"), session.optString("failure", ""));
        return session.getJSONObject("seen").optString(key, "");
    }

    @Test
    void conversationsCommunityPostAndVaultAreKeptAcrossARestart() {
        // The first session is checked against fixed values, and the restarted one only against
        // the first.
        assertEquals("[community:Gardening, messaging:Chat renamed, post:First post]", seen(first, "conversations"));
        assertEquals("[chat-link]", seen(first, "vault"));
        assertEquals(seen(first, "conversations"), seen(restarted, "conversations"));
        assertEquals(seen(first, "vault"), seen(restarted, "vault"));
    }

    @Test
    void messagesAndTheFileAreKeptInOrderAcrossARestart() {
        assertEquals("[normal:first, normal:second, file:, normal:added]", seen(first, "messages"));
        assertEquals("hi", seen(first, "file"));
        assertEquals(seen(first, "messages"), seen(restarted, "messages"));
        assertEquals("hi", seen(restarted, "file"));
    }

    @Test
    void secureFileSavedAtShutdownIsKeptAndNotPlainOnDisk() throws IOException {
        assertEquals(NOTE, seen(restarted, "note"));
        // Every regular file under the home is scanned, including the key vault and the databases.
        try (Stream<Path> files = Files.walk(home)) {
            assertTrue(files.filter(Files::isRegularFile).noneMatch(file -> contains(file, NOTE)));
        }
    }

    private static boolean contains(Path file, String text) {
        try {
            // ISO-8859-1 maps each byte to one character, so any file decodes and the ASCII note
            // is found at any byte offset.
            return new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains(text);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Test
    void suggestionsAndCompletionsComeFromTheDictionariesAndMyWords() {
        assertTrue(first.getString("helo").contains("hello"), first.getString("helo"));
        assertTrue(first.getString("hel").contains("help"), first.getString("hel"));
        assertTrue(seen(first, "gloo").startsWith("[gloopy"), seen(first, "gloo"));
        assertTrue(seen(restarted, "gloo").startsWith("[gloopy"), seen(restarted, "gloo"));
    }

    @Test
    void agentsRunFromLoginToShutdownAndCountWhatIsSavedAtShutdown() {
        assertEquals(AGENTS.toString(), first.getString("agentsAtLogin"));
        assertEquals("[]", first.getString("agentsAfterShutdown"));
        assertEquals(AGENTS.toString(), restarted.getString("agentsAtLogin"));
        assertEquals("[]", restarted.getString("agentsAfterShutdown"));
        // The restarted session also shuts down and saves, so its database version must be higher
        // than the one the first session ended with.
        assertTrue(restarted.getLong("version") > first.getLong("version"), restarted.getLong("version") + " after " + first.getLong("version"));
    }
}
