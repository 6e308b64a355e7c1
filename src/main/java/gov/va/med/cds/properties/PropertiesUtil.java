package gov.va.med.cds.properties;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Loads the run properties of the socket adapter into the system properties.
 */
public class PropertiesUtil {

  private static final String RUN_PROPERTIES_FILE_PROPERTY = "socket.adapter.properties";
  private static final String DEFAULT_RUN_PROPERTIES_FILE = "conf/socketadapter.properties";
  private static final String SECRET_KEY_PROPERTY = "socketadapter.secret.key.string";

  /**
   * Reads the run properties file (the file named by the system property socket.adapter.properties, else
   * conf/socketadapter.properties) into the system properties. A system property already set, such as one
   * given on the command line, is kept.
   * 
   * @param initializationVector the vector of the AES/CBC cipher of encrypted values
   * @param decrypt whether values written ENC(base64) are decrypted with the key of the system property
   *          socketadapter.secret.key.string
   */
  public void loadSystemRunProperties(byte[] initializationVector, boolean decrypt) throws Exception {
    Properties runProperties = new Properties();
    try (InputStream in = new FileInputStream(
        System.getProperty(RUN_PROPERTIES_FILE_PROPERTY, DEFAULT_RUN_PROPERTIES_FILE))) {
      runProperties.load(in);
    }
    for (String name : runProperties.stringPropertyNames()) {
      String value = runProperties.getProperty(name);
      if (System.getProperty(name) != null) {
        continue;
      }
      if (decrypt && value.startsWith("ENC(") && value.endsWith(")")) {
        value = decrypt(value.substring(4, value.length() - 1), initializationVector);
      }
      System.setProperty(name, value);
    }
  }

  private String decrypt(String encrypted, byte[] initializationVector) throws Exception {
    String key = System.getProperty(SECRET_KEY_PROPERTY);
    if (key == null) {
      throw new IllegalStateException("No key in system property " + SECRET_KEY_PROPERTY
          + " to decrypt an ENC(...) value");
    }
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
        new IvParameterSpec(initializationVector));
    return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
  }
}
