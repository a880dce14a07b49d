package com.adventnet.sym.adsm.common.webclient.integration;

import com.adventnet.sym.adsm.common.server.automation.orchestration.ADMPMacroParser;
import com.adventnet.sym.adsm.common.server.automation.orchestration.WebhookHandler;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.jose4j.jws.JsonWebSignature;
import org.jose4j.keys.HmacKey;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the authentication values an external app (HR system, webhook target) expects on each
 * request: the stored Authorization header or API key of the app instance, an AWS Signature
 * Version 4 signature computed per request, or a signed JWT.
 */
public class ADMPExternalHCMAuthorization {

    private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");

    private static final String AWS_ALGORITHM = "AWS4-HMAC-SHA256";
    private static final DateTimeFormatter AMZ_DATE = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'", Locale.ROOT);
    private static final DateTimeFormatter AMZ_DAY = DateTimeFormatter.ofPattern("yyyyMMdd", Locale.ROOT);

    /**
     * The name and value to add to the request (as header or parameter, per the app's addTo):
     * for AWS a fresh signature with its X-Amz-Date, for every other type the app instance's stored
     * header with its macros replaced. Empty for apps without authentication.
     */
    public static JSONObject getParsedAuthObject(Long appInstanceId, JSONObject authDetails, ADMPMacroParser macroParser, JSONObject authJSON) {
        // On any failure the caller gets the same empty object as for noAuth; the cause is only
        // logged.
        JSONObject parsed = new JSONObject();
        try {
            // A missing authType counts as noAuth; type names are compared ignoring case.
            String authType = authDetails.optString("authType", "noAuth");
            JSONObject authFields = authDetails.optJSONObject("authFields");
            if (authType.equalsIgnoreCase("noAuth")) {
                return parsed;
            }
            if (authType.equalsIgnoreCase("awsAuth")) {
                // An AWS signature covers the method, URL, parameters, body and time, so it is
                // computed per request rather than stored; a signing failure ends in the catch
                // below.
                JSONObject awsKey = constructSignedAwsKey(authJSON, authFields);
                parsed.put("Authorization", awsKey.getString("key"));
                parsed.put("X-Amz-Date", awsKey.getString("amzDate"));
                return parsed;
            }
            JSONObject header = ADMPExternalHCMUtil.getHeaderData(appInstanceId, false);
            String key = header.optString("key", "");
            if (key.isEmpty()) {
                return parsed;
            }
            String value = header.optString("value", "");
            // Macros are replaced in both the header name and its value; without a parser the
            // stored text is used as is.
            if (macroParser != null) {
                key = macroParser.parseMacro(key, false);
                value = macroParser.parseMacro(value, false);
            }
            parsed.put(key, value);
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while building the auth values for the app instance id: " + appInstanceId + ". Error message: " + e.getMessage());
        }
        return parsed;
    }

    /**
     * Signs the request described by authJSON (method, endpointUrl, parameter, messageBody,
     * messageType) with AWS Signature Version 4, using accessKey, secretKey, region and
     * serviceName from authFields. The signed headers are host and x-amz-date, so the request
     * must carry the returned amzDate as X-Amz-Date. Returns key (the Authorization value) and
     * amzDate.
     */
    public static JSONObject constructSignedAwsKey(JSONObject authJSON, JSONObject authFields) {
        // UTC, because x-amz-date and the scope date are both read as UTC.
        return constructSignedAwsKey(authJSON, authFields, ZonedDateTime.now(ZoneOffset.UTC));
    }

