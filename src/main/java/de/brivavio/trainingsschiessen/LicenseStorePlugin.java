/*
 * Keeps the app's trial-or-full license state as a JSON payload in private shared preferences,
 * paired with an HMAC-SHA256 tag made by a key held in the Android Keystore, so a payload whose
 * tag no longer matches is treated as absent. initialize creates a trial or full record when no
 * valid one exists, getStatus only reads it, and activate replaces it after checking an RSA-signed
 * activation code against an embedded public key and the caller's installation ID. Reads go
 * through loadValidPayload and writes through savePayload, which keeps payload and tag in step;
 * response turns a stored payload into the object returned to the web layer.
 */
package de.brivavio.trainingsschiessen;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;

import org.json.JSONObject;

@CapacitorPlugin(name = "LicenseStore")
public class LicenseStorePlugin extends Plugin {
  private static final String PREFS_NAME = "M_LicenseState_v1";
  private static final String KEY_PAYLOAD = "payload";
  private static final String KEY_SIGNATURE = "signature";
  /**
   * Changing the alias makes a new key get generated, so every previously saved tag fails
   * verification and the stored state is treated as missing.
   */
  private static final String KEY_ALIAS = "M_License_State_HMAC_v1";
  private static final int TRIAL_DAYS = 30;
  /**
   * Base64 of an X.509 SubjectPublicKeyInfo RSA public key that activation codes must be signed
   * with; it is decoded anew on each verification.
   */
  private static final String ACTIVATION_PUBLIC_KEY_B64 =
      "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApj9ILBQCWOPpwaY+"
      + "qdnoSRPCzflXoLCw8XUqJfw7ydQB7FZJlWPj2ucnvMyIMsXZk0NokDbwC0gT"
      + "wX4JhXqp4WnRH1GaMLhgM3asVk+bn2GUQ9fvwGGugOc1WyFN0LPWO4lAPKRl"
      + "JmxkDeT4u4NWWylt7/PB15rDdUaCE3hK2KJ7Wj838Sohe5Enav8kwuf5KOaP"
      + "aVs/nMELJMHC4ajzKsRWyKUPuJyUiBmUp8MSFA7MUtzGbw/nTmMB1K9x6WGW"
      + "5vb/e2FIQm3cQIMj3Kj3i8NlIheuknUwiZgLcHEu5NsrUztfLNVm5fJU2HEs"
      + "GDXNZB5IB0gxrukdHFv/TTn+nwIDAQAB";

  private SharedPreferences prefs() {
    return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * Returns the existing keystore HMAC key, or generates one under the alias on first use; the key
   * material stays inside the keystore and only a handle comes back.
   */
  private SecretKey getOrCreateStateKey() throws Exception {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    // The AndroidKeyStore must be loaded (with no input stream) before aliases can be queried.
    keyStore.load(null);
    if (keyStore.containsAlias(KEY_ALIAS)) {
      KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore.getEntry(KEY_ALIAS, null);
      return entry.getSecretKey();
    }

    KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore");
    // The key is limited to signing and verifying with SHA-256, which matches the HmacSHA256 Mac
    // used in signState.
    KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
        .setDigests(KeyProperties.DIGEST_SHA256)
        .build();
    keyGenerator.init(spec);
    return keyGenerator.generateKey();
  }

  /**
   * The tag is Base64 without line breaks of HMAC-SHA256 over the payload's UTF-8 bytes; for one
   * key the same text always yields the same tag, which verifyState relies on.
   */
  private String signState(String payload) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(getOrCreateStateKey());
    return Base64.encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
  }

