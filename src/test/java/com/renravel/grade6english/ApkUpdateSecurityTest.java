/*
 * Checks the two guards around an APK self-update. validateSignedVersion accepts metadata only
 * when its RSA signature over a fixed text form verifies and each field and URL passes.
 * verifyDownloadedApk reads a real APK file and compares its package, version and signer with
 * expected values. Metadata comes from metadata(), is signed by signed() with a key pair made once
 * per class, and is then altered or checked under other modes and URLs.
 */
package com.renravel.grade6english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.pm.PackageManager;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {
  ApkArchiveShadows.ShadowMemoryMappedFileDataSource.class,
  ApkArchiveShadows.ShadowSigningInfo.class,
})
public class ApkUpdateSecurityTest {
  private static final String PACKAGE_URL = "https://study.example/download/learning-tiandi-android.apk";
  // The metadata check sees this only as text: 64 hex digits pass, while the three-character value
  // in the refused cases does not.
  private static final String APK_SHA256 = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
  /**
   * update.apk is a manifest-only APK (com.renravel.grade6english, version 130, 2.163.0) made by
   * aapt and signed by apksigner with a throwaway key; this is its certificate's SHA-256.
   */
  private static final String TEST_APK_SIGNER = "babe81f67a91e004281f86d12fedb723bea4c6c234c354b9c372ecd27281c983";
  private static final File TEST_APK = new File("src/test/resources/update.apk");

