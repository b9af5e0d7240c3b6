/*
 * Replacement for the Galravel update API (https://api.eu.galravel.com/cms/update), which can't be reached
 * here. It is not Galravel's: an HTTP server on 127.0.0.1, at the port given on the command line, that takes
 * the form which ReplicationListener POSTs, prints each notification (apiKey, url, cms) on one line and
 * answers with what it received. Start it with: java stubs/com/galravel/stubs/GalravelUpdateApi.java 8081
 */
package com.galravel.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class GalravelUpdateApi {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] nameValue = pair.split("=", 2);
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
            String notification = "apiKey=" + form.get("apiKey") + " url=" + form.get("url") + " cms=" + form.get("cms");
            System.out.println(notification);
            byte[] body = notification.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Galravel update API replacement on http://127.0.0.1:" + port + "/cms/update");
    }
}
