/*
 * Tests PropertiesUtil.loadSystemRunProperties against a temporary properties file that the
 * socket.adapter.properties system property points to. One case checks that a system property
 * already set is kept and that an ENC(...) value encrypted with the same AES/CBC key and vector is
 * decrypted. The other checks that an ENC value with no key set fails with IllegalStateException.
 */
package gov.va.med.cds.properties;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;

public class PropertiesUtilTest {

  private static final byte[] IV = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
  private static final String KEY = "fedcba9876543210";

  /**
   * System properties are global to the JVM, so every name a test may set is cleared after it; a
   * leftover key or file path would change what the next test loads.
   */
  @After
  public void clearSystemProperties() {
    for (String name : new String[] { "socket.adapter.properties", "socketadapter.secret.key.string",
        "propertiestest.kept", "propertiestest.secret" }) {
      System.clearProperty(name);
    }
  }

  @Test
  public void keepsCommandLineValuesAndDecryptsEncValues() throws Exception {
    // Encrypts with the same transformation, key bytes and vector that PropertiesUtil.decrypt
    // uses, so the value reads back as s3cret only when both sides match; the Base64 text is
    // placed inside ENC(...).
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(IV));
    String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal("s3cret".getBytes(StandardCharsets.UTF_8)));
    useRunProperties("propertiestest.kept=file\npropertiestest.secret=ENC(" + encrypted + ")\n");
    // Set before loading: the loader skips any name that already has a value, so the file's value
    // for this name is ignored.
    System.setProperty("propertiestest.kept", "command line");
    System.setProperty("socketadapter.secret.key.string", KEY);

    new PropertiesUtil().loadSystemRunProperties(IV, true);

    assertEquals("command line", System.getProperty("propertiestest.kept"));
    assertEquals("s3cret", System.getProperty("propertiestest.secret"));
  }

  @Test(expected = IllegalStateException.class)
  public void failsOnAnEncValueWithoutKey() throws Exception {
    // No secret key property is set, so decrypt throws IllegalStateException before any cipher is
    // made.
    useRunProperties("propertiestest.secret=ENC(AAAA)\n");
    new PropertiesUtil().loadSystemRunProperties(IV, true);
  }

  private void useRunProperties(String content) throws Exception {
    File file = File.createTempFile("socketadapter", ".properties");
    file.deleteOnExit();
    // Written as ISO-8859-1 because Properties.load(InputStream) reads that encoding.
    Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
    System.setProperty("socket.adapter.properties", file.getAbsolutePath());
  }
}
