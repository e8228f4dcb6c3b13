/*
 * Guards hot updates of a bundled web app in two phases that share only the limits declared here.
 * Before a download, validateSignedVersion checks the update metadata fields, pins the package URL
 * to the metadata location and verifies an RSA signature over the text built by
 * canonicalVersionPayload. After a download, extractAndVerify first parses the archive's central
 * directory without extracting anything. It then streams the entries into the target directory
 * under the same limits. Finally it checks the unpacked app-manifest.json hashes, its exact file
 * set and the version contract. Rejections are thrown as SecurityException, while I/O, URL or JSON
 * errors surface as their own exception types.
 */
package com.renravel.grade6english;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

final class HotUpdateSecurity {
    private HotUpdateSecurity() {}

    /**
     * Limits in bytes are 96 MiB for the archive on disk, 12 MiB for any one extracted file (also
     * the cap on app-manifest.json), and 160 MiB for the sum of all extracted files. The per-file
     * and total limits are enforced both from declared central-directory sizes and from bytes
     * actually written.
     */
    static final long MAX_ZIP_BYTES = 96L * 1024L * 1024L;
    static final long MAX_SINGLE_FILE_BYTES = 12L * 1024L * 1024L;
    static final long MAX_TOTAL_UNCOMPRESSED_BYTES = 160L * 1024L * 1024L;
    /**
     * The metadata's signatureAlgorithm and signaturePayload strings must equal these two
     * constants. The payload constant only names the format and is not itself signed; what gets
     * signed is the text from canonicalVersionPayload.
     */
    static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    static final String SIGNATURE_PAYLOAD = "version/packageUrl/sha256/note";
    /**
     * MAX_ENTRY_COUNT bounds both ZIP entries and manifest file keys; MAX_PATH_LENGTH bounds each
     * entry name in characters.
     */
    static final int MAX_ENTRY_COUNT = 2000;
    static final int MAX_PATH_LENGTH = 240;

    /**
     * Checks run cheapest first: field formats, then the signature metadata strings, then URL
     * pinning, and the RSA check last, so malformed metadata is rejected before any crypto work.
     * Missing fields default to 0 or empty and fail these checks. The sha256 value is lowercased
     * before both the format check and signing, so the signature must cover the lowercase hex
     * form.
     */
    static void validateSignedVersion(
        JSONObject version,
        String manifestUrl,
        String appBuildType,
        String publicKeyBase64
    ) throws Exception {
        final int versionNumber = version.optInt("version", 0);
        final String packageUrl = version.optString("packageUrl", "");
        final String expectedSha256 = version.optString("sha256", "").toLowerCase(java.util.Locale.US);
        final String note = version.optString("note", "");
        final String signatureAlgorithm = version.optString("signatureAlgorithm", "");
        final String signaturePayload = version.optString("signaturePayload", "");
        final String signatureBase64 = version.optString("signature", "");
        if (versionNumber <= 0) throw new SecurityException("Invalid update version");
        if (!expectedSha256.matches("[0-9a-f]{64}")) {
            throw new SecurityException("Invalid update hash");
        }
        if (!SIGNATURE_ALGORITHM.equals(signatureAlgorithm)
            || !SIGNATURE_PAYLOAD.equals(signaturePayload)) {
            throw new SecurityException("Invalid update signature metadata");
        }
        if (signatureBase64.isEmpty() || publicKeyBase64 == null || publicKeyBase64.trim().isEmpty()) {
            throw new SecurityException("Missing update signature or public key");
        }
        validatePackageUrl(packageUrl, manifestUrl, versionNumber, appBuildType);

        // A malformed key or signature string fails inside Base64.decode or generatePublic with
        // their own exception types rather than SecurityException. The key must be an
        // X.509-encoded RSA public key.
        final byte[] publicKeyBytes = Base64.decode(publicKeyBase64, Base64.DEFAULT);
        final PublicKey publicKey = KeyFactory.getInstance("RSA")
            .generatePublic(new X509EncodedKeySpec(publicKeyBytes));
        final Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
        verifier.initVerify(publicKey);
        // Signs over version, packageUrl, sha256 and note exactly as read, so changing any of
        // them, even the free-text note, invalidates the signature.
        verifier.update(canonicalVersionPayload(versionNumber, packageUrl, expectedSha256, note)
            .getBytes("UTF-8"));
        if (!verifier.verify(Base64.decode(signatureBase64, Base64.DEFAULT))) {
            throw new SecurityException("Invalid update signature");
        }
    }

