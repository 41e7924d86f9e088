/*
 * Validates training-sync JSON and keeps each club pair's outbox of pending entries and its
 * acknowledged map of revision and hash. validateEntry checks one entry: the hash against the
 * payload, a depth-limited parse, whitelisted keys, identity, demo exclusion, metadata and score
 * numbers. queue adds a batch of entries to a pair's outbox, batch picks the next entries to send,
 * and acknowledge checks a server reply against what was sent before moving results into
 * acknowledged. batch and acknowledge read outbox, acknowledged and shooterId directly from the
 * object they get, so they expect a pair as returned by pair. Every failure is an Exception whose
 * message is a fixed code such as TRAINING_INVALID_RECORD.
 */
package de.brivavio.trainingsschiessen;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class TrainingSyncState {
  /**
   * Whitelist of top-level payload keys; any other key makes onlyKeys fail with
   * TRAINING_INVALID_RECORD.
   */
  private static final Set<String> PAYLOAD_KEYS = new HashSet<String>(Arrays.asList(
    "Id", "Type", "Date", "TrainingLocation", "TrainingClub", "DisciplineId", "DisciplineCode",
    "DisciplineName", "Federation", "WeaponType", "Distance", "Position", "Caliber", "TimeRule",
    "RuleVersion", "DisciplineRevision", "ScoreUnit", "ScoreDirection", "ShotCount", "Total",
    "MaxScore", "Percent", "AveragePerShot", "BestSeries", "WorstSeries", "DerivedMetricsAvailable",
    "InputMode", "ShotValues", "Note", "CreatedAt", "ModifiedAt", "Revision", "RecordStatus",
    "WithdrawnAt", "SessionSnapshot", "Disqualified", "TotalAvailable", "ResultComparable",
    "PercentAvailable", "AverageAvailable"));
  /**
   * Bound for numeric: values whose absolute value is above 10^12 are rejected, and exactly 10^12
   * passes.
   */
  private static final BigDecimal MAX_NUMBER = new BigDecimal("1000000000000");

  private TrainingSyncState() {}

  /**
   * Arguments must alternate a String key and a value; a non-String key throws ClassCastException,
   * and an odd count fails when reading pairs[index + 1].
   */
  static JSONObject object(Object... pairs) throws Exception {
    JSONObject object = new JSONObject();
    for (int index = 0; index < pairs.length; index += 2) object.put((String) pairs[index], pairs[index + 1]);
    return object;
  }

  static JSONObject parse(String text, int maxBytes) throws Exception {
    // The limit counts UTF-8 bytes, not chars, so a character such as "ä" counts twice; null text
    // is also reported as TRAINING_LIMIT.
    if (text == null || text.getBytes(StandardCharsets.UTF_8).length > maxBytes) throw new Exception("TRAINING_LIMIT");
    // Pre-scan nesting depth outside of string literals before handing the text to the tokener.
    int depth = 0;
    boolean inString = false;
    boolean escaped = false;
    for (int index = 0; index < text.length(); index += 1) {
      char character = text.charAt(index);
      if (inString) {
        // A backslash marks the next character as escaped, so \" inside a string does not end the
        // string.
        if (escaped) escaped = false;
        else if (character == '\\') escaped = true;
        else if (character == '"') inString = false;
        continue;
      }
      if (character == '"') inString = true;
      else if (character == '{' || character == '[') {
        depth += 1;
        // Allows at most 40 open levels; in {"a":[{}]} the depth peaks at 3, and a 41st nested
        // opener fails.
        if (depth > 40) throw new Exception("TRAINING_INVALID_RECORD");
      } else if (character == '}' || character == ']') {
        depth -= 1;
        // A closer before its opener, as in "}{", drops the depth to -1.
        if (depth < 0) throw new Exception("TRAINING_INVALID_RECORD");
      }
    }
    // Rejects an unterminated string or unbalanced brackets; the scan does not match bracket
    // kinds, which the tokener checks.
    if (inString || depth != 0) throw new Exception("TRAINING_INVALID_RECORD");
    JSONTokener tokener = new JSONTokener(text);
    Object value = tokener.nextValue();
    // nextClean returns '\0' only at end of input, so trailing text such as "{} x" fails, and a
    // top-level array or scalar is rejected.
    if (!(value instanceof JSONObject) || tokener.nextClean() != '\0') throw new Exception("TRAINING_INVALID_RECORD");
    return (JSONObject) value;
  }

  static void onlyKeys(JSONObject object, String... allowed) throws Exception {
    onlyKeys(object, new HashSet<String>(Arrays.asList(allowed)));
  }

  /**
   * Rejects extra keys only; missing keys are left to the field checks. A null object fails too.
   */
  private static void onlyKeys(JSONObject object, Set<String> allowed) throws Exception {
    if (object == null) throw new Exception("TRAINING_INVALID_RECORD");
    Iterator<String> keys = object.keys();
    while (keys.hasNext()) if (!allowed.contains(keys.next())) throw new Exception("TRAINING_INVALID_RECORD");
  }

  static String text(JSONObject object, String key) throws Exception {
    Object value = object.opt(key);
    // Missing keys, JSON null and numbers all fail; only real strings pass.
    if (!(value instanceof String)) throw new Exception("TRAINING_INVALID_RECORD");
    return (String) value;
  }

  private static String optionalText(JSONObject object, String key) {
    Object value = object.opt(key);
    // Absent or non-string values become "", so the optional checks below see them as empty.
    return value instanceof String ? (String) value : "";
  }

  static int integer(JSONObject object, String key, int minimum, int maximum) throws Exception {
    Object value = object.opt(key);
    // Only Integer or Long pass, so 1.0 or "1" fail.
    if (!(value instanceof Integer) && !(value instanceof Long)) throw new Exception("TRAINING_INVALID_RECORD");
    long parsed = ((Number) value).longValue();
    // The range is compared as a long before the cast, so 3000000000 is rejected rather than
    // wrapped into a negative int.
    if (parsed < minimum || parsed > maximum) throw new Exception("TRAINING_INVALID_RECORD");
    return (int) parsed;
  }

  static String clean(String value, int maximum, boolean required) throws Exception {
    String text = value == null ? "" : value;
    // Length is counted in UTF-16 chars; required means not blank after trim; null is treated as
    // "".
    if (text.length() > maximum || required && text.trim().isEmpty()) throw new Exception("TRAINING_METADATA_REQUIRED");
    for (int index = 0; index < text.length(); index += 1)
      if (Character.isISOControl(text.charAt(index))) throw new Exception("TRAINING_METADATA_REQUIRED");
    return text;
  }

  private static void note(String value) throws Exception {
    // Notes may hold up to 16000 chars and, unlike clean, allow newline and tab; a carriage return
    // is still rejected.
    if (value.length() > 16000) throw new Exception("TRAINING_INVALID_RECORD");
    for (int index = 0; index < value.length(); index += 1) {
      char character = value.charAt(index);
      if (Character.isISOControl(character) && character != '\n' && character != '\t')
        throw new Exception("TRAINING_INVALID_RECORD");
    }
  }

  private static void date(String value) throws Exception {
    // The regex fixes the shape and year 0000 is refused.
    if (!value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}") || value.startsWith("0000")) throw new Exception("TRAINING_DATE");
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
    // Non-lenient parsing rejects month 13 or day 30 in February instead of rolling them over.
    formatter.setLenient(false);
    ParsePosition position = new ParsePosition(0);
    // The index check makes the parse consume the whole string.
    if (formatter.parse(value, position) == null || position.getIndex() != value.length())
      throw new Exception("TRAINING_DATE");
  }

  private static BigDecimal numeric(Object value) throws Exception {
    if (!(value instanceof Number)) throw new Exception("TRAINING_INVALID_RECORD");
    try {
      // Going through toString keeps the number's decimal form exactly; a Double NaN or Infinity
      // gives text BigDecimal cannot parse, which is mapped to TRAINING_INVALID_RECORD.
      BigDecimal number = new BigDecimal(value.toString());
      if (number.abs().compareTo(MAX_NUMBER) > 0) throw new Exception("TRAINING_INVALID_RECORD");
      return number;
    } catch (NumberFormatException error) {
      throw new Exception("TRAINING_INVALID_RECORD", error);
    }
  }

  private static boolean present(JSONObject object, String key) {
    // Absent and JSON null both count as not present.
    return object.has(key) && !object.isNull(key);
  }

  private static void optionalBoolean(JSONObject object, String key) throws Exception {
    // The type is checked only when the key exists; JSON null is not a Boolean, so it fails.
    if (object.has(key) && !(object.opt(key) instanceof Boolean)) throw new Exception("TRAINING_INVALID_RECORD");
  }

  private static boolean signedScoring(JSONObject snapshot) {
    // True if any stage under ruleSnapshot.stageDefinitions has scoringMode "points-minus-time"; a
    // missing snapshot, array or stage gives false.
    JSONObject rules = snapshot.optJSONObject("ruleSnapshot");
    JSONArray stages = rules == null ? null : rules.optJSONArray("stageDefinitions");
    if (stages == null) return false;
    for (int index = 0; index < stages.length(); index += 1) {
      JSONObject stage = stages.optJSONObject(index);
      if (stage != null && "points-minus-time".equals(stage.optString("scoringMode"))) return true;
    }
    return false;
  }

  /**
   * Returns the payload's UTF-8 byte count so that queue and batch can enforce their total-size
   * budgets.
   */
  static int validateEntry(JSONObject entry, String expectedShooter) throws Exception {
    onlyKeys(entry, "trainingId", "revision", "sha256", "payload");
    String trainingId = text(entry, "trainingId");
    String payload = text(entry, "payload");
    String hash = text(entry, "sha256");
    int revision = integer(entry, "revision", 1, Integer.MAX_VALUE);
    int bytes = payload.getBytes(StandardCharsets.UTF_8).length;
    // The hash is checked against the raw payload text before any parsing; the 131072 limit is 128
    // KiB.
    if (!TrainingSyncProtocol.id(trainingId) || bytes > 131072 || !TrainingSyncProtocol.hashText(hash)
        || !TrainingSyncProtocol.sha256(payload).equals(hash)) throw new Exception("TRAINING_INVALID_RECORD");
    JSONObject record = parse(payload, 131072);
    onlyKeys(record, PAYLOAD_KEYS);
    JSONObject snapshot = record.optJSONObject("SessionSnapshot");
    // Both the record's Type and the snapshot's type must be "training", otherwise TRAINING_ONLY.
    if (!"training".equals(record.optString("Type")) || snapshot == null || !"training".equals(snapshot.optString("type")))
      throw new Exception("TRAINING_ONLY");
    // Id and Revision, the snapshot's uuid (or id when uuid is absent) and the snapshot revision
    // must all match the entry. shooterId is compared only when the snapshot has one and
    // expectedShooter is non-empty, and it must equal as a String.
    if (!trainingId.equals(text(record, "Id")) || integer(record, "Revision", 1, Integer.MAX_VALUE) != revision
        || !trainingId.equals(snapshot.optString("uuid", snapshot.optString("id")))
        || integer(snapshot, "revision", 1, Integer.MAX_VALUE) != revision
        || snapshot.has("shooterId") && expectedShooter != null && !expectedShooter.isEmpty() && !expectedShooter.equals(snapshot.opt("shooterId")))
      throw new Exception("TRAINING_IDENTITY");
    // Any demo marker excludes the record: isDemo other than false, a demoBatchId, the M-DEMO
    // source or the local-demo-only scope.
    if (snapshot.has("isDemo") && !Boolean.FALSE.equals(snapshot.opt("isDemo"))
        || !optionalText(snapshot, "demoBatchId").isEmpty()
        || "M-DEMO".equals(snapshot.optString("sourceSystem"))
        || "local-demo-only".equals(snapshot.optString("exportScope")))
      throw new Exception("TRAINING_DEMO_EXCLUDED");
    date(text(record, "Date"));
    // Location and club are required and may not be blank; the other text fields may be empty.
    clean(optionalText(record, "TrainingLocation"), 240, true);
    clean(optionalText(record, "TrainingClub"), 240, true);
    clean(optionalText(record, "DisciplineName"), 240, false);
    clean(optionalText(record, "ScoreUnit"), 240, false);
    String[] optionalMetadata = {
      "DisciplineId", "DisciplineCode", "Federation", "WeaponType", "Distance", "Position",
      "Caliber", "TimeRule", "RuleVersion", "InputMode", "RecordStatus", "WithdrawnAt",
      "CreatedAt", "ModifiedAt"
    };
    // All of these are optional strings of up to 256 chars without control characters.
    for (String key : optionalMetadata) clean(optionalText(record, key), 256, false);
    note(optionalText(record, "Note"));
    // ShotCount must be present as an integer from 0 to 100000.
    integer(record, "ShotCount", 0, 100000);
    if (record.has("DisciplineRevision")) integer(record, "DisciplineRevision", 1, Integer.MAX_VALUE);
    String direction = optionalText(record, "ScoreDirection");
    // An absent ScoreDirection reads as "", which is allowed.
    if (!Arrays.asList("", "unknown", "higher", "lower", "higher-is-better", "lower-is-better").contains(direction))
      throw new Exception("TRAINING_INVALID_RECORD");
    String[] available = {
      "DerivedMetricsAvailable", "Disqualified", "TotalAvailable", "ResultComparable", "PercentAvailable", "AverageAvailable"
    };
    for (String key : available) optionalBoolean(record, key);
    // When TotalAvailable is given, it must agree with whether Total is non-null; for example,
    // false with Total 512 fails. Without the flag, only the Total key itself is required, even as
    // null.
    boolean expectTotal = record.has("TotalAvailable") ? record.optBoolean("TotalAvailable") : present(record, "Total");
    if (!record.has("Total") || present(record, "Total") != expectTotal)
      throw new Exception("TRAINING_INVALID_RECORD");
    // optBoolean reads absent flags as false, so the Percent and average values are needed only
    // when their flags are true.
    if (record.optBoolean("PercentAvailable") && !present(record, "Percent")
        || record.optBoolean("AverageAvailable") && !present(record, "AveragePerShot"))
      throw new Exception("TRAINING_INVALID_RECORD");
    // The snapshot's disqualified, if present, must be a Boolean equal to the record's
    // Disqualified, where an absent Disqualified counts as false.
    if (snapshot.has("disqualified") && (!(snapshot.opt("disqualified") instanceof Boolean)
        || snapshot.optBoolean("disqualified") != record.optBoolean("Disqualified")))
      throw new Exception("TRAINING_INVALID_RECORD");
    boolean signedScore = signedScoring(snapshot);
    String[] scoreNumbers = {"Total", "MaxScore", "Percent", "AveragePerShot", "BestSeries", "WorstSeries"};
    // Negative scores are only allowed for "points-minus-time" stages, and never for MaxScore.
    for (String key : scoreNumbers) {
      // Every present value passes the numeric bound. A Total of -3 passes only with a
      // points-minus-time stage, while a MaxScore of -3 always fails.
      if (present(record, key) && numeric(record.opt(key)).signum() < 0 && ("MaxScore".equals(key) || !signedScore))
        throw new Exception("TRAINING_INVALID_RECORD");
    }
    if (record.has("ShotValues")) {
      JSONArray series = record.optJSONArray("ShotValues");
      // ShotValues must be an array of arrays: at most 1000 series, 10000 shots in each series and
      // 100000 in all.
      if (series == null || series.length() > 1000) throw new Exception("TRAINING_INVALID_RECORD");
      int shotCount = 0;
      for (int index = 0; index < series.length(); index += 1) {
        JSONArray values = series.optJSONArray(index);
        if (values == null || values.length() > 10000) throw new Exception("TRAINING_INVALID_RECORD");
        shotCount += values.length();
        // The running total is checked after each series, so the loop stops as soon as 100000 is
        // passed.
        if (shotCount > 100000) throw new Exception("TRAINING_INVALID_RECORD");
        for (int shot = 0; shot < values.length(); shot += 1) {
          // Null shots are skipped; any other shot must be a non-negative number within the bound,
          // whatever the scoring mode.
          if (values.isNull(shot)) continue;
          if (numeric(values.opt(shot)).signum() < 0) throw new Exception("TRAINING_INVALID_RECORD");
        }
      }
    }
    return bytes;
  }

  static void validateStore(JSONObject store) throws Exception {
    // The store needs a deviceId, a pairs object of up to 1000 entries keyed by clubId, and in
    // each pair a matching clubId, ids, a deviceKey hash, and the outbox and acknowledged objects.
    if (!TrainingSyncProtocol.id(store.optString("deviceId"))) throw new Exception("TRAINING_STORE_INVALID");
    JSONObject pairs = store.optJSONObject("pairs");
    if (pairs == null || pairs.length() > 1000) throw new Exception("TRAINING_STORE_INVALID");
    for (String clubId : keys(pairs)) {
      JSONObject pair = pairs.optJSONObject(clubId);
      if (pair == null || !TrainingSyncProtocol.id(clubId) || !clubId.equals(pair.optString("clubId"))
          || !TrainingSyncProtocol.id(pair.optString("serverId"))
          || !TrainingSyncProtocol.id(pair.optString("memberId"))
          || !TrainingSyncProtocol.hashText(pair.optString("deviceKey"))
          || pair.optJSONObject("outbox") == null || pair.optJSONObject("acknowledged") == null
          || pair.getJSONObject("outbox").length() > 10000) throw new Exception("TRAINING_STORE_INVALID");
      if (pair.has("shooterId") && !TrainingSyncProtocol.id(pair.optString("shooterId")))
        throw new Exception("TRAINING_STORE_INVALID");
      for (String id : keys(pair.getJSONObject("outbox"))) {
        JSONObject entry = pair.getJSONObject("outbox").optJSONObject(id);
        if (entry == null || !id.equals(entry.optString("trainingId"))) throw new Exception("TRAINING_STORE_INVALID");
        // Each outbox entry must sit under its own trainingId and is fully revalidated against the
        // pair's shooterId.
        validateEntry(entry, pair.optString("shooterId"));
      }
      for (String id : keys(pair.getJSONObject("acknowledged"))) {
        JSONObject entry = pair.getJSONObject("acknowledged").optJSONObject(id);
        // Acknowledged entries need only an id key, a hash string and a revision of 1 or more.
        if (!TrainingSyncProtocol.id(id) || entry == null || !TrainingSyncProtocol.hashText(entry.optString("sha256")))
          throw new Exception("TRAINING_STORE_INVALID");
        integer(entry, "revision", 1, Integer.MAX_VALUE);
      }
    }
  }

  static List<String> keys(JSONObject object) {
    // Copies the keys into a list in the object's iteration order.
    ArrayList<String> result = new ArrayList<String>();
    Iterator<String> iterator = object.keys();
    while (iterator.hasNext()) result.add(iterator.next());
    return result;
  }

  static JSONObject pair(JSONObject store, String clubId) throws Exception {
    // getJSONObject throws if the store has no pairs object; a missing club pair gives
    // TRAINING_NOT_PAIRED.
    JSONObject pair = store.getJSONObject("pairs").optJSONObject(clubId);
    if (pair == null) throw new Exception("TRAINING_NOT_PAIRED");
    return pair;
  }

  /**
   * Works in three passes over the batch: validate all entries and sum their bytes, check every
   * entry for revision conflicts, and only then write. A rejected entry found in the first two
   * passes leaves the outbox untouched.
   */
  static void queue(JSONObject store, String clubId, JSONArray entries) throws Exception {
    JSONObject pair = pair(store, clubId);
    JSONObject outbox = pair.getJSONObject("outbox");
    JSONObject acknowledged = pair.getJSONObject("acknowledged");
    // At most 32 entries per call.
    if (entries == null || entries.length() > 32) throw new Exception("TRAINING_LIMIT");
    Set<String> batchIds = new HashSet<String>();
    int bytes = 0;
    for (int index = 0; index < entries.length(); index += 1) {
      JSONObject entry = entries.getJSONObject(index);
      bytes += validateEntry(entry, pair.optString("shooterId"));
      // The same trainingId twice in one batch is rejected even if both copies are identical.
      if (!batchIds.add(entry.getString("trainingId"))) throw new Exception("TRAINING_DUPLICATE_ID");
    }
    // The whole batch may hold at most 2 MiB of payload.
    if (bytes > 2097152) throw new Exception("TRAINING_LIMIT");
    for (int index = 0; index < entries.length(); index += 1) {
      JSONObject entry = entries.getJSONObject(index);
      String id = entry.getString("trainingId");
      int revision = entry.getInt("revision");
      JSONObject known = acknowledged.optJSONObject(id);
      // The same revision with a different hash, whether already acknowledged or still pending, is
      // a conflict.
      if (known != null && known.getInt("revision") == revision
          && !known.getString("sha256").equals(entry.getString("sha256")))
        throw new Exception("TRAINING_REVISION_CONFLICT");
      JSONObject pending = outbox.optJSONObject(id);
      if (pending != null && pending.getInt("revision") == revision
          && !pending.getString("sha256").equals(entry.getString("sha256")))
        throw new Exception("TRAINING_REVISION_CONFLICT");
    }
    // Only queue entries newer than what was acknowledged and not older than what is pending.
    for (int index = 0; index < entries.length(); index += 1) {
      JSONObject entry = entries.getJSONObject(index);
      String id = entry.getString("trainingId");
      int revision = entry.getInt("revision");
      JSONObject known = acknowledged.optJSONObject(id);
      JSONObject pending = outbox.optJSONObject(id);
      // With acknowledged rev 3 and pending rev 4, an entry at rev 3 is skipped silently, while
      // rev 4 (same hash) or rev 5 replaces the pending entry.
      if ((known == null || known.getInt("revision") < revision) && (pending == null || pending.getInt("revision") <= revision))
        outbox.put(id, entry);
    }
    // The 10000 limit is checked on the outbox after the new entries are added.
    if (outbox.length() > 10000) throw new Exception("TRAINING_LIMIT");
  }

  /**
   * Takes entries in outbox key order and stops at the first one that would pass 32 entries or 1
   * MiB, so later entries wait. For example, nine entries of 120000 bytes give eight, since 960000
   * + 120000 > 1048576.
   */
  static JSONArray batch(JSONObject pair) throws Exception {
    JSONArray batch = new JSONArray();
    JSONObject outbox = pair.getJSONObject("outbox");
    int bytes = 0;
    for (String id : keys(outbox)) {
      JSONObject entry = outbox.getJSONObject(id);
      // Each queued entry is revalidated before sending, so an outbox entry that no longer passes
      // stops the whole batch with an exception.
      int entryBytes = validateEntry(entry, pair.optString("shooterId"));
      if (batch.length() >= 32 || bytes + entryBytes > 1048576) break;
      bytes += entryBytes;
      batch.put(entry);
    }
    return batch;
  }

  static void acknowledge(JSONObject pair, String clubId, String batchId, JSONArray sent, JSONObject reply) throws Exception {
    try {
      acknowledgeChecked(pair, clubId, batchId, sent, reply);
    } catch (Exception error) {
      // Every failure reaches the caller as TRAINING_INVALID_ACK, with the underlying error kept
      // as the cause.
      if ("TRAINING_INVALID_ACK".equals(error.getMessage())) throw error;
      throw new Exception("TRAINING_INVALID_ACK", error);
    }
  }

  private static void acknowledgeChecked(JSONObject pair, String clubId, String batchId, JSONArray sent, JSONObject reply) throws Exception {
    onlyKeys(reply, "status", "clubId", "batchId", "receipts");
    // The reply must be "committed" and echo the same clubId and batchId.
    if (!"committed".equals(reply.optString("status")) || !clubId.equals(reply.optString("clubId"))
        || !batchId.equals(reply.optString("batchId"))) throw new Exception("TRAINING_INVALID_ACK");
    JSONArray receipts = reply.optJSONArray("receipts");
    if (receipts == null || receipts.length() != sent.length()) throw new Exception("TRAINING_INVALID_ACK");
    Map<String, JSONObject> expected = new HashMap<String, JSONObject>();
    for (int index = 0; index < sent.length(); index += 1) expected.put(sent.getJSONObject(index).getString("trainingId"), sent.getJSONObject(index));
    for (int index = 0; index < receipts.length(); index += 1) {
      JSONObject receipt = receipts.getJSONObject(index);
      // Removing the entry from the map pairs each sent entry with exactly one receipt; a repeated
      // or unknown trainingId finds null.
      JSONObject original = expected.remove(receipt.optString("trainingId"));
      onlyKeys(receipt, "trainingId", "revision", "sha256", "status", "storedRevision", "storedSha256");
      if (original == null || integer(receipt, "revision", 1, Integer.MAX_VALUE) != original.getInt("revision")
          || !original.getString("sha256").equals(receipt.optString("sha256")))
        throw new Exception("TRAINING_INVALID_ACK");
      String status = receipt.optString("status");
      int storedRevision = integer(receipt, "storedRevision", 1, Integer.MAX_VALUE);
      String storedHash = receipt.optString("storedSha256");
      // "stored" and "duplicate" need storedRevision and storedSha256 equal to what was sent,
      // while "superseded" needs a higher storedRevision; sent rev 2 with stored rev 3 passes,
      // stored rev 2 fails.
      if (!TrainingSyncProtocol.hashText(storedHash)
          || !"stored".equals(status) && !"duplicate".equals(status) && !"superseded".equals(status)
          || ("superseded".equals(status) ? storedRevision <= original.getInt("revision")
              : storedRevision != original.getInt("revision") || !storedHash.equals(original.getString("sha256"))))
        throw new Exception("TRAINING_INVALID_ACK");
    }
    if (!expected.isEmpty()) throw new Exception("TRAINING_INVALID_ACK");
    // The pair is changed only after every receipt has passed, so a bad reply leaves outbox and
    // acknowledged as they were.
    JSONObject outbox = pair.getJSONObject("outbox");
    JSONObject acknowledged = pair.getJSONObject("acknowledged");
    for (int index = 0; index < receipts.length(); index += 1) {
      JSONObject receipt = receipts.getJSONObject(index);
      String id = receipt.getString("trainingId");
      JSONObject pending = outbox.optJSONObject(id);
      JSONObject known = acknowledged.optJSONObject(id);
      // acknowledged keeps the highest stored revision seen; an equal revision overwrites the
      // hash.
      if (known == null || known.getInt("revision") <= receipt.getInt("storedRevision"))
        acknowledged.put(id, object("revision", receipt.getInt("storedRevision"), "sha256", receipt.getString("storedSha256")));
      // The pending entry is removed only if it is still the revision and hash that were sent; a
      // newer revision queued meanwhile stays in the outbox.
      if (pending != null && pending.getInt("revision") == receipt.getInt("revision")
          && pending.getString("sha256").equals(receipt.getString("sha256"))) outbox.remove(id);
    }
  }

  /**
   * Copies only the listed display fields plus a pending count, so server ids, the device key and
   * payloads are left out.
   */
  static JSONObject publicPairs(JSONObject store, boolean includeKnownRevisions) throws Exception {
    JSONArray pairs = new JSONArray();
    JSONObject stored = store.getJSONObject("pairs");
    for (String clubId : keys(stored)) {
      JSONObject pair = stored.getJSONObject(clubId);
      JSONObject value = new JSONObject();
      for (String key : new String[] {"clubId", "clubName", "address", "memberId", "lastSync", "lastError"})
        if (pair.has(key)) value.put(key, pair.opt(key));
      value.put("pending", pair.getJSONObject("outbox").length());
      if (includeKnownRevisions) {
        JSONObject known = new JSONObject();
        for (String source : new String[] {"acknowledged", "outbox"}) {
          JSONObject entries = pair.getJSONObject(source);
          for (String id : keys(entries))
            known.put(id, Math.max(known.optLong(id), entries.getJSONObject(id).getLong("revision")));
        }
        value.put("knownRevisions", known);
      }
      pairs.put(value);
    }
    return object("pairs", pairs);
  }

}