    /**
     * The explicit time lets a signature be computed for a fixed instant.
     */
    static JSONObject constructSignedAwsKey(JSONObject authJSON, JSONObject authFields, ZonedDateTime time) {
        JSONObject result = new JSONObject();
        try {
            String accessKey = authFields.getString("accessKey");
            String secretKey = authFields.getString("secretKey");
            String region = authFields.getString("region");
            String service = authFields.getString("serviceName");
            // Both strings come from one instant, so the scope day always matches the x-amz-date
            // day, even at midnight.
            String amzDate = time.format(AMZ_DATE);
            String dateStamp = time.format(AMZ_DAY);

            URI uri = new URI(authJSON.getString("endpointUrl").trim());
            String host = uri.getHost();
            int port = uri.getPort();
            // The signed host must equal the Host header sent, which carries the port only when it
            // is not the scheme's default: https with port 8443 signs "host:8443", with port 443
            // just "host".
            boolean defaultPort = port == -1 || (port == 443 && "https".equalsIgnoreCase(uri.getScheme())) || (port == 80 && "http".equalsIgnoreCase(uri.getScheme()));
            if (!defaultPort) {
                host = host + ":" + port;
            }

            // Every line, including the last header line, ends in a newline, and the extra newline
            // ends the header block. Any change in order or whitespace changes the signature.
            String canonicalRequest = authJSON.optString("method", "GET").toUpperCase(Locale.ROOT) + "\n"
                    + canonicalUri(uri.getRawPath(), service) + "\n"
                    + canonicalQuery(uri.getRawQuery(), authJSON.opt("parameter")) + "\n"
                    + "host:" + host + "\n"
                    + "x-amz-date:" + amzDate + "\n"
                    + "\n"
                    + "host;x-amz-date" + "\n"
                    + hex(sha256(payload(authJSON)));

            String scope = dateStamp + "/" + region + "/" + service + "/aws4_request";
            String stringToSign = AWS_ALGORITHM + "\n" + amzDate + "\n" + scope + "\n" + hex(sha256(canonicalRequest.getBytes(StandardCharsets.UTF_8)));

            // The key is derived in a fixed chain of date, region, service and "aws4_request",
            // each result keying the next step.
            byte[] signingKey = hmac(("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8), dateStamp);
            signingKey = hmac(signingKey, region);
            signingKey = hmac(signingKey, service);
            signingKey = hmac(signingKey, "aws4_request");
            String signature = hex(hmac(signingKey, stringToSign));

            result.put("key", AWS_ALGORITHM + " Credential=" + accessKey + "/" + scope + ", SignedHeaders=host;x-amz-date, Signature=" + signature);
            result.put("amzDate", amzDate);
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while signing the AWS request. Error message: " + e.getMessage());
            // Failures are logged and rethrown; getParsedAuthObject turns them into an empty
            // result.
            throw new IllegalArgumentException("The AWS request cannot be signed: " + e.getMessage(), e);
        }
        return result;
    }

    /**
     * The path as sent, each segment URI-encoded again, except for S3, which signs the path as
     * sent.
     */
    private static String canonicalUri(String rawPath, String service) {
        // An empty path is signed as "/".
        if (rawPath == null || rawPath.isEmpty()) {
            return "/";
        }
        if ("s3".equalsIgnoreCase(service)) {
            // Other services sign each segment encoded again, so "a%20b" becomes "a%2520b"; S3
            // signs "a%20b".
            return rawPath;
        }
        StringBuilder path = new StringBuilder();
        // A limit of -1 keeps the trailing empty segment, so "/a/" is signed as "/a/" and not as
        // "/a".
        String[] segments = rawPath.split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            if (i > 0) {
                path.append('/');
            }
            path.append(uriEncode(segments[i]));
        }
        return path.toString();
    }

    /**
     * Query parameters of the URL and of the request's parameter list, encoded, sorted by name
     * and then value. Parameters named MBP__... are dropped before sending, so they are not
     * signed.
     */
    private static String canonicalQuery(String rawQuery, Object parameters) throws Exception {
        List<String[]> pairs = new ArrayList<>();
        if (rawQuery != null && !rawQuery.isEmpty()) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                // The pair is decoded and then re-encoded, so "a+b" and "a%20b" both sign as
                // "a%20b".
                String name = java.net.URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, "UTF-8");
                // A parameter without '=' is signed with an empty value.
                String value = eq >= 0 ? java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8") : "";
                pairs.add(new String[]{uriEncode(name), uriEncode(value)});
            }
        }
        if (parameters instanceof JSONArray) {
            JSONArray array = (JSONArray) parameters;
            for (int i = 0; i < array.length(); i++) {
                JSONObject param = array.optJSONObject(i);
                if (param == null) {
                    continue;
                }
                // Both NAME/VALUE and key/value entries are accepted.
                String name = param.has("NAME") ? param.optString("NAME") : param.optString("key");
                String value = param.has("VALUE") ? param.optString("VALUE") : param.optString("value");
                addParameter(pairs, name, value);
            }
        } else if (parameters instanceof JSONObject) {
            JSONObject object = (JSONObject) parameters;
            for (String name : object.keySet()) {
                addParameter(pairs, name, object.optString(name));
            }
        }
        // The encoded strings are ASCII, so String order here equals byte order.
        pairs.sort((a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
        StringBuilder query = new StringBuilder();
        for (String[] pair : pairs) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(pair[0]).append('=').append(pair[1]);
        }
        return query.toString();
    }

    private static void addParameter(List<String[]> pairs, String name, String value) {
        // Empty names are skipped as well.
        if (name == null || name.isEmpty() || name.startsWith("MBP__")) {
            return;
        }
        pairs.add(new String[]{uriEncode(name), uriEncode(value == null ? "" : value)});
    }

    /**
     * The body bytes as sent: form-urlencoded bodies are stored as name/value pairs and encoded
     * at send time.
     */
    private static byte[] payload(JSONObject authJSON) {
        String body = authJSON.optString("messageBody", "");
        if ("x-www-form-urlencoded".equalsIgnoreCase(authJSON.optString("messageType")) && !body.isEmpty()) {
            body = WebhookHandler.getMessageBodyForXWWWFormUrlEncodedType(body);
        }
        return body.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * RFC 3986 encoding as AWS signs it: unreserved characters stay, all others become %XX.
     */
    private static String uriEncode(String value) {
        StringBuilder encoded = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            // The mask keeps bytes above 127 from turning into negative chars, so each byte of a
            // multibyte character is encoded: "é" becomes "%C3%A9".
            char c = (char) (b & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '~') {
                encoded.append(c);
            } else {
                // Upper-case hex here; the hex() helper writes lower case for hashes and the
                // signature.
                encoded.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return encoded.toString();
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static byte[] hmac(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * Signs PAYLOAD (JSON claims) with ALGORITHM (HS*, RS*, PS*, ES*) and returns the compact JWT.
     * HMAC algorithms use SECRET_KEY, base64-decoded when IS_ENCODED; with IS_PRIVATE_KEY the
     * PRIVATE_KEY (PKCS#8, PEM or base64 DER; KEY_TYPE names the key algorithm, RSA by default)
     * signs. JOSE_HEADERS (a JSON object) adds header parameters.
     */
    public static String constructJWT(JSONObject authObj) throws Exception {
        String algorithm = authObj.getString("ALGORITHM").trim().toUpperCase(Locale.ROOT);
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(authObj.optString("PAYLOAD", "{}"));
        jws.setAlgorithmHeaderValue(algorithm);
        jws.setHeader("typ", "JWT");
        String joseHeaders = authObj.optString("JOSE_HEADERS", "");
        if (!joseHeaders.trim().isEmpty()) {
            JSONObject headers = new JSONObject(joseHeaders);
            for (String name : headers.keySet()) {
                // An "alg" in JOSE_HEADERS is ignored, so ALGORITHM always decides. Other values
                // are set as strings: 5 becomes "5", and a nested object becomes its JSON text.
                if (!name.equalsIgnoreCase("alg")) {
                    jws.setHeader(name, String.valueOf(headers.get(name)));
                }
            }
        }
        // Algorithms not starting with HS always read PRIVATE_KEY, whatever IS_PRIVATE_KEY says.
        if (authObj.optBoolean("IS_PRIVATE_KEY") || !algorithm.startsWith("HS")) {
            jws.setKey(readPrivateKey(authObj.getString("PRIVATE_KEY"), authObj.optString("KEY_TYPE", ""), algorithm));
        } else {
            String secret = authObj.getString("SECRET_KEY");
            byte[] keyBytes = authObj.optBoolean("IS_ENCODED") ? Base64.getDecoder().decode(secret.trim()) : secret.getBytes(StandardCharsets.UTF_8);
            jws.setKey(new HmacKey(keyBytes));
            // Without this, jose4j rejects HMAC keys shorter than the algorithm's hash.
            jws.setDoKeyValidation(false);
        }
        return jws.getCompactSerialization();
    }

    private static PrivateKey readPrivateKey(String key, String keyType, String algorithm) throws Exception {
        // The PEM armor and all whitespace are stripped, so PEM and single-line base64 both
        // decode. Only a PKCS#8 body passes generatePrivate.
        String base64 = key.replaceAll("-----BEGIN [A-Z ]*-----", "").replaceAll("-----END [A-Z ]*-----", "").replaceAll("\\s", "");
        byte[] der = Base64.getDecoder().decode(base64);
        // ES algorithms, or a KEY_TYPE starting with EC, use EC; all others, PS included, use RSA.
        String keyAlgorithm = algorithm.startsWith("ES") || keyType.toUpperCase(Locale.ROOT).startsWith("EC") ? "EC" : "RSA";
        return KeyFactory.getInstance(keyAlgorithm).generatePrivate(new PKCS8EncodedKeySpec(der));
    }
}
