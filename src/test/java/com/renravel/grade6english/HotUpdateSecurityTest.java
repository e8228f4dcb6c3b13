/*
 * Tests HotUpdateSecurity, which accepts signed metadata for a web bundle and then unpacks and
 * checks the zip it names. The metadata tests follow the APK ones, with a single version number
 * instead of a version code and name. The bundle tests build zips in memory whose
 * app-manifest.json lists a SHA-256 for each file. Each test breaks one rule and expects
 * extractAndVerify to throw SecurityException. Archives are built by pages, bundle and zip, then
 * optionally altered by symlinked or a byte-level rename, and written to a temporary file by
 * extract.
 */
package com.renravel.grade6english;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HotUpdateSecurityTest {
    private static final String PACKAGE_URL = "https://study.example/web/web-bundle-v7.zip";
    private static final String ZIP_SHA256 = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    private static KeyPair keys;
    private static String publicKey;

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void makeKeys() throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    private static JSONObject version() throws Exception {
        return new JSONObject()
            .put("version", 7)
            .put("packageUrl", PACKAGE_URL)
            .put("sha256", ZIP_SHA256)
            .put("note", "新课文")
            .put("signatureAlgorithm", HotUpdateSecurity.SIGNATURE_ALGORITHM)
            .put("signaturePayload", HotUpdateSecurity.SIGNATURE_PAYLOAD);
    }

    private static JSONObject signed(JSONObject version) throws Exception {
        final Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        // canonicalVersionPayload takes only version, packageUrl, sha256 and note, so the
        // algorithm and payload fields lie outside the signature.
        signer.update(HotUpdateSecurity.canonicalVersionPayload(version.optInt("version"),
            version.optString("packageUrl"), version.optString("sha256"), version.optString("note"))
            .getBytes(UTF_8));
        return version.put("signature", Base64.getEncoder().encodeToString(signer.sign()));
    }

    @Test
    public void signedVersionForTheAppsOwnUrlPasses() throws Exception {
        HotUpdateSecurity.validateSignedVersion(signed(version()),
            BuildConfig.HOT_UPDATE_VERSION_URL, BuildConfig.HOT_UPDATE_MODE, publicKey);
    }

    @Test
    public void signedVersionWithARefusedFieldThrows() throws Exception {
        // Each row is signed again, so the refusal comes from the field itself. Besides the
        // APK-style URL checks, another directory is refused, and so is a file name naming v8
        // while the version is 7.
        final Object[][] cases = {
            {"version", 0},
            {"sha256", "xyz"},
            {"signatureAlgorithm", "SHA1withRSA"},
            {"signaturePayload", "version/packageUrl"},
            {"packageUrl", "https://other.example/web/web-bundle-v7.zip"},
            {"packageUrl", "https://study.example:8443/web/web-bundle-v7.zip"},
            {"packageUrl", "https://study.example/bundles/web-bundle-v7.zip"},
            {"packageUrl", "https://study.example/web/web-bundle-v8.zip"},
            {"packageUrl", PACKAGE_URL + "?cache=0"},
            {"packageUrl", "https://user@study.example/web/web-bundle-v7.zip"},
        };
        for (Object[] refused : cases) {
            final JSONObject version = signed(version().put((String) refused[0], refused[1]));
            assertThrows(refused[0] + "=" + refused[1], SecurityException.class,
                () -> HotUpdateSecurity.validateSignedVersion(version, BuildConfig.HOT_UPDATE_VERSION_URL, "release", publicKey));
        }
    }

    @Test
    public void tamperedUnsignedOrUnpinnedVersionThrows() throws Exception {
        final String url = BuildConfig.HOT_UPDATE_VERSION_URL;
        final JSONObject tampered = signed(version()).put("note", "另一条说明");
        assertThrows(SecurityException.class, () -> HotUpdateSecurity.validateSignedVersion(tampered, url, "release", publicKey));
        final JSONObject unsigned = version().put("signature", "");
        assertThrows(SecurityException.class, () -> HotUpdateSecurity.validateSignedVersion(unsigned, url, "release", publicKey));
        final JSONObject good = signed(version());
        assertThrows(SecurityException.class, () -> HotUpdateSecurity.validateSignedVersion(good, url, "release", " "));
        assertThrows(SecurityException.class, () -> HotUpdateSecurity.validateSignedVersion(good, url, "debug", publicKey));
        // Release pins the metadata URL; test mode keeps only the origin and path checks.
        final String mirror = "https://mirror.example/beta/version.json";
        // The mirrored bundle sits in the same directory as the mirror's metadata file, so test
        // mode accepts it.
        final JSONObject mirrored = signed(version().put("packageUrl", "https://mirror.example/beta/web-bundle-v7.zip"));
        assertThrows(SecurityException.class, () -> HotUpdateSecurity.validateSignedVersion(mirrored, mirror, "release", publicKey));
        HotUpdateSecurity.validateSignedVersion(mirrored, mirror, "test", publicKey);
    }

    private static Map<String, String> pages() {
        final Map<String, String> files = new LinkedHashMap<>();
        // Insertion order fixes the order of zip entries, so every helper call lays out the same
        // entries in the same sequence.
        files.put("index.html", "<html>第七课</html>");
        files.put("js/app.js", "start();");
        return files;
    }

    /** The zip entries of a bundle: the files, and a manifest that lists the hashes of listed. */
    private static Map<String, String> bundle(int version, Map<String, String> files, Map<String, String> listed)
        throws Exception {
        // Hashes come from listed rather than files. This lets a case list a file it omits, ship a
        // file it does not list, or list content that differs from what it ships.
        final JSONObject hashes = new JSONObject();
        for (Map.Entry<String, String> file : listed.entrySet()) {
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(file.getValue().getBytes(UTF_8));
            // BigInteger with signum 1 reads the digest as unsigned, and %064x pads it to 64
            // lowercase hex digits, so a digest with leading zero bytes keeps its full length.
            hashes.put(file.getKey(), String.format("%064x", new BigInteger(1, digest)));
        }
        final Map<String, String> entries = new LinkedHashMap<>(files);
        // appVersion is the letter v followed by the version, for example v7 for version 7.
        entries.put("app-manifest.json", new JSONObject()
            .put("version", version).put("appVersion", "v" + version).put("files", hashes).toString());
        return entries;
    }

    private static byte[] zip(Map<String, String> entries) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue().getBytes(UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Marks the central directory entry of name as a Unix symlink (mode 0120777). */
    private static byte[] symlinked(byte[] zip, String name) {
        // Scans for the central directory header signature PK\1\2. The header's fixed part is 46
        // bytes, with the name length at offsets 28 and 29 and the name right after it, so the
        // bound keeps the fixed part in range.
        for (int i = 0; i + 46 < zip.length; i++) {
            final int nameLength = (zip[i + 28] & 0xff) | (zip[i + 29] & 0xff) << 8;
            if (zip[i] == 'P' && zip[i + 1] == 'K' && zip[i + 2] == 1 && zip[i + 3] == 2
                && name.equals(new String(zip, i + 46, nameLength, UTF_8))) {
                // Offsets 40 and 41 are the high half of the external attributes, read as Unix
                // mode bits. The little-endian value 0xa1ff equals octal 0120777.
                zip[i + 40] = (byte) 0xff;
                zip[i + 41] = (byte) 0xa1;
            }
        }
        return zip;
    }

    private int extract(byte[] zip, int expectedVersion, String expectedAppVersion) throws Exception {
        // Each call uses a new archive file and a new, empty target folder, so no case sees files
        // left by an earlier one.
        final File archive = folder.newFile();
        Files.write(archive.toPath(), zip);
        return HotUpdateSecurity.extractAndVerify(archive, folder.newFolder(), expectedVersion, expectedAppVersion);
    }

    @Test
    public void goodBundleIsExtractedAndReturnsItsVersion() throws Exception {
        final File archive = folder.newFile();
        Files.write(archive.toPath(), zip(bundle(7, pages(), pages())));
        final File target = folder.newFolder();
        // The return value is the manifest's version, and the extracted tree keeps subdirectories
        // such as js/.
        assertEquals(7, HotUpdateSecurity.extractAndVerify(archive, target, 7, "v7"));
        assertEquals("start();", new String(Files.readAllBytes(new File(target, "js/app.js").toPath()), UTF_8));
    }

    @Test
    public void unsafeOrMismatchedBundleThrows() throws Exception {
        final Map<String, String> escaping = new LinkedHashMap<>(pages());
        escaping.put("../escape.html", "x");
        final Map<String, String> absolute = new LinkedHashMap<>(pages());
        absolute.put("/absolute.html", "x");
        final Map<String, String> unlisted = new LinkedHashMap<>(pages());
        unlisted.put("extra.txt", "x");
        final Map<String, String> missing = new LinkedHashMap<>(pages());
        missing.remove("js/app.js");
        final Map<String, String> changed = new LinkedHashMap<>(pages());
        changed.put("js/app.js", "changed();");
        // Removing index.html from both the files and the list keeps every hash consistent, so the
        // missing index is the only fault.
        final Map<String, String> noIndex = new LinkedHashMap<>(pages());
        noIndex.remove("index.html");
        // The second index entry is written under another name of the same length, then renamed.
        final Map<String, String> twice = new LinkedHashMap<>(bundle(7, pages(), pages()));
        twice.put("jndex.html", "<html>第八课</html>");
        // ISO-8859-1 maps each byte to one char and back, so the binary zip survives the round
        // trip. A rename of equal length leaves every offset and CRC valid in both the local and
        // central headers.
        final byte[] duplicate = new String(zip(twice), "ISO-8859-1").replace("jndex.html", "index.html")
            .getBytes("ISO-8859-1");

        // Each row holds a label, archive bytes, expected version and expected app version. The
        // rows are a path that climbs out, an absolute path, a repeated name, a symlink, an
        // unlisted file, a listed file that is absent, a differing hash, no index.html, a bundle
        // newer than expected and one older than expected.
        final Object[][] cases = {
            {"escape", zip(bundle(7, escaping, pages())), 7, "v7"},
            {"absolute", zip(bundle(7, absolute, pages())), 7, "v7"},
            {"duplicate", duplicate, 7, "v7"},
            {"symlink", symlinked(zip(bundle(7, pages(), pages())), "index.html"), 7, "v7"},
            {"not listed", zip(bundle(7, unlisted, pages())), 7, "v7"},
            {"listed and missing", zip(bundle(7, missing, pages())), 7, "v7"},
            {"hash mismatch", zip(bundle(7, pages(), changed)), 7, "v7"},
            {"no index.html", zip(bundle(7, noIndex, noIndex)), 7, "v7"},
            {"above the delivery", zip(bundle(7, pages(), pages())), 6, "v6"},
            {"older without baseline", zip(bundle(7, pages(), pages())), 8, "v8"},
        };
        for (Object[] refused : cases) {
            assertThrows((String) refused[0], SecurityException.class,
                () -> extract((byte[]) refused[1], (int) refused[2], (String) refused[3]));
        }
        // The same older bundle is accepted when expected version 8 comes with this app version
        // string, and the bundle's own version 7 is returned.
        assertEquals(7, extract(zip(bundle(7, pages(), pages())), 8, "v7-forced-delivery-2026"));
    }
}
