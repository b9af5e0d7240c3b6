/*
 * Checks that ConfigWriterServlet and ConfigReaderServlet share settings kept in the repository. A
 * POST to the writer stores apiKey and endpointUrl, and a GET to the reader returns them as JSON.
 * Without stored settings the reader answers 400.
 */
package com.galravel.core.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galravel.core.constants.Constants;
import io.wcm.testing.mock.aem.junit5.AemContext;
import io.wcm.testing.mock.aem.junit5.AemContextExtension;

import java.util.Map;

import javax.servlet.Servlet;

import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(AemContextExtension.class)
class ConfigServletsTest {

    private final AemContext context = new AemContext(ResourceResolverType.JCR_MOCK);

    @Test
    void writtenSettingsAreReadBackAndASecondWriteUpdatesThem() throws Exception {
        // Only this test creates the ETC node; the other test leaves it out so that no settings
        // exist.
        context.create().resource(Constants.ETC);
        Servlet writer = context.registerInjectActivateService(new ConfigWriterServlet());
        Servlet reader = context.registerInjectActivateService(new ConfigReaderServlet());

        call(writer, "POST", Map.of(Constants.API_KEY, "key-1", Constants.ENDPOINT_URL, "https://one.example"));
        assertEquals("{\"apiKey\":\"key-1\",\"endpointUrl\":\"https://one.example\"}",
                call(reader, "GET", Map.of()).getOutputAsString());

        // A second write must replace the first values, not fail or keep them.
        call(writer, "POST", Map.of(Constants.API_KEY, "key-2", Constants.ENDPOINT_URL, "https://two.example"));
        assertEquals("{\"apiKey\":\"key-2\",\"endpointUrl\":\"https://two.example\"}",
                call(reader, "GET", Map.of()).getOutputAsString());
    }

    @Test
    void readWithoutSettingsAnswersBadRequest() throws Exception {
        MockSlingHttpServletResponse response = call(context.registerInjectActivateService(new ConfigReaderServlet()), "GET", Map.of());

        assertEquals(400, response.getStatus());
        // The reader answers with a fixed error JSON, not the reason.
        assertEquals("{\"error\":\"error\"}", response.getOutputAsString());
    }

    /**
     * Calls the servlet's service method directly, with no resource or path on the request, so
     * Sling's servlet resolution is bypassed; both servlets see the same resolver.
     */
    private MockSlingHttpServletResponse call(Servlet servlet, String method, Map<String, Object> parameters) throws Exception {
        MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(context.resourceResolver(), context.bundleContext());
        request.setMethod(method);
        request.setParameterMap(parameters);
        MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
        servlet.service(request, response);
        return response;
    }
}
