/*
 * Stand-in for the gift API server, which is the SDK maker's and can't be had here. It serves,
 * on 127.0.0.1 only, what the SDK calls: token grants (app pair and platform pair), the gift list
 * read from a folder of gifts, each gift's archive (zip, encrypted config.txt, rotated 10 KB
 * blocks) and the usage callback. It checks no signature.
 *
 * java stubs/src/main/java/com/raldetix/mojif/stubs/GiftApiStub.java PORT GIFTS APP_ID SECRET PLATFORM_ID N_KEY
 */
package com.raldetix.mojif.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class GiftApiStub {
    private static final int BLOCK = 10 * 1024;
    private static final int HEAD = 1024;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Each API call as "path?query", in the order it arrived. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    /** Each usage object posted to the usage callback. */
    public final List<String> usages = new CopyOnWriteArrayList<String>();

    private final HttpServer server;
    private final File gifts;
    private final String appId, secret, platformId, nKey;
    private final Set<String> tokens = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public GiftApiStub(int port, File gifts, String appId, String secret, String platformId, String nKey) throws IOException {
        this.gifts = gifts;
        this.appId = appId;
        this.secret = secret;
        this.platformId = platformId;
        this.nKey = nKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/gift-api/", this::api);
        server.createContext("/files/", this::file);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        GiftApiStub stub = new GiftApiStub(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3], args[4], args[5]);
        System.out.println("gift API stand-in: " + stub.base());
    }

    /** The value for the SDK's bqlive.api.base setting. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/gift-api/";
    }

    public void stop() {
        server.stop(0);
    }

    private void api(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/gift-api/".length());
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = parseQuery(query);
        requests.add(path + "?" + query);
        System.out.println("stand-in: " + exchange.getRequestMethod() + " " + path);
        if (path.equals("token")) {
            boolean ok = "grant".equals(params.get("op")) && appId.equals(params.get("appid")) && secret.equals(params.get("secret"));
            send(exchange, 200, ok ? grant("") : error(40001, "invalid appid or secret"));
        } else if (path.equals("token/platform")) {
            boolean ok = platformId.equals(params.get("platform_id")) && nKey.equals(params.get("n_key"));
            send(exchange, 200, ok ? grant(",\"app_id\":\"" + appId + "\"") : error(40002, "invalid platform_id or n_key"));
        } else if (!tokens.contains(params.get("access_token"))) {
            send(exchange, 200, error(40100, "invalid access_token"));
        } else if (path.equals("gift")) {
            StringBuilder list = new StringBuilder();
            for (File gift : giftFolders()) {
                String json = new String(Files.readAllBytes(new File(gift, "gift.json").toPath()), "UTF-8").trim();
                list.append(list.length() == 0 ? "" : ",").append(json, 0, json.lastIndexOf('}'))
                        .append(",\"guid\":\"").append(gift.getName()).append("\",\"animated_data\":\"")
                        .append(base().replace("/gift-api/", "/files/")).append(gift.getName()).append("\"}");
            }
            send(exchange, 200, "{\"error_code\":0,\"data_list\":[" + list + "]}");
        } else if (path.equals("callback/live/gift/usage") && exchange.getRequestMethod().equals("POST")) {
            for (String usage : usages(new String(readAll(exchange.getRequestBody()), "UTF-8"))) {
                System.out.println("stand-in: usage " + usage);
                usages.add(usage);
            }
            send(exchange, 200, "{\"error_code\":0}");
        } else {
            send(exchange, 404, error(40400, "no such call"));
        }
    }

    private void file(HttpExchange exchange) throws IOException {
        File gift = new File(gifts, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (!Arrays.asList(giftFolders()).contains(gift)) {
            send(exchange, 404, error(40400, "no such gift"));
            return;
        }
        byte[] body = archive(gift);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private File[] giftFolders() {
        File[] folders = gifts.listFiles(File::isDirectory);
        if (folders == null) {
            return new File[0];
        }
        Arrays.sort(folders);
        return folders;
    }

    private String grant(String extra) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        return "{\"error_code\":0,\"data\":{\"access_token\":\"" + token + "\",\"expires_in\":3600" + extra + "}}";
    }

    private static String error(int code, String message) {
        return "{\"error_code\":" + code + ",\"message\":\"" + message + "\"}";
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Splits a raw query and URL-decodes its keys and values. */
    public static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The top-level objects of the "usages" array of a usage callback body. */
    private static List<String> usages(String body) {
        List<String> objects = new ArrayList<String>();
        int depth = 0, start = -1;
        boolean inString = false;
        for (int i = body.indexOf('[', body.indexOf("\"usages\"")); i >= 0 && i < body.length(); i++) {
            char c = body.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' && depth++ == 0) {
                start = i;
            } else if (c == '}' && --depth == 0) {
                objects.add(body.substring(start, i + 1));
            } else if (c == ']' && depth == 0) {
                break;
            }
        }
        return objects;
    }

    /** A gift's archive: its files but gift.json, config.json going in encrypted as config.txt. */
    public static byte[] archive(File gift) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        File[] files = gift.listFiles(File::isFile);
        Arrays.sort(files);
        for (File file : files) {
            byte[] content = Files.readAllBytes(file.toPath());
            if (file.getName().equals("config.json")) {
                entries.put("config.txt", encrypt(new String(content, "UTF-8")).getBytes("UTF-8"));
            } else if (!file.getName().equals("gift.json")) {
                entries.put(file.getName(), content);
            }
        }
        return archive(entries);
    }

    /** Zips the entries, then moves the first 1 KB of each full 10 KB block to its end. */
    public static byte[] archive(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(zipped);
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            zip.putNextEntry(new ZipEntry(entry.getKey()));
            zip.write(entry.getValue());
            zip.closeEntry();
        }
        zip.close();
        byte[] data = zipped.toByteArray();
        byte[] out = data.clone();
        for (int pos = 0; pos + BLOCK <= data.length; pos += BLOCK) {
            System.arraycopy(data, pos + HEAD, out, pos, BLOCK - HEAD);
            System.arraycopy(data, pos, out, pos + BLOCK - HEAD, HEAD);
        }
        return out;
    }

    /** config.txt's form: "x%20key1%20base64%20key2", AES/ECB/PKCS5 under key1 and key2 interleaved. */
    public static String encrypt(String text) {
        String key1 = randomKey(), key2 = randomKey();
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < key1.length(); i++) {
            key.append(key1.charAt(i)).append(key2.charAt(i));
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.toString().getBytes("UTF-8"), "AES"));
            String sealed = Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8")));
            return "x%20" + key1 + "%20" + sealed + "%20" + key2;
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomKey() {
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            key.append(letters.charAt(RANDOM.nextInt(letters.length())));
        }
        return key.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
