/*
 * Checks that ReplicationListener turns replication events into form POSTs to the Galravel update
 * endpoint. setUp starts a loopback HttpServer and records each decoded request body in received.
 * It seeds the API key, the site's domain and an extension-less page, then activates the listener
 * against that server. Each test fires events through replicate and compares received with the
 * bodies expected, read right after sendEvent returns.
 */
package com.galravel.core.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adobe.granite.license.ProductInfoProvider;
import com.day.cq.replication.ReplicationAction;
import com.day.cq.replication.ReplicationActionType;
import com.galravel.core.constants.Constants;
import com.galravel.stubs.AemProductInfo;
import com.sun.net.httpserver.HttpServer;
import io.wcm.testing.mock.aem.junit5.AemContext;
import io.wcm.testing.mock.aem.junit5.AemContextExtension;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.osgi.service.event.EventAdmin;

@ExtendWith(AemContextExtension.class)
class ReplicationListenerTest {

    /**
     * Suffix every expected body ends with: the name and version that AemProductInfo reports,
     * joined with a space.
     */
    private static final String CMS = "&cms=Adobe Experience Manager 2024.11.18751.20241128T090041Z";

    private final AemContext context = new AemContext(ResourceResolverType.JCR_MOCK);

    /**
     * Bodies in order of arrival; an empty list means no POST was made.
     */
    private final List<String> received = new ArrayList<>();

    private HttpServer galravel;

    @BeforeEach
    void setUp() throws IOException {
        galravel = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        galravel.createContext("/cms/update", exchange -> {
            // The whole body is decoded before storing, so expectations hold plain ':' and '/'
            // rather than percent escapes.
            received.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
            // -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        galravel.start();
        context.create().resource(Constants.ETC_GALRAVEL, Constants.API_KEY, "key-1");
        context.create().page("/content/site", null, Constants.DOMAIN, "https://www.example.com/");
        context.create().page("/content/site/en");
        context.create().page("/content/site/news", null, Constants.EXTENSION_LESS_URL, "true");
        // Registered before the listener so its injection can find a ProductInfoProvider.
        context.registerService(ProductInfoProvider.class, new AemProductInfo());
        context.registerInjectActivateService(new ReplicationListener(),
                "updateEndpoint", "http://127.0.0.1:" + galravel.getAddress().getPort() + "/cms/update");
    }

    @AfterEach
    void tearDown() {
        galravel.stop(0);
    }

    @Test
    void activatingAPageNotifiesGalravel() {
        replicate(ReplicationActionType.ACTIVATE, "/content/site/en");

        assertEquals(List.of("apiKey=key-1&url=https://www.example.com/content/site/en.html" + CMS), received);
    }

    @Test
    void activatingSeveralPagesAtOnceNotifiesGalravelOfEach() {
        replicate(ReplicationActionType.ACTIVATE, "/content/site/en", "/content/site/news");

        // One event with two paths yields one POST whose url joins both with a comma; news,
        // flagged extension-less, has no ".html".
        assertEquals(List.of("apiKey=key-1&url=https://www.example.com/content/site/en.html,https://www.example.com/content/site/news" + CMS), received);
    }

    @Test
    void urlHasNoHtmlUnderExtensionLessUrl() {
        replicate(ReplicationActionType.ACTIVATE, "/content/site/news");

        assertEquals(List.of("apiKey=key-1&url=https://www.example.com/content/site/news" + CMS), received);
    }

    @Test
    void noNotificationForDeactivateOrAssets() {
        // Neither a deactivation nor an activation under /content/dam may produce a POST.
        replicate(ReplicationActionType.DEACTIVATE, "/content/site/en");
        replicate(ReplicationActionType.ACTIVATE, "/content/dam/site/logo.png");

        assertEquals(List.of(), received);
    }

    private void replicate(ReplicationActionType type, String... paths) {
        // Builds the event as AEM would for a replication by "admin" at the current time, with no
        // extra options.
        context.getService(EventAdmin.class).sendEvent(new ReplicationAction(type, paths, System.currentTimeMillis(), "admin", null).toEvent());
    }
}