    /**
     * Release builds accept only one fixed https metadata location with the default port and no
     * query or fragment. Test builds accept any metadata URL but still get the package pinning
     * below, and every other build type is refused. A malformed URL throws MalformedURLException
     * from the URL constructor.
     */
    static void validatePackageUrl(String packageUrl, String manifestUrl, int version, String appBuildType)
        throws Exception {
        final URL manifest = new URL(manifestUrl);
        final URL update = new URL(packageUrl);
        if ("release".equals(appBuildType)) {
            if (!"https".equalsIgnoreCase(manifest.getProtocol())
                || !"study.example".equalsIgnoreCase(manifest.getHost())
                || manifest.getPort() != -1
                || !"/web/version.json".equals(manifest.getPath())
                || manifest.getQuery() != null
                || manifest.getRef() != null
            ) throw new SecurityException("Invalid production metadata URL");
        } else if (!"test".equals(appBuildType)) {
            throw new SecurityException("Hot updates are disabled for this build");
        }
        // The package must sit next to the metadata file and carry the signed version in its name.
        final String expectedPath = manifest.getPath().substring(
            0,
            manifest.getPath().lastIndexOf('/') + 1
        ) + "web-bundle-v" + version + ".zip";
        // With metadata path /web/version.json and version 7, the package must be
        // /web/web-bundle-v7.zip on the same scheme, host and port. Ports are compared as getPort
        // returns them, so an explicit default port on one side and none (-1) on the other do not
        // match.
        if (!manifest.getProtocol().equalsIgnoreCase(update.getProtocol())
            || !manifest.getHost().equalsIgnoreCase(update.getHost())
            || manifest.getPort() != update.getPort()
            || !expectedPath.equals(update.getPath())
            || update.getUserInfo() != null
            || update.getQuery() != null
            || update.getRef() != null
        ) throw new SecurityException("Update package URL does not match metadata origin and version");
    }

    /**
     * Joins the fields as key=value lines separated by newlines, with no trailing newline; version
     * 3 gives text starting version=3, then packageUrl= on the next line. Any change to this
     * layout breaks every existing signature.
     */
    static String canonicalVersionPayload(int version, String packageUrl, String sha256, String note) {
        return "version=" + version
            + "\npackageUrl=" + packageUrl
            + "\nsha256=" + sha256.toLowerCase(java.util.Locale.US)
            + "\nnote=" + note;
    }

