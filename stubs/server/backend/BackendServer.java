// Stand-in for the app's backend server, which can't be had here. JDK only; start it from the
// project's root with
//     java stubs/server/backend/BackendServer.java [port] [catalog folder]
// It serves the sticker packs of the catalog (stubs/catalog: one folder a pack, named by product
// id, holding the sticker images and a config.json) on localhost, at the port of app_base_url:
//     POST /production/app            {"products":[{"productId","name"}]}, name from the config's
//                                     default sticker_pack
//     POST /production/verify-droid   {"productId":[ids]} -> array of download URLs in that order;
//                                     404 {"error"} for an id the catalog lacks
//     GET  /download/<id>.zip         the pack's folder, zipped on the fly
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackendServer {

    public static final int PORT = 8765;

    private static final Pattern STRING = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern PRODUCT_IDS = Pattern.compile("\"productId\"\\s*:\\s*\\[([^\\]]*)\\]");
    private static final Pattern PACK_NAME =
            Pattern.compile("\"default\"\\s*:\\s*\\{[^}]*\"sticker_pack\"\\s*:\\s*" + STRING.pattern());

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        File catalog = new File(args.length > 1 ? args[1] : "stubs/catalog");
        start(port, catalog);
        System.out.println("Backend stand-in on http://localhost:" + port + " serving " + catalog);
    }

    public static HttpServer start(int port, final File catalog) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/production/app", exchange -> products(exchange, packs(catalog)));
        server.createContext("/production/verify-droid", exchange -> verify(exchange, packs(catalog)));
        server.createContext("/download/", exchange -> download(exchange, packs(catalog)));
        server.start();
        return server;
    }

    /** The catalog's pack folders by product id. */
    private static TreeMap<String, File> packs(File catalog) {
        TreeMap<String, File> packs = new TreeMap<>();
        File[] folders = catalog.listFiles(File::isDirectory);
        for (File folder : folders == null ? new File[0] : folders) {
            packs.put(folder.getName(), folder);
        }
        return packs;
    }

    private static void products(HttpExchange exchange, TreeMap<String, File> packs) throws IOException {
        List<String> products = new ArrayList<>();
        for (String productId : packs.keySet()) {
            String config = new String(Files.readAllBytes(new File(packs.get(productId), "config.json").toPath()),
                    StandardCharsets.UTF_8);
            Matcher name = PACK_NAME.matcher(config);
            products.add("{\"productId\":" + quote(productId) + ",\"name\":" + (name.find() ? "\"" + name.group(1) + "\"" : "null") + "}");
        }
        send(exchange, 200, "{\"products\":[" + String.join(",", products) + "]}");
    }

    private static void verify(HttpExchange exchange, TreeMap<String, File> packs) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher ids = PRODUCT_IDS.matcher(body);
        List<String> urls = new ArrayList<>();
        Matcher id = STRING.matcher(ids.find() ? ids.group(1) : "");
        while (id.find()) {
            if (!packs.containsKey(id.group(1))) {
                send(exchange, 404, "{\"error\":" + quote("Unknown product: " + id.group(1)) + "}");
                return;
            }
            urls.add(quote("http://" + exchange.getRequestHeaders().getFirst("Host") + "/download/" + id.group(1) + ".zip"));
        }
        send(exchange, 200, "[" + String.join(",", urls) + "]");
    }

    private static void download(HttpExchange exchange, TreeMap<String, File> packs) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/download/".length());
        File pack = name.endsWith(".zip") ? packs.get(name.substring(0, name.length() - 4)) : null;
        if (pack == null) {
            send(exchange, 404, "{\"error\":" + quote("Unknown download: " + name) + "}");
            return;
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            File[] files = pack.listFiles(File::isFile);
            Arrays.sort(files);
            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                out.write(Files.readAllBytes(file.toPath()));
                out.closeEntry();
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        send(exchange, 200, zip.toByteArray());
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, status, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
