package io.miviVia.fileSystem;

import io.miviVia.MiviVia;
import io.miviVia.content.ContentDescriptor;
import io.miviVia.content.FileType;
import io.miviVia.content.MIMEType;
import io.miviVia.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tika.Tika;

/**
 * File utilities
 */
public final class FileUtils {

    private static final Logger LOG = Logger.getLogger(FileUtils.class.getSimpleName());

    /**
     * This is true, if the host is Windows
     */
    public static boolean hostIsWindows = Utils.getOperatingSystem().equals(Utils.OperatingSystem.windows);
    // ---------------------------------------------
    // MiviVia works with so called virtual host paths.
    // A virtual host path is build upon the network path.
    // A network path is a path that is used for separating tokens
    // that follows the linux convention.
    // Examples of network paths: "/users/home/document.odt", "images/joy.jpg"
    //
    // The Base Filename Class of the JAVA file system is "File".
    // File objects use platform dependent host file paths only.
    //
    // On non windows platforms a network path also is a valid
    // Host path.
    // On windows platform a network path contains a leading
    // slash /  for the drive. I.e. /D:/folder1/folder2
    // ---------------------------------------------
    /**
     * Windows network path directory pattern.
     * Example: <source>/D:/data/images</source>
     * <p>Regex: <source>^/([a-zA-Z]:)(.*)</source></p>
     */
    public static final Pattern WINDOWS_NETWORK_DIR_PATTERN;
    /**
     * Native host path directory pattern.
     * Example: <source>D:/data/images</source>
     * <p>Regex: <source>^([a-zA-Z]:)(.*)</source></p>
     */
    public static final Pattern WINDOWS_NATIVE_DIR_PATTERN;
    /**
     * Virtual host directory pattern.
     * Example: <source>\D:\data\images</source>
     * <p>Regex: <source>^(\\)([a-zA-Z]:)(.*)</source></p>
     */
    public static final Pattern WINDOWS_VIRTUAL_DIR_PATTERN;

    static {
        WINDOWS_NETWORK_DIR_PATTERN = Pattern.compile("^/([a-zA-Z]:)(.*)");
        WINDOWS_NATIVE_DIR_PATTERN = Pattern.compile("^([a-zA-Z]:)(.*)");
        // Four backslashes in Java source make the regex \\, which matches one literal backslash,
        // as in \D:\data.
        WINDOWS_VIRTUAL_DIR_PATTERN = Pattern.compile("^(\\\\)([a-zA-Z]:)(.*)");
    }

    // -------------------------
    // Network paths use the UNIX convention for directories
    // -------------------------
    /**
     * Network(TCP) delimiter
     */
    public static final String NETWORK_SEPARATOR = "/";
    /**
     * Network (TCP) delimiter
     */
    public static final char NETWORK_SEPARATOR_CHARACTER = '/';
    /**
     * Windows host separator
     */
    public static final String WINDOWS_SEPARATOR = "\\";
    /**
     * Windows host separator
     */
    public static final char WINDOWS_SEPARATOR_CHARACTER = '\\';
    private static final Tika tika = new Tika();

    /**
     * If host is windows
     *
     * @return true if host is windows
     */
    public static boolean isHostWindows() {
        return hostIsWindows;
    }

    /**
     * Retrieve host separator as string
     *
     * @return host separator as string
     */
    public static String getHostSeparator() {
        return isHostWindows() ? WINDOWS_SEPARATOR : NETWORK_SEPARATOR;
    }

    /**
     * Retrieve host separator as character
     *
     * @return host separator as single char
     */
    public static char getHostSeparatorCharacter() {
        return isHostWindows() ? WINDOWS_SEPARATOR_CHARACTER : NETWORK_SEPARATOR_CHARACTER;
    }

    /**
     * Get file extension. If none, return an empty string, else return the lowercased characters behind the last dot
     *
     * @param file file
     * @return file extension
     */
    public static String getFileExtension(File file) {
        String fileName = file.getName();
        int index = fileName.lastIndexOf('.');
        // index > 0 keeps a name that starts with a dot, such as ".profile", without an extension,
        // giving "".
        return index > 0 ? fileName.substring(index + 1).toLowerCase() : "";
    }

    /**
     * Retrieve content type of file
     *
     * @param file file
     * @return FileContentType
     */
    public static synchronized FileType getFileContentType(File file) {
        try {
            if (file.isDirectory()) {
                return FileType.directory;
            }
            // Tika reads the file content, so an unreadable file gives IOException and the result
            // unknown.
            String mimeType = tika.detect(file);
            FileType result = MIMEType.toFileType(mimeType);
            if (FileType.unknown.equals(result)) {
                LOG.log(Level.WARNING, "MIME Type {0} for file {1} was not converted property", new Object[]{mimeType, file.getName()});
            } else {
                LOG.log(Level.FINE, "Set fileContentType of {0} to {1}", new Object[]{file.getName(), result});
            }
            return result;
        } catch (IOException ex) {
            return FileType.unknown;
        }
    }