    /**
     * The central-directory pass must succeed before anything is written, and the manifest checks
     * run only after every entry is extracted. Returns the manifest's version. The target
     * directory is not cleared here, so files already in it take part in the manifest file-set
     * comparison.
     */
    static int extractAndVerify(
        File archive,
        File targetDir,
        int expectedVersion,
        String expectedAppVersion
    ) throws Exception {
        inspectCentralDirectory(archive);
        // The trailing separator stops a sibling directory whose name merely starts with the
        // target's name from passing the prefix test.
        final String targetRoot = targetDir.getCanonicalPath() + File.separator;
        final Set<String> entryNames = new HashSet<>();
        try (ZipInputStream input = new ZipInputStream(new FileInputStream(archive))) {
            final byte[] buffer = new byte[8192];
            long totalBytes = 0;
            int entryCount = 0;
            ZipEntry entry;
            // The streaming reader follows local headers, which can differ from the central
            // directory checked earlier, so names, duplicates, count and sizes are checked again
            // here.
            while ((entry = input.getNextEntry()) != null) {
                entryCount++;
                if (entryCount > MAX_ENTRY_COUNT) {
                    throw new SecurityException("Too many zip entries");
                }
                // validateEntryName keeps a trailing slash, so a directory entry dir/ and a file
                // entry dir are different keys in this set.
                final String entryName = validateEntryName(entry.getName());
                if (!entryNames.add(entryName)) {
                    throw new SecurityException("Duplicate zip entry");
                }
                final File output = new File(targetDir, entryName);
                final String outputPath = output.getCanonicalPath();
                // Canonicalization resolves links already on disk, so an entry landing under an
                // existing link that points outside the target is also rejected.
                if (!outputPath.startsWith(targetRoot)) {
                    throw new SecurityException("Zip entry escaped target directory");
                }
                if (entry.isDirectory()) {
                    // mkdirs returns false when the directory already exists, hence the
                    // isDirectory fallback.
                    if (!output.mkdirs() && !output.isDirectory()) {
                        throw new SecurityException("Cannot create zip directory");
                    }
                } else {
                    final File parent = output.getParentFile();
                    if (parent != null && !parent.mkdirs() && !parent.isDirectory()) {
                        throw new SecurityException("Cannot create zip parent directory");
                    }
                    long entryBytes = 0;
                    try (FileOutputStream sink = new FileOutputStream(output)) {
                        int read;
                        // read returns -1 at the end of the current entry, not of the archive, so
                        // this loop copies one entry; the counts use actual inflated bytes rather
                        // than declared sizes.
                        while ((read = input.read(buffer)) != -1) {
                            entryBytes += read;
                            totalBytes += read;
                            if (entryBytes > MAX_SINGLE_FILE_BYTES) {
                                throw new SecurityException("Zip entry is too large");
                            }
                            if (totalBytes > MAX_TOTAL_UNCOMPRESSED_BYTES) {
                                throw new SecurityException("Zip expands beyond safe limit");
                            }
                            sink.write(buffer, 0, read);
                        }
                    }
                }
                input.closeEntry();
            }
        }
        // appVersion is rebuilt as v plus the number because validateInstalledManifest has already
        // required the stored appVersion to equal that string.
        final int manifestVersion = validateInstalledManifest(targetDir);
        validateManifestVersionContract(
            manifestVersion,
            "v" + manifestVersion,
            expectedVersion,
            expectedAppVersion
        );
        return manifestVersion;
    }