  /**
   * Recomputes the tag and compares it byte for byte with MessageDigest.isEqual; a null payload or
   * signature, or any keystore or Mac failure, counts as invalid instead of propagating.
   */
  private boolean verifyState(String payload, String signature) {
    if (payload == null || signature == null) return false;
    try {
      String expected = signState(payload);
      return MessageDigest.isEqual(
          expected.getBytes(StandardCharsets.UTF_8),
          signature.getBytes(StandardCharsets.UTF_8)
      );
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Missing, tampered or unparsable state all come back as null, which initialize treats as
   * needing a new record and getStatus reports as an error.
   */
  private JSONObject loadValidPayload() {
    try {
      String payload = prefs().getString(KEY_PAYLOAD, null);
      String signature = prefs().getString(KEY_SIGNATURE, null);
      if (!verifyState(payload, signature)) return null;
      return new JSONObject(payload);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Payload text and its tag are written in one synchronous commit so they are stored together; a
   * false result from commit becomes an exception for the caller.
   */
  private JSONObject savePayload(JSONObject payload) throws Exception {
    String text = payload.toString();
    String signature = signState(text);
    boolean saved = prefs().edit()
        .putString(KEY_PAYLOAD, text)
        .putString(KEY_SIGNATURE, signature)
        .commit();
    if (!saved) throw new IllegalStateException("Lizenzstatus konnte nicht gespeichert werden.");
    return payload;
  }

  /**
   * Non-trial modes always report the full 30 days. A trial counts whole elapsed days by integer
   * division: started 45 hours ago gives 1 day elapsed and 29 remaining. A missing start defaults
   * to now, and a start in the future is clamped to 0 elapsed, so the result stays within 0 to 30.
   */
  private int trialDaysRemaining(JSONObject payload) {
    String mode = payload.optString("mode", "trial");
    if (!"trial".equals(mode)) return TRIAL_DAYS;
    long startedAt = payload.optLong("trialStartedAt", System.currentTimeMillis());
    long elapsedDays = Math.max(0, System.currentTimeMillis() - startedAt) / TimeUnit.DAYS.toMillis(1);
    return (int) Math.max(0, TRIAL_DAYS - elapsedDays);
  }

  /**
   * Absent fields default to 0 or empty strings; expired is true only for a trial with no days
   * left, that is from 30 full days after the start.
   */
  private JSObject response(JSONObject payload) {
    JSObject result = new JSObject();
    String mode = payload.optString("mode", "trial");
    int daysRemaining = trialDaysRemaining(payload);
    result.put("mode", mode);
    result.put("daysRemaining", daysRemaining);
    result.put("expired", "trial".equals(mode) && daysRemaining <= 0);
    result.put("trialStartedAt", payload.optLong("trialStartedAt", 0));
    result.put("activatedAt", payload.optLong("activatedAt", 0));
    result.put("source", payload.optString("source", ""));
    result.put("installationId", payload.optString("installationId", ""));
    result.put("shooterId", payload.optString("shooterId", ""));
    result.put("licenseId", payload.optString("licenseId", ""));
    result.put("licenseType", payload.optString("licenseType", ""));
    result.put("codeVersion", payload.optString("codeVersion", ""));
    result.put("integrity", "android-keystore-hmac-sha256+rsa2048-activation");
    return result;
  }

  /**
   * Trimming and lower-casing with the root locale makes IDs compare the same whatever the device
   * language; null becomes the empty string.
   */
  private String normalizeInstallationId(String value) {
    return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
  }

  /**
   * Activation code segments are URL-safe Base64 without padding.
   */
  private byte[] decodeBase64Url(String value) {
    return Base64.decode(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }

  private boolean verifyActivationSignature(byte[] payload, byte[] signature) throws Exception {
    byte[] keyBytes = Base64.decode(ACTIVATION_PUBLIC_KEY_B64, Base64.DEFAULT);
    PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(publicKey);
    verifier.update(payload);
    return verifier.verify(signature);
  }

  /**
   * Expects three dot-separated parts: the prefix M2A in any case, a Base64url payload, and a
   * Base64url RSA signature over the raw payload bytes. Whitespace anywhere is removed first, so a
   * code pasted with line breaks still parses. The split limit of -1 keeps empty trailing parts,
   * so "M2A.x." still counts as three parts and then fails on decoding or verification. The
   * signature is checked before any payload field is read.
   */
  private JSONObject decodeAndVerifyActivationPackage(String code, String installationId) throws Exception {
    String cleaned = code == null ? "" : code.trim().replaceAll("\\s+", "");
    String[] parts = cleaned.split("\\.", -1);
    if (parts.length != 3 || !"M2A".equalsIgnoreCase(parts[0])) {
      throw new IllegalArgumentException("Freischaltcode hat nicht das erwartete M2A-Format.");
    }

    byte[] payloadBytes = decodeBase64Url(parts[1]);
    byte[] signatureBytes = decodeBase64Url(parts[2]);

    if (!verifyActivationSignature(payloadBytes, signatureBytes)) {
      throw new IllegalArgumentException("Digitale Signatur des Freischaltcodes ist ungültig.");
    }

    String payload = new String(payloadBytes, StandardCharsets.UTF_8);
    // The payload is six pipe-separated fields: tag M2, installation ID, shooter ID, license ID,
    // license type and issue time; -1 keeps empty fields, so an empty issue time still makes six
    // fields and is rejected below.
    String[] fields = payload.split("\\|", -1);
    if (fields.length != 6 || !"M2".equals(fields[0])) {
      throw new IllegalArgumentException("Freischaltcode enthält eine unbekannte Nutzlast.");
    }

    String codeInstallationId = normalizeInstallationId(fields[1]);
    String shooterId = fields[2].toUpperCase(Locale.ROOT);
    String licenseId = fields[3].toUpperCase(Locale.ROOT);
    String licenseType = fields[4].toUpperCase(Locale.ROOT);
    String issuedAt = fields[5];

    // Both IDs are normalized, so a code issued for the same installation matches despite
    // differences in case or surrounding spaces.
    if (!codeInstallationId.equals(normalizeInstallationId(installationId))) {
      throw new IllegalArgumentException("Freischaltcode gehört zu einer anderen Installation.");
    }
    if (!shooterId.matches("\\d{7}-\\d{7}")) {
      throw new IllegalArgumentException("Schützen-ID im Freischaltcode ist ungültig.");
    }
    // The IDs were upper-cased above, so a code carrying a lower-case m-l- prefix or a lower-case
    // license type still passes these checks.
    if (!licenseId.matches("M-L-\\d{7}-\\d{7}")) {
      throw new IllegalArgumentException("Lizenz-ID im Freischaltcode ist ungültig.");
    }
    // The issue time is only required to be non-empty; its format is not checked.
    if (!"VOLLVERSION".equals(licenseType) || issuedAt.isEmpty()) {
      throw new IllegalArgumentException("Freischaltcode enthält keine gültige Vollversionslizenz.");
    }

    JSONObject result = new JSONObject();
    result.put("installationId", codeInstallationId);
    result.put("shooterId", shooterId);
    result.put("licenseId", licenseId);
    result.put("licenseType", licenseType);
    result.put("issuedAt", issuedAt);
    return result;
  }

  @PluginMethod
  public void initialize(PluginCall call) {
    try {
      // Boolean.TRUE.equals turns a null from getBoolean into false.
      boolean existingUser = Boolean.TRUE.equals(call.getBoolean("existingUser", false));
      String installationId = normalizeInstallationId(call.getString("installationId", ""));
      // When no valid state exists, whether on first run or after a tag mismatch, a new record
      // replaces it; existingUser decides between an immediate full license and a trial starting
      // now.
      JSONObject payload = loadValidPayload();

      if (payload == null) {
        long now = System.currentTimeMillis();
        payload = new JSONObject();
        payload.put("schema", 1);
        payload.put("installationId", installationId);
        if (existingUser) {
          payload.put("mode", "full");
          payload.put("activatedAt", now);
          payload.put("source", "legacy-existing-installation");
        } else {
          payload.put("mode", "trial");
          payload.put("trialStartedAt", now);
          payload.put("source", "fresh-installation-30-day-trial");
        }
        savePayload(payload);
      } else if (!installationId.isEmpty() && payload.optString("installationId", "").isEmpty()) {
        payload.put("installationId", installationId);
        savePayload(payload);
      }

      call.resolve(response(payload));
    } catch (Exception e) {
      call.reject("Lizenzstatus konnte nicht initialisiert werden: " + e.getMessage(), e);
    }
  }

  @PluginMethod
  public void getStatus(PluginCall call) {
    // Unlike initialize this never creates state, so before initialize or after the tag stops
    // matching the call is rejected.
    JSONObject payload = loadValidPayload();
    if (payload == null) {
      call.reject("Kein gültiger Lizenzstatus vorhanden.");
      return;
    }
    call.resolve(response(payload));
  }

  @PluginMethod
  public void activate(PluginCall call) {
    try {
      String installationId = normalizeInstallationId(call.getString("installationId", ""));
      String code = call.getString("code", "");
      // Without this check an empty ID would match any code whose installation field is empty
      // after normalizing.
      if (installationId.isEmpty()) {
        call.reject("Installations-ID fehlt.");
        return;
      }

      // Any format, signature or field failure throws into the catch and rejects the call with
      // that exception's message; only a fully verified code reaches the write below.
      JSONObject details = decodeAndVerifyActivationPackage(code, installationId);
      // The new record replaces the old one entirely, so trial fields such as trialStartedAt are
      // dropped; schema 2 marks records written by activation.
      JSONObject payload = new JSONObject();
      payload.put("schema", 2);
      payload.put("installationId", installationId);
      payload.put("mode", "full");
      payload.put("activatedAt", System.currentTimeMillis());
      payload.put("source", "rsa2048-signed-offline-activation");
      payload.put("shooterId", details.optString("shooterId", ""));
      payload.put("licenseId", details.optString("licenseId", ""));
      payload.put("licenseType", details.optString("licenseType", ""));
      payload.put("codeVersion", "M2A");
      savePayload(payload);

      call.resolve(response(payload));
    } catch (Exception e) {
      call.reject("Freischaltung fehlgeschlagen: " + e.getMessage(), e);
    }
  }
}