    /**
     * Create content descriptor.
     *
     * @param fromPathName       from file
     * @param toPathName         to file name
     * @param contentDescription description
     * @return new content descriptor, or null on failure
     */
    public static ContentDescriptor createContentDescriptor(String fromPathName, String toPathName, String contentDescription) {
        try {
            File fromFile = new File(fromPathName);
            ContentDescriptor contentDescriptor = new ContentDescriptor(
                    fromPathName,
                    FileType.unknown,  // file type will be overwritten later
                    fromFile.isFile() ? new FileInputStream(fromFile) : null);

            contentDescriptor.setToFileName(hton(toPathName))
                    .setWritePermission(fromFile.canWrite())
                    .setExecutePermission(fromFile.canExecute())
                    .setContentDescription(contentDescription)
                    .setFileContentType(getFileContentType(fromFile));

            // Reading attributes can still throw after the stream is opened; the method then
            // returns null and the stream is not closed here.
            BasicFileAttributes basicFileAttributes = Files.readAttributes(fromFile.toPath(), BasicFileAttributes.class);
            contentDescriptor.setCreateTime(basicFileAttributes.creationTime().toMillis())
                    .setLastModifiedTime(basicFileAttributes.lastModifiedTime().toMillis())
                    .setLastAccessTime(basicFileAttributes.lastAccessTime().toMillis());
            return contentDescriptor;
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Failed to create content descriptor, fromPathName=" + fromPathName + ", toPathName=" + toPathName + ", contentDescription=" + contentDescription, ex);
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Create a descriptor for a star bundle
     *
     * @param contentDescription description
     * @return star bundle descriptor
     */
    public static ContentDescriptor createStarBundle(String contentDescription) {
        // A random UUID under the user home gives a name no other bundle shares; no file is
        // created here.
        String starBundleFileName = MiviVia.getUserHome().toString() + File.separator + UUID.randomUUID();
        ContentDescriptor contentDescriptor = new ContentDescriptor(
                starBundleFileName,
                FileType.starBundle,
                (InputStream) null);
        contentDescriptor.setToFileName(hton(starBundleFileName))
                .setContentDescription(contentDescription);
        return contentDescriptor;
    }

    /**
     * retrieve a unique file object in the given dir. I.e. existingFile-1.pdf, existingFile-2.pdf ... etc.
     *
     * @param dir                   dir
     * @param fileNamePlusExtension desired file name. I.e. existingFile.pdf. If not unique, this method will append a number
     * @return a unique file instance
     */
    public static synchronized File getUniqueFile(String dir, String fileNamePlusExtension) {
        long uniqueNumber = 0;

        File file;
        String ext = getFileExtension(fileNamePlusExtension);
        String name = getFileName(fileNamePlusExtension);
        if (dir == null || dir.isEmpty()) {
            file = new File(fileNamePlusExtension);
        } else {
            file = new File(dir, fileNamePlusExtension);
        }
        // Names are tried in order, e.g. a.pdf, then a-1.pdf, a-2.pdf, until one does not exist.
        while (file.exists()) {
            uniqueNumber++;
            if (dir == null || dir.isEmpty()) {
                file = new File(name + "-" + uniqueNumber + ext);
            } else {
                file = new File(dir, name + "-" + uniqueNumber + ext);
            }
        }
        return file;
    }

    /**
     * Get the extension
     *
     * @param fileNamePlusExtension file name plus extension
     * @return extension
     */
    public static String getFileExtension(String fileNamePlusExtension) {
        if (fileNamePlusExtension == null || fileNamePlusExtension.lastIndexOf('.') == -1) {
            return "";
        }
        // Unlike getFileExtension(File), this keeps the dot and the case: "A.PDF" gives ".PDF", so
        // the name plus this part rebuilds the original.
        return fileNamePlusExtension.substring(fileNamePlusExtension.lastIndexOf('.'));
    }

    /**
     * Get the file name without extension
     *
     * @param fileNamePlusExtension file name plus extension
     * @return file name without extension
     */
    public static String getFileName(String fileNamePlusExtension) {
        if (fileNamePlusExtension == null || fileNamePlusExtension.isEmpty()) {
            return "";
        }
        int index = fileNamePlusExtension.lastIndexOf('.');
        // A name starting with a dot loses all of it: ".profile" gives "".
        if (index > -1) {
            return fileNamePlusExtension.substring(0, index);
        }
        return fileNamePlusExtension;
    }

    /**
     * I.e. img_1.jpg inserting "-mid" --> img_1-mid.jpg. If no dot, then append to string.
     *
     * @param fullPathName                   full path name
     * @param append string to append
     * @return full path name
     */
    public static String insertIntoPathName(String fullPathName, String append) {
        // The last dot anywhere in the path is used, so a dot in a directory name with none in the
        // file name inserts inside the directory part.
        int index = fullPathName.lastIndexOf('.');
        if (index > -1) {
            return fullPathName.substring(0, index) + append + fullPathName.substring(index);
        }
        return fullPathName + append;
    }

    // ==================================================
    // Converting path name's
    // == networkPathName have a leading "/" for the volume. The volume is a letter followed by a single ":"
    // On platforms other than windows: networkPathName = virtual host path name = pure host path name
    // ==================================================

    /**
     * Virtual host path to pure host path
     *
     * @param virtualHostPathName virtual host path
     * @return pure host path name
     */
    public static String vtop(String virtualHostPathName) {
        String result = virtualHostPathName;
        if (isHostWindows()) {
            // Only paths starting with one backslash then a drive are changed: "\D:\data" becomes
            // "D:\data"; all else is returned unchanged.
            Matcher matcher = WINDOWS_VIRTUAL_DIR_PATTERN.matcher(virtualHostPathName);
            if (matcher.matches()) {
                result = matcher.group(2) + matcher.group(3);
            }
        }
        LOG.log(Level.FINER, "virtual host [{0}] -> pure host [{1}]", new Object[]{virtualHostPathName, result});
        return result;
    }

    /**
     * Pure host path name
     * From a pure host path name without leading volume separator to a leading volume separator
     *
     * @param pureHostPathName pure host path name
     * @return virtual host path name
     */
    public static String ptov(String pureHostPathName) {
        String result = pureHostPathName;
        if (isHostWindows()) {
            Matcher matcher = WINDOWS_NATIVE_DIR_PATTERN.matcher(pureHostPathName);
            if (matcher.matches()) {
                // "D:\data" becomes "\D:\data", the reverse of vtop.
                result = getHostSeparator() + matcher.group(1) + matcher.group(2);
            }
        }
        LOG.log(Level.FINER, "Pure host [{0}] ->  virtual host [{1}]", new Object[]{pureHostPathName, result});
        return result;
    }

    /**
     * Convert virtual host path file into a network path
     *
     * @param hostFilePath file with virtual host path separators
     * @return file with valid network separators
     */
    public static String hton(String hostFilePath) {
        String vHostPathName = FileUtils.ptov(hostFilePath);

        // Each pair of backslashes gives one slash, and a single one also gives one slash.
        // Example: "\D:\\a\b" becomes "/D:/a/b". Three backslashes in a row give two slashes.
        if (isHostWindows()) {
            // Network path is unix: a single or a double host separator becomes one network separator
            StringBuilder sb = new StringBuilder();
            boolean separatorDetected = false;

            for (int i = 0; i < vHostPathName.length(); i++) {
                char c = vHostPathName.charAt(i);
                if (c == FileUtils.getHostSeparatorCharacter()) {
                    if (separatorDetected) {
                        separatorDetected = false;
                        sb.append(NETWORK_SEPARATOR_CHARACTER);
                    } else {
                        separatorDetected = true;
                    }
                } else {
                    if (separatorDetected) {
                        sb.append(NETWORK_SEPARATOR_CHARACTER);
                        separatorDetected = false;
                    }
                    sb.append(c);
                }
            }

            // A trailing single separator still becomes a slash, so "\D:\dir\" becomes "/D:/dir/".
            if (separatorDetected) {
                sb.append(NETWORK_SEPARATOR_CHARACTER);
            }
            vHostPathName = sb.toString();
        }
        LOG.log(Level.FINER, "virtual host [{0}] -> network [{1}]", new Object[]{hostFilePath, vHostPathName});
        return vHostPathName;
    }

    /**
     * Network path name to virtual host path. On unix/mac networkPath name = virtual host path name
     *
     * @param networkFilePath file name with network separators
     * @return host path
     */
    public static String ntovh(String networkFilePath) {
        String hostFilename = networkFilePath;
        if (isHostWindows()) {
            // Means, change / to \;
            StringBuilder sb = new StringBuilder();
            // Every slash becomes a backslash: "/D:/a" becomes "\D:\a". Separators are not
            // collapsed, unlike hton.
            for (int i = 0; i < networkFilePath.length(); i++) {
                char c = networkFilePath.charAt(i);
                if (c == NETWORK_SEPARATOR_CHARACTER) {
                    sb.append(getHostSeparator());
                } else {
                    sb.append(c);
                }
            }
            hostFilename = sb.toString();
        }
        LOG.log(Level.FINER, "network [{0}] -> virtual host [{1}]", new Object[]{networkFilePath, hostFilename});
        return hostFilename;
    }

}
