/*
 * Turns the fetched JSON text into an immutable update record, and can write that record back in a
 * normalized form. parse checks the size, requires a single top-level object with nothing after
 * it, requires a fixed package name, and checks each field's type and range. Every failure, JSON
 * errors included, becomes the same IllegalArgumentException from invalid. toJson writes schema 1,
 * the lowercased hash and the merged notes, plus sizeBytes only when it is known.
 */
package cn.talleren.app;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Immutable, strictly validated update metadata. */
public final class UpdateInfo {
    /**
     * parse checks both the character count and the UTF-8 byte count against this.
     */
    static final int MAX_JSON_BYTES = UpdateHttpClient.MAX_BODY_BYTES;
    /**
     * Character limit for notes and for the joined changelog.
     */
    private static final int MAX_NOTES = 8192;

    public final long versionCode;
    public final String versionName;
    /** Browser-openable HTTPS download URL. */
    public final String apkUrl;
    public final int minSdk;
    /** Exact APK byte length, or -1 when the metadata omits it. */
    public final long sizeBytes;
    public final String sha256;
    public final String notes;

    private UpdateInfo(long code, String name, String url, String hash, String changelog,
                       int sdk, long size) {
        versionCode = code;
        versionName = name;
        apkUrl = url;
        sha256 = hash;
        notes = changelog;
        minSdk = sdk;
        sizeBytes = size;
    }

    public static UpdateInfo parse(String text) {
        if (text == null || text.isEmpty() || text.length() > MAX_JSON_BYTES
                || text.getBytes(StandardCharsets.UTF_8).length > MAX_JSON_BYTES) {
            throw invalid();
        }
        try {
            JSONTokener tokener = new JSONTokener(text);
            Object value = tokener.nextValue();
            // nextClean returns 0 only at end of input, so any trailing non-whitespace, such as a
            // second object, is rejected.
            if (!(value instanceof JSONObject) || tokener.nextClean() != 0) throw invalid();
            JSONObject j = (JSONObject) value;
            // schema is optional, but when present it must be the integer 1.
            if (j.has("schema") && number(j, "schema") != 1) throw invalid();
            if (!"cn.talleren.app".equals(string(j, "packageName"))) throw invalid();
            long code = number(j, "versionCode");
            if (code <= 0) throw invalid();
            String name = string(j, "versionName");
            if (name.isEmpty() || name.length() > 128 || !name.equals(name.trim())) throw invalid();
            for (int i = 0; i < name.length(); i++) {
                if (Character.isISOControl(name.charAt(i))) throw invalid();
            }
            String url = string(j, "apkUrl");
            if (!UpdateHttpClient.isHttpsUrl(url)) throw invalid();
            String hash = string(j, "sha256");
            if (!hash.matches("(?i)[0-9a-f]{64}")) throw invalid();
            // minSdk defaults to 24 and must fit a positive int before the cast.
            long sdk = j.has("minSdk") ? number(j, "minSdk") : 24;
            if (sdk <= 0 || sdk > Integer.MAX_VALUE) throw invalid();
            long size = -1;
            if (j.has("sizeBytes")) {
                size = number(j, "sizeBytes");
                if (size <= 0) throw invalid();
            }
            // fileSize is an alias; when both keys are given they must match, so 1000 and 1000
            // pass but 1000 and 999 fail.
            if (j.has("fileSize")) {
                long alias = number(j, "fileSize");
                if (alias <= 0 || (size != -1 && size != alias)) throw invalid();
                size = alias;
            }
            String notes;
            if (j.has("notes")) {
                notes = string(j, "notes");
            } else {
                notes = "";
            }
            if (notes.length() > MAX_NOTES) throw invalid();
            // changelog must be an array of at most 64 strings, newline-joined within MAX_NOTES.
            // It is validated even when notes exists, but used only when notes is absent.
            if (j.has("changelog")) {
                Object rawChangelog = j.get("changelog");
                if (!(rawChangelog instanceof JSONArray)) throw invalid();
                JSONArray lines = (JSONArray) rawChangelog;
                if (lines.length() > 64) throw invalid();
                StringBuilder changelog = new StringBuilder();
                for (int i = 0; i < lines.length(); i++) {
                    Object raw = lines.get(i);
                    if (!(raw instanceof String) || ((String) raw).length() > MAX_NOTES) throw invalid();
                    if (i > 0) changelog.append('\n');
                    changelog.append((String) raw);
                    if (changelog.length() > MAX_NOTES) throw invalid();
                }
                if (!j.has("notes")) notes = changelog.toString();
            }
            // Lowercasing makes upper-case and lower-case hashes store the same value.
            return new UpdateInfo(code, name, url, hash.toLowerCase(Locale.US),
                    notes, (int) sdk, size);
        } catch (JSONException | NumberFormatException e) {
            throw invalid();
        }
    }

    /**
     * sizeBytes is omitted when unknown, so parsing the output restores -1, and a
     * changelog-derived value is written under notes.
     */
    String toJson() {
        try {
            JSONObject out = new JSONObject()
                    .put("schema", 1)
                    .put("packageName", "cn.talleren.app")
                    .put("versionCode", versionCode)
                    .put("versionName", versionName)
                    .put("apkUrl", apkUrl)
                    .put("sha256", sha256)
                    .put("notes", notes)
                    .put("minSdk", minSdk);
            if (sizeBytes > 0) out.put("sizeBytes", sizeBytes);
            return out.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A missing key makes get throw JSONException, which parse catches; non-string values are
     * rejected rather than converted.
     */
    private static String string(JSONObject j, String key) throws JSONException {
        Object value = j.get(key);
        if (!(value instanceof String)) throw invalid();
        return (String) value;
    }

    /**
     * Only values the parser produced as Integer or Long are accepted; decimals and numeric
     * strings fail.
     */
    private static long number(JSONObject j, String key) throws JSONException {
        Object value = j.get(key);
        if (!(value instanceof Integer) && !(value instanceof Long)) throw invalid();
        return ((Number) value).longValue();
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("更新信息格式不正确或超出允许范围");
    }
}
