/*
 * Stand-in for Adobe Experience Manager, the host that loads the Galravel bundle. It is not AEM: on wcm.io
 * AEM Mocks it holds a JCR_MOCK repository with /etc (and, where a JSON file is named on the command line,
 * that content under /content), registers the bundle's four components as AEM would, serves their servlets
 * over HTTP on 127.0.0.1:4502, and turns POST /bin/replicate.json (cmd=Activate or Deactivate, path=<page>)
 * into the replication event that AEM sends when a page is published or unpublished; several path values
 * make one event for all of them, as AEM sends when several pages are published at once.
 * The system property galravel.updateEndpoint overrides the updateEndpoint of the listener's configuration.
 */
package com.galravel.stubs;

import com.adobe.granite.license.ProductInfoProvider;
import com.day.cq.replication.ReplicationAction;
import com.day.cq.replication.ReplicationActionType;
import com.galravel.core.constants.Constants;
import com.galravel.core.services.ReplicationListener;
import com.galravel.core.servlets.ConfigReaderServlet;
import com.galravel.core.servlets.ConfigWriterServlet;
import com.galravel.core.servlets.ValidateIntegrationServlet;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.wcm.testing.mock.aem.context.AemContextImpl;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.json.Json;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.servlet.Servlet;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.testing.mock.sling.MockSling;
import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.EventAdmin;

public class AemStandIn extends AemContextImpl {

    static final int PORT = 4502;
    static final String REPLICATE = "/bin/replicate.json";
    static final String LISTENER_CONFIG = "src/main/config/com.galravel.core.services.ReplicationListener.cfg.json";

    public static void main(String[] args) throws IOException {
        AemStandIn aem = new AemStandIn(args.length > 0 ? args[0] : null);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", aem::handle);
        server.start();
        System.out.println("AEM stand-in on http://127.0.0.1:" + PORT);
    }

    AemStandIn(String contentJson) throws IOException {
        setResourceResolverType(ResourceResolverType.JCR_MOCK);
        setUp();
        create().resource(Constants.ETC);
        if (contentJson != null) {
            try (InputStream content = new FileInputStream(contentJson)) {
                load().json(content, Constants.CONTENT_ROOT);
            }
        }
        Map<String, Object> listenerConfig = new HashMap<>();
        try (JsonReader reader = Json.createReader(new FileReader(LISTENER_CONFIG, StandardCharsets.UTF_8))) {
            reader.readObject().forEach((name, value) -> listenerConfig.put(name, ((JsonString) value).getString()));
        }
        listenerConfig.put("updateEndpoint", System.getProperty("galravel.updateEndpoint", (String) listenerConfig.get("updateEndpoint")));
        System.out.println("Galravel update endpoint: " + listenerConfig.get("updateEndpoint"));
        registerService(ProductInfoProvider.class, new AemProductInfo());
        registerInjectActivateService(new ConfigWriterServlet());
        registerInjectActivateService(new ConfigReaderServlet());
        registerInjectActivateService(new ValidateIntegrationServlet());
        registerInjectActivateService(new ReplicationListener(), listenerConfig);
    }

    /** Hands the request to the servlet registered for its path, or for its selector and extension, as Sling does. */
    void handle(HttpExchange exchange) throws IOException {
        // the adapters (adaptTo) are bound to the thread that set the context up; the server's thread has its own
        MockSling.setAdapterManagerBundleContext(bundleContext());
        String path = exchange.getRequestURI().getPath();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String[]> parameters = new HashMap<>();
        for (NameValuePair parameter : URLEncodedUtils.parse(Objects.toString(exchange.getRequestURI().getRawQuery(), "") + "&" + form, StandardCharsets.UTF_8)) {
            parameters.merge(parameter.getName(), new String[] { parameter.getValue() }, ArrayUtils::addAll);
        }
        MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
        try {
            Servlet servlet = servlet(path);
            // Here replication only sends a local event; unlike AEM's replicate, nothing goes to a
            // publish instance.
            if (REPLICATE.equals(path)) {
                ReplicationActionType type = ReplicationActionType.fromName(parameters.get("cmd")[0]);
                String[] paths = parameters.get("path");
                // The user is always admin, whoever posts; AEM names the user who replicated.
                getService(EventAdmin.class).sendEvent(new ReplicationAction(type, paths, System.currentTimeMillis(), "admin", null).toEvent());
                response.getWriter().write(type + " " + String.join(",", paths));
            } else if (servlet == null) {
                response.setStatus(404);
            } else {
                // Each request gets a fresh resolver from null credentials, not the session of the
                // caller as in AEM.
                try (ResourceResolver resolver = getService(ResourceResolverFactory.class).getResourceResolver(null)) {
                    MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(resolver, bundleContext());
                    request.setMethod(exchange.getRequestMethod());
                    request.setParameterMap(new HashMap<String, Object>(parameters));
                    servlet.service(request, response);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            response.setStatus(500);
        }
        byte[] body = response.getOutput();
        if (response.getContentType() != null) {
            exchange.getResponseHeaders().set("Content-Type", response.getContentType());
        }
        exchange.sendResponseHeaders(response.getStatus(), body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Servlet servlet(String path) throws InvalidSyntaxException {
        String filter = "(sling.servlet.paths=" + path + ")";
        String name = path.substring(path.lastIndexOf('/') + 1);
        // Unlike Sling, resource types and methods play no part here: only the exact path, or the
        // selectors and extension, choose a servlet.
        if (name.lastIndexOf('.') > name.indexOf('.')) {
            filter = "(&(sling.servlet.selectors=" + name.substring(name.indexOf('.') + 1, name.lastIndexOf('.'))
                    + ")(sling.servlet.extensions=" + name.substring(name.lastIndexOf('.') + 1) + "))";
        }
        for (ServiceReference<Servlet> reference : bundleContext().getServiceReferences(Servlet.class, filter)) {
            return bundleContext().getService(reference);
        }
        return null;
    }
}