    /**
     * Reads the end-of-central-directory record and every central directory header at the fixed
     * little-endian offsets of the ZIP format. It rejects multi-disk archives, ZIP64, encryption,
     * symbolic links and methods other than stored or deflate before any byte is extracted.
     */
    private static void inspectCentralDirectory(File archive) throws Exception {
        if (!archive.isFile()
            || archive.length() <= 0
            || archive.length() > MAX_ZIP_BYTES
        ) throw new SecurityException("Update zip size is outside the safe limit");
        try (RandomAccessFile zip = new RandomAccessFile(archive, "r")) {
            final long eocdOffset = findEndOfCentralDirectory(zip);
            zip.seek(eocdOffset);
            final byte[] eocd = new byte[22];
            zip.readFully(eocd);
            final int diskNumber = readUnsignedShort(eocd, 4);
            final int centralDirectoryDisk = readUnsignedShort(eocd, 6);
            final int entriesOnDisk = readUnsignedShort(eocd, 8);
            final int totalEntries = readUnsignedShort(eocd, 10);
            final long centralDirectorySize = readUnsignedInt(eocd, 12);
            final long centralDirectoryOffset = readUnsignedInt(eocd, 16);
            final int commentLength = readUnsignedShort(eocd, 20);
            if (diskNumber != 0
                || centralDirectoryDisk != 0
                || entriesOnDisk != totalEntries
            ) throw new SecurityException("Multi-disk zip is not supported");
            // 0xFFFF and 0xFFFFFFFF are the ZIP64 placeholder values in this record.
            if (totalEntries == 0
                || totalEntries == 0xFFFF
                || totalEntries > MAX_ENTRY_COUNT
                || centralDirectorySize == 0xFFFFFFFFL
                || centralDirectoryOffset == 0xFFFFFFFFL
            ) throw new SecurityException("ZIP64, empty or oversized archives are not supported");
            // The record plus its comment must end exactly at end of file, and the directory must
            // end at or before the record. Example: a record at offset 1000 with a 10-byte comment
            // requires a 1032-byte file.
            if (eocdOffset + 22 + commentLength != zip.length()
                || centralDirectoryOffset + centralDirectorySize > eocdOffset
            ) throw new SecurityException("Invalid zip central directory bounds");

            zip.seek(centralDirectoryOffset);
            final Set<String> names = new HashSet<>();
            long totalUncompressed = 0;
            for (int i = 0; i < totalEntries; i++) {
                // Each header has a 46-byte fixed part followed by the name, extra field and
                // comment.
                final byte[] header = new byte[46];
                zip.readFully(header);
                if (readUnsignedInt(header, 0) != 0x02014b50L) {
                    throw new SecurityException("Invalid central directory entry");
                }
                final int flags = readUnsignedShort(header, 8);
                final int method = readUnsignedShort(header, 10);
                final long compressedSize = readUnsignedInt(header, 20);
                final long uncompressedSize = readUnsignedInt(header, 24);
                final int nameLength = readUnsignedShort(header, 28);
                final int extraLength = readUnsignedShort(header, 30);
                final int entryCommentLength = readUnsignedShort(header, 32);
                final long externalAttributes = readUnsignedInt(header, 38);
                // Bit 0 of the general-purpose flags marks encryption; bit 11 (0x800), used below,
                // marks UTF-8 names.
                if ((flags & 0x1) != 0) {
                    throw new SecurityException("Encrypted zip entries are not supported");
                }
                // Method 0 is stored and 8 is deflate, the two ZipInputStream can read.
                if (method != 0 && method != 8) {
                    throw new SecurityException("Unsupported zip compression method");
                }
                if (compressedSize == 0xFFFFFFFFL || uncompressedSize == 0xFFFFFFFFL) {
                    throw new SecurityException("ZIP64 entries are not supported");
                }
                // These are declared sizes; extractAndVerify enforces the same limits on real byte
                // counts because a header can understate them.
                if (uncompressedSize > MAX_SINGLE_FILE_BYTES) {
                    throw new SecurityException("Zip entry is too large");
                }
                totalUncompressed += uncompressedSize;
                if (totalUncompressed > MAX_TOTAL_UNCOMPRESSED_BYTES) {
                    throw new SecurityException("Zip expands beyond safe limit");
                }
                // The upper 16 bits of the external attributes hold the Unix file mode.
                final int unixMode = (int)((externalAttributes >>> 16) & 0xFFFF);
                // 0xF000 masks the file-type bits of the mode, and 0xA000 is the symbolic-link
                // type.
                if ((unixMode & 0xF000) == 0xA000) {
                    throw new SecurityException("Symbolic links are not supported");
                }
                final byte[] rawName = new byte[nameLength];
                zip.readFully(rawName);
                final Charset charset = (flags & 0x800) != 0 ? Charset.forName("UTF-8") : Charset.forName("CP437");
                final String entryName = validateEntryName(new String(rawName, charset));
                if (!names.add(entryName)) {
                    throw new SecurityException("Duplicate zip entry");
                }
                // Skips the extra field and comment to reach the next header. After the loop the
                // pointer must sit exactly at the declared directory end, otherwise the header
                // count and the directory size disagree.
                zip.seek(zip.getFilePointer() + extraLength + entryCommentLength);
            }
            if (zip.getFilePointer() != centralDirectoryOffset + centralDirectorySize) {
                throw new SecurityException("Central directory length mismatch");
            }
        }
    }

