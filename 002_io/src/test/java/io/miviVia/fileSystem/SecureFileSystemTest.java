package io.miviVia.fileSystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.MiviVia;
import io.miviVia.OSAdapter;
import io.miviVia.common.SoftwareDistribution;
import io.miviVia.endpoint.DeviceType;
import io.miviVia.endpoint.EndpointFeature;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.security.SecurityManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What HyperSpace's writeSecureFile, readSecureFile and deleteSecureFile do, through
 * SecureFileSystem as MiviVia joins it. The "restart" shuts SecureFileSystem down (which writes
 * everything out) and restores its directory from disk, as the next start does; SecureFileSystem
 * stays shut down for the rest of this JVM.
 */
class SecureFileSystemTest {
    @TempDir
    static Path userHome;

    private static MiviVia start() {
        System.setProperty("user.home", userHome.toString());
        return MiviVia.getInstance(new OSAdapter() {
            public File getUserHome() { return new File(System.getProperty("user.home"), "serviceAgent"); }
            public String getCoreURL() { return "localhost"; }
            public SoftwareDistribution getSoftwareDistribution() { return SoftwareDistribution.miviViaDefault; }
            public void exit() { }
            public List<EndpointFeature> getEndpointFeatures() { return List.of(); }
            public void mandatorySoftwareUpdateRequired() { }
            public int getBasePort() { return 42580; }
            public String getApplicationType() { return "io.miviVia.test"; }
            public boolean isIncompatible(String secondApplicationType) { return false; }
            public void reValidateEmail(List<String> oldEmailAddresses) { }
            public EndpointType getEndpointType() { return EndpointType.thing; }
            public String getDefaultDeviceDescription() { return "test"; }
            public DeviceType getDeviceType() { return DeviceType.desktop; }
        });
    }

    private static boolean anyFileContains(Path root, String text) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(Files::isRegularFile).anyMatch(file -> {
                try {
                    return new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains(text);
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
            });
        }
    }

    @Test
    void secureFileSurvivesARestartEncryptedAndCanBeDeleted() throws IOException {
        start();
        SecurityManager.getInstance().changePassword("Tr0ub4dor-and-3-horses");
        SecureFileSystem.startup();
        String fileName = "io.miviVia.test.note";
        String text = "plain note " + UUID.randomUUID();

        SecureFile written = SecureFileSystem.getSecureFile(fileName);           // writeSecureFile
        written.putString(text);
        written.close();

        SecureFileSystem.shutdown();                                             // restart
        SecureFileSystem.restoreSecureDirectory();

        assertTrue(SecureFileSystem.isSecureFileExists(fileName));
        assertEquals(text, SecureFileSystem.getSecureFile(fileName).getString()); // readSecureFile
        File physical = SecureFileSystem.getPhysicalFile("secureFiles" + File.separator + fileName, false);
        assertTrue(physical.length() > 0);
        assertFalse(anyFileContains(userHome, text));

        assertTrue(SecureFileSystem.getSecureFile(fileName).delete());            // deleteSecureFile
        assertFalse(physical.exists());
        assertFalse(SecureFileSystem.isSecureFileExists(fileName));
        assertTrue(SecureFileSystem.getSecureFile(fileName).isEmpty());
    }
}
