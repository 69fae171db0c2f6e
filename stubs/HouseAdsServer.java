/*
 * Stand-in for the house-ads server, which can't be had here: JDK only, for trying the library and
 * for its tests. Start it as `java stubs/HouseAdsServer.java [port] [inventory file]`.
 * POST function=check_house_ads answers the first inventory ad that is neither the asking app_id
 * nor in ads_shown (empty when none is left); POST function=house_ads_result records the result;
 * GET of a file name serves that file from the inventory's folder.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HouseAdsServer {
    public static final int DEFAULT_PORT = 8765;

    /** Each house_ads_result as "app_id;house_ad_id;result", in the order received. */
    public final List<String> results = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> ads;
    private final Path folder;
    private final HttpServer server;

    public HouseAdsServer(int port, Path inventory) throws IOException {
        ads = Files.readAllLines(inventory, StandardCharsets.UTF_8);
        ads.removeIf(String::isBlank);
        folder = inventory.toAbsolutePath().getParent();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new HouseAdsServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT,
                Paths.get(args.length > 1 ? args[1] : "stubs/ads.txt"));
        System.out.println("House-ads server on port " + (args.length > 0 ? args[0] : DEFAULT_PORT));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] reply = new byte[0];
        int status = 200;
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] nameValue = pair.split("=", 2);
                if (nameValue.length == 2)
                    form.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
            if ("check_house_ads".equals(form.get("function"))) {
                reply = nextAd(form.get("app_id"), form.getOrDefault("ads_shown", ""))
                        .getBytes(StandardCharsets.UTF_8);
            } else if ("house_ads_result".equals(form.get("function"))) {
                String result = form.get("app_id") + ";" + form.get("house_ad_id") + ";" + form.get("result");
                results.add(result);
                System.out.println("house_ads_result " + result);
            }
        } else {
            Path file = folder.resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName().toString());
            if (Files.isRegularFile(file)) {
                // Not image/*: the desktop JVM's URL.getContent() would then give no stream.
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                reply = Files.readAllBytes(file);
            } else {
                status = 404;
            }
        }
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private String nextAd(String appId, String adsShown) {
        List<String> shown = Arrays.asList(adsShown.split(";"));
        for (String ad : ads) {
            String houseId = ad.split(";", 2)[0];
            if (!houseId.equals(appId) && !shown.contains(houseId))
                return ad;
        }
        return "";
    }
}