    // Scans backwards for the end-of-central-directory signature, allowing for a trailing comment.
    private static long findEndOfCentralDirectory(RandomAccessFile zip) throws Exception {
        // 65557 is the 22-byte record plus the largest comment a 16-bit length allows (65535), so
        // no valid record can start earlier. Files shorter than 22 bytes skip the loop and are
        // rejected.
        final long minimumOffset = Math.max(0, zip.length() - 65557L);
        for (long offset = zip.length() - 22; offset >= minimumOffset; offset--) {
            zip.seek(offset);
            if (zip.readUnsignedByte() == 0x50 && zip.readUnsignedByte() == 0x4b
                && zip.readUnsignedByte() == 0x05 && zip.readUnsignedByte() == 0x06
            ) return offset;
        }
        throw new SecurityException("Zip end record not found");
    }

    /**
     * Rejects absolute, drive-letter, backslash and NUL paths. It then splits on slash with limit
     * -1 so empty segments survive to be rejected: a/ passes, but a// trims to a/ and fails on its
     * empty segment. Returns the name unchanged, trailing slash included.
     */
    private static String validateEntryName(String name) {
        if (name == null) throw new SecurityException("Missing zip entry name");
        if (name.isEmpty() || name.length() > MAX_PATH_LENGTH
            || name.indexOf('\0') >= 0 || name.indexOf('\\') >= 0
            || name.startsWith("/") || name.matches("^[A-Za-z]:.*")
        ) throw new SecurityException("Invalid zip entry path");
        final String normalized = name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
        if (normalized.isEmpty()) throw new SecurityException("Invalid zip root entry");
        for (String segment : normalized.split("/", -1)) {
            if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment)) {
                throw new SecurityException("Invalid normalized zip path");
            }
        }
        return name;
    }

    /**
     * Requires version above 0 with appVersion equal to v plus it, and a non-empty files object
     * mapping relative paths to hex SHA-256 digests that includes index.html. Every listed file is
     * hashed from disk. The files actually present, minus app-manifest.json, must then equal the
     * listed set. Directories are not compared, so empty ones pass.
     */
    static int validateInstalledManifest(File targetDir) throws Exception {
        final File metadataFile = new File(targetDir, "app-manifest.json");
        if (!metadataFile.isFile() || metadataFile.length() > MAX_SINGLE_FILE_BYTES) {
            throw new SecurityException("Missing or oversized app manifest");
        }
        final JSONObject metadata = new JSONObject(readUtf8(metadataFile));
        final int version = metadata.optInt("version", 0);
        if (version <= 0 || !("v" + version).equals(metadata.optString("appVersion", ""))) {
            throw new SecurityException("App manifest version mismatch");
        }
        final JSONObject files = metadata.optJSONObject("files");
        if (files == null || files.length() == 0 || files.length() > MAX_ENTRY_COUNT) {
            throw new SecurityException("Invalid app manifest file list");
        }
        final Set<String> manifestFiles = new HashSet<>();
        final Iterator<String> keys = files.keys();
        while (keys.hasNext()) {
            // Keys follow the same path rules as zip entries, and names ending in slash or naming
            // the manifest itself are refused.
            final String relativePath = validateEntryName(keys.next());
            if (relativePath.endsWith("/") || "app-manifest.json".equals(relativePath)
                || !manifestFiles.add(relativePath)
            ) throw new SecurityException("Invalid app manifest path");
            final String expectedFileHash = files.optString(relativePath, "").toLowerCase(java.util.Locale.US);
            if (!expectedFileHash.matches("[0-9a-f]{64}")) {
                throw new SecurityException("Invalid file hash in app manifest");
            }
            final File target = new File(targetDir, relativePath);
            // isFile also rejects a listed path that was extracted as a directory.
            if (!target.isFile() || !expectedFileHash.equals(sha256(target))) {
                throw new SecurityException("App manifest file hash mismatch");
            }
        }
        if (!manifestFiles.contains("index.html")) {
            throw new SecurityException("App manifest does not include index.html");
        }
        final Set<String> actualFiles = new HashSet<>();
        // Collected paths are relative and slash-separated, the same form as the manifest keys, so
        // the two sets compare directly.
        collectFiles(targetDir, targetDir, actualFiles);
        actualFiles.remove("app-manifest.json");
        if (!actualFiles.equals(manifestFiles)) {
            throw new SecurityException("App manifest file set mismatch");
        }
        return version;
    }

    /**
     * Accepts a manifest version equal to the delivery version, or a lower one only under the
     * forced-delivery rule below, and refuses newer ones. Example: manifest 5 with delivery 7
     * passes only if expectedBaseVersion matches, for instance v5-forced-delivery-build1.
     */
    static void validateManifestVersionContract(
        int manifestVersion,
        String manifestAppVersion,
        int expectedDeliveryVersion,
        String expectedBaseVersion
    ) {
        if (manifestVersion <= 0 || expectedDeliveryVersion <= 0
            || manifestVersion > expectedDeliveryVersion
            || !("v" + manifestVersion).equals(manifestAppVersion)
        ) throw new SecurityException("App manifest version mismatch");
        if (manifestVersion == expectedDeliveryVersion) return;
        // An older bundle is only accepted when the delivery is explicitly marked as forced for it.
        final String expectedPattern = "v" + manifestVersion
            + "-forced-delivery-[A-Za-z0-9][A-Za-z0-9._-]{0,159}";
        if (expectedBaseVersion == null || !expectedBaseVersion.matches(expectedPattern)) {
            throw new SecurityException("Forced-delivery application baseline mismatch");
        }
    }

    /**
     * listFiles returns null for an unreadable directory, which becomes a rejection instead of a
     * silent skip.
     */
    private static void collectFiles(File root, File directory, Set<String> output) throws Exception {
        final File[] children = directory.listFiles();
        if (children == null) throw new SecurityException("Cannot inspect extracted update");
        for (File child : children) {
            if (child.isDirectory()) {
                collectFiles(root, child, output);
            } else {
                // The trailing separator plays the same prefix role as in extractAndVerify, and a
                // file reached through a link pointing outside the root fails here.
                final String rootPath = root.getCanonicalPath() + File.separator;
                final String childPath = child.getCanonicalPath();
                if (!childPath.startsWith(rootPath)) {
                    throw new SecurityException("Extracted file escaped target directory");
                }
                output.add(childPath.substring(rootPath.length()).replace(File.separatorChar, '/'));
            }
        }
    }

    /**
     * Streams the file in 8 KiB chunks and returns 64 lowercase hex digits, the form the manifest
     * hashes are compared in.
     */
    static String sha256(File file) throws Exception {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        final StringBuilder builder = new StringBuilder();
        for (byte value : digest.digest()) {
            // %02x gives two digits even for negative bytes, because Formatter treats byte values
            // as unsigned for hex.
            builder.append(String.format(java.util.Locale.US, "%02x", value));
        }
        return builder.toString();
    }

    /**
     * Loads the whole file into memory, so callers bound its size first, as
     * validateInstalledManifest does.
     */
    private static String readUtf8(File file) throws Exception {
        try (FileInputStream input = new FileInputStream(file);
            ByteArrayOutputStream output = new ByteArrayOutputStream()
        ) {
            final byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            return output.toString("UTF-8");
        }
    }

    /**
     * Little-endian as ZIP stores it: bytes 0x34, 0x12 give 0x1234.
     */
    private static int readUnsignedShort(byte[] value, int offset) {
        return (value[offset] & 0xff) | ((value[offset + 1] & 0xff) << 8);
    }

    /**
     * Returns a long so values up to 0xFFFFFFFF stay positive and can be compared with the ZIP64
     * placeholders.
     */
    private static long readUnsignedInt(byte[] value, int offset) {
        return ((long)value[offset] & 0xff)
            | ((long)(value[offset + 1] & 0xff) << 8)
            | ((long)(value[offset + 2] & 0xff) << 16)
            | ((long)(value[offset + 3] & 0xff) << 24);
    }
}
