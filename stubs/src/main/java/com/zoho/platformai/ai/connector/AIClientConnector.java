// Stand-in for the maker's AI platform client: sends a chat request to an AI vendor's
// OpenAI-compatible chat-completions endpoint with the caller's own access token. The endpoint of a
// vendor is the system property "ai.vendor.<name>.url" ("openai" defaults to its public API). Unless
// masking is off, e-mail addresses in the messages are replaced by placeholders before sending and
// put back in the answers. Answers: {"data": {created_time, ai_vendor, model, usage, results[]}} or
// {"error": {"code": <HTTP status>, "api_error": <vendor's error code>}}.
package com.zoho.platformai.ai.connector;

import com.zoho.platformai.ai.exception.AIException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AIClientConnector {

    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    private static volatile HttpClient client;
    private static volatile boolean masking = true;

    private final String vendor;
    private final URI endpoint;

    public AIClientConnector(String vendor) throws AIException {
        if (client == null) {
            throw new AIException("AIClientConnector.initialize must be called first");
        }
        this.vendor = vendor;
        String key = vendor.toLowerCase(Locale.ROOT);
        String url = System.getProperty("ai.vendor." + key + ".url",
                "openai".equals(key) ? "https://api.openai.com/v1/chat/completions" : null);
        if (url == null) {
            throw new AIException("No endpoint configured for AI vendor " + vendor + " (ai.vendor." + key + ".url)");
        }
        this.endpoint = URI.create(url);
    }

    /** Sets up the HTTP client: proxy (http.proxy.domain/port/username/password) and masking. */
    public static synchronized void initialize(String serverHome, Map<String, String> proxyConfig, boolean ignoreMasking) throws AIException {
        HttpClient.Builder builder = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30));
        if (proxyConfig != null && proxyConfig.get("http.proxy.domain") != null) {
            try {
                int port = Integer.parseInt(proxyConfig.get("http.proxy.port"));
                builder.proxy(ProxySelector.of(new InetSocketAddress(proxyConfig.get("http.proxy.domain"), port)));
            } catch (NumberFormatException e) {
                throw new AIException("Bad proxy port " + proxyConfig.get("http.proxy.port"), e);
            }
            String user = proxyConfig.get("http.proxy.username");
            String pass = proxyConfig.get("http.proxy.password");
            if (user != null && pass != null) {
                builder.authenticator(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(user, pass.toCharArray());
                    }
                });
            }
        }
        client = builder.build();
        masking = !ignoreMasking;
    }

    public JSONObject generate(JSONObject token, JSONObject chat) throws AIException {
        Map<String, String> masks = new LinkedHashMap<>();
        JSONArray messages = new JSONArray();
        JSONArray chatMessages = chat.optJSONArray("chat");
        for (int i = 0; chatMessages != null && i < chatMessages.length(); i++) {
            JSONObject m = chatMessages.getJSONObject(i);
            String content = m.optString("content", "");
            messages.put(new JSONObject().put("role", m.optString("role", "user")).put("content", masking ? mask(content, masks) : content));
        }
        JSONObject body = new JSONObject().put("model", chat.optString("model")).put("messages", messages);
        for (String k : new String[] {"temperature", "max_tokens", "top_p"}) {
            if (chat.has(k)) {
                body.put(k, chat.get(k));
            }
        }
        HttpRequest request = HttpRequest.newBuilder(endpoint).timeout(Duration.ofMinutes(2))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + token.optString("access_token"))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new AIException("Cannot reach " + endpoint.getHost(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AIException("Interrupted", e);
        }
        JSONObject answer = response.body() == null || response.body().isEmpty() ? new JSONObject() : new JSONObject(response.body());
        if (response.statusCode() / 100 != 2) {
            JSONObject err = answer.optJSONObject("error");
            String code = err == null ? String.valueOf(response.statusCode())
                    : err.optString("code", err.optString("type", String.valueOf(response.statusCode())));
            return new JSONObject().put("error", new JSONObject().put("code", response.statusCode()).put("api_error", code));
        }
        JSONArray results = new JSONArray();
        JSONArray choices = answer.optJSONArray("choices");
        for (int i = 0; choices != null && i < choices.length(); i++) {
            JSONObject message = choices.getJSONObject(i).optJSONObject("message");
            String content = message == null ? "" : message.optString("content", "");
            results.put(unmask(content, masks));
        }
        JSONObject data = new JSONObject()
                .put("created_time", answer.optLong("created", System.currentTimeMillis() / 1000) * 1000)
                .put("ai_vendor", vendor)
                .put("model", answer.optString("model", chat.optString("model")))
                .put("usage", answer.optJSONObject("usage", new JSONObject()))
                .put("results", results);
        return new JSONObject().put("data", data);
    }

    private static String mask(String text, Map<String, String> masks) {
        Matcher m = EMAIL.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String placeholder = masks.entrySet().stream().filter(e -> e.getValue().equals(m.group()))
                    .map(Map.Entry::getKey).findFirst().orElse(null);
            if (placeholder == null) {
                placeholder = "<email_" + (masks.size() + 1) + ">";
                masks.put(placeholder, m.group());
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(placeholder));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String unmask(String text, Map<String, String> masks) {
        String out = text;
        for (Map.Entry<String, String> e : masks.entrySet()) {
            out = out.replace(e.getKey(), e.getValue());
        }
        return out;
    }
}