  private static KeyPair keys;
  private static String publicKey;

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @BeforeClass
  public static void makeKeys() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    // A fresh key is generated once for the class. validate gets the matching public key as a
    // Base64 X.509 string, not a built-in key.
    generator.initialize(2048);
    keys = generator.generateKeyPair();
    publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
  }

  // Each call builds a new object, so a test can change one field without affecting other tests.
  // certificateSha256 is set to the same pinned digest that validate passes in; the certificate
  // row in the refused cases relies on this.
  private static JSONObject metadata() throws Exception {
    return new JSONObject()
      .put("versionCode", 130)
      .put("versionName", "2.163.0")
      .put("packageUrl", PACKAGE_URL)
      .put("sha256", APK_SHA256)
      .put("certificateSha256", BuildConfig.APK_RELEASE_CERT_SHA256)
      .put("note", "修复与改进")
      .put("signatureAlgorithm", ApkUpdateSecurity.SIGNATURE_ALGORITHM)
      .put("signaturePayload", ApkUpdateSecurity.SIGNATURE_PAYLOAD);
  }

  // Signs the UTF-8 bytes of canonicalPayload, which leaves signatureAlgorithm, signaturePayload
  // and the signature itself outside the signed text. put mutates remote and returns it.
  private static JSONObject signed(JSONObject remote) throws Exception {
    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign(keys.getPrivate());
    signer.update(ApkUpdateSecurity.canonicalPayload(remote).getBytes("UTF-8"));
    return remote.put("signature", Base64.getEncoder().encodeToString(signer.sign()));
  }

  private static void validate(JSONObject remote, String metadataUrl, String mode, String key) throws Exception {
    ApkUpdateSecurity.validateSignedVersion(remote, metadataUrl, mode, key, BuildConfig.APK_RELEASE_CERT_SHA256);
  }

  @Test
  public void signedMetadataForTheAppsOwnUrlPasses() throws Exception {
    JSONObject remote = signed(metadata());
    // The signed text is six key=value lines in a fixed order, joined by newlines, with no
    // trailing newline.
    assertEquals(
      "versionCode=130\nversionName=2.163.0\npackageUrl=" + PACKAGE_URL + "\nsha256=" + APK_SHA256 +
        "\ncertificateSha256=" + BuildConfig.APK_RELEASE_CERT_SHA256 + "\nnote=修复与改进",
      ApkUpdateSecurity.canonicalPayload(remote)
    );
    validate(remote, BuildConfig.APK_UPDATE_VERSION_URL, BuildConfig.APK_UPDATE_MODE, publicKey);
  }

  @Test
  public void signedMetadataWithARefusedFieldThrows() throws Exception {
    // Every row is signed again after its change, so the signature stays valid and the refusal
    // must come from the field checks. The rows cover a zero version code, an empty name, a
    // malformed hash, a certificate digest other than the pinned one, a weaker algorithm and a
    // shorter payload list. The package URL rows cover another host, a port, another file name,
    // user info and a query.
    Object[][] cases = {
      {"versionCode", 0},
      {"versionName", ""},
      {"sha256", "abc"},
      {"certificateSha256", APK_SHA256},
      {"signatureAlgorithm", "SHA1withRSA"},
      {"signaturePayload", "versionCode/versionName/packageUrl/sha256"},
      {"packageUrl", "https://other.example/download/learning-tiandi-android.apk"},
      {"packageUrl", "https://study.example:8443/download/learning-tiandi-android.apk"},
      {"packageUrl", "https://study.example/download/other.apk"},
      {"packageUrl", "https://user@study.example/download/learning-tiandi-android.apk"},
      {"packageUrl", PACKAGE_URL + "?channel=beta"},
    };
    for (Object[] refused : cases) {
      JSONObject remote = signed(metadata().put((String) refused[0], refused[1]));
      assertThrows(
        refused[0] + "=" + refused[1],
        SecurityException.class,
        () -> validate(remote, BuildConfig.APK_UPDATE_VERSION_URL, "release", publicKey)
      );
    }
  }

  @Test
  public void tamperedUnsignedOrUnpinnedMetadataThrows() throws Exception {
    String url = BuildConfig.APK_UPDATE_VERSION_URL;
    JSONObject tampered = signed(metadata()).put("note", "另一条说明");
    assertThrows(SecurityException.class, () -> validate(tampered, url, "release", publicKey));
    JSONObject unsigned = metadata().put("signature", "");
    assertThrows(SecurityException.class, () -> validate(unsigned, url, "release", publicKey));
    JSONObject good = signed(metadata());
    // A blank public key is refused even for correctly signed metadata.
    assertThrows(SecurityException.class, () -> validate(good, url, "release", " "));
    // The mode is checked too: "debug" is refused, while "release" and "test" accept signed
    // metadata here.
    assertThrows(SecurityException.class, () -> validate(good, url, "debug", publicKey));
    // Release pins the metadata URL; test mode keeps only the origin and file name checks.
    String mirror = "https://mirror.example/download/android-version.json";
    JSONObject mirrored = signed(metadata().put("packageUrl", "https://mirror.example/download/learning-tiandi-android.apk"));
    assertThrows(SecurityException.class, () -> validate(mirrored, mirror, "release", publicKey));
    validate(mirrored, mirror, "test", publicKey);
  }

  @Test
  public void downloadedApkWithTheExpectedIdentityPasses() throws Exception {
    ApkUpdateSecurity.verifyDownloadedApk(packageManager(), TEST_APK, BuildConfig.APPLICATION_ID, 130, "2.163.0", TEST_APK_SIGNER);
  }

  @Test
  public void downloadedApkThatDiffersThrows() throws Exception {
    File empty = folder.newFile("empty.apk");
    // Each row holds a file, package, version code, version name and signer digest. The first two
    // rows are a missing file and an empty file; the rest check update.apk against one wrong
    // expectation at a time.
    Object[][] cases = {
      {new File(folder.getRoot(), "missing.apk"), BuildConfig.APPLICATION_ID, 130L, "2.163.0", TEST_APK_SIGNER},
      {empty, BuildConfig.APPLICATION_ID, 130L, "2.163.0", TEST_APK_SIGNER},
      {TEST_APK, "com.example.other", 130L, "2.163.0", TEST_APK_SIGNER},
      {TEST_APK, BuildConfig.APPLICATION_ID, 129L, "2.163.0", TEST_APK_SIGNER},
      {TEST_APK, BuildConfig.APPLICATION_ID, 130L, "2.162.0", TEST_APK_SIGNER},
      {TEST_APK, BuildConfig.APPLICATION_ID, 130L, "2.163.0", BuildConfig.APK_RELEASE_CERT_SHA256},
    };
    // The version codes are boxed as Long by the 130L and 129L literals, which the (long) cast
    // requires. An int literal would raise ClassCastException instead of the expected
    // SecurityException.
    for (Object[] refused : cases) {
      assertThrows(
        String.valueOf(refused[1]) + refused[2] + refused[3],
        SecurityException.class,
        () -> ApkUpdateSecurity.verifyDownloadedApk(
          packageManager(),
          (File) refused[0],
          (String) refused[1],
          (long) refused[2],
          (String) refused[3],
          (String) refused[4]
        )
      );
    }
  }

  private static PackageManager packageManager() {
    return RuntimeEnvironment.getApplication().getPackageManager();
  }
}
