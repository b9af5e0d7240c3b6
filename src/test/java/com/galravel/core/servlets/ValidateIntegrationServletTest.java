/*
 * Checks the status ValidateIntegrationServlet reports for a page path. setUp builds a tree in
 * which archive disables the integration, 2020 under it sets nothing, and highlights enables it
 * with the override flag. The expected answers show that a page's own value counts only under
 * override; otherwise the nearest value set on a parent applies, and with none the integration is
 * enabled.
 */
package com.galravel.core.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galravel.core.constants.Constants;
import io.wcm.testing.mock.aem.junit5.AemContext;
import io.wcm.testing.mock.aem.junit5.AemContextExtension;

import java.util.Map;

import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(AemContextExtension.class)
class ValidateIntegrationServletTest {

    private final AemContext context = new AemContext(ResourceResolverType.JCR_MOCK);

    private ValidateIntegrationServlet servlet;

    @BeforeEach
    void setUp() {
        context.create().page("/content/site");
        context.create().page("/content/site/en");
        // Disables the integration for archive and, by inheritance, for its children that don't
        // override.
        context.create().page("/content/site/archive", null, Constants.GALRAVEL_INTEGRATION, Constants.DISABLE);
        context.create().page("/content/site/archive/2020");
        // The override flag lets this page's own ENABLE count despite the disabled parent.
        context.create().page("/content/site/archive/highlights", null,
                Constants.GALRAVEL_INTEGRATION, Constants.ENABLE, Constants.OVERRIDE_PARENT_PAGE_CONFIGURATION, true);
        servlet = context.registerInjectActivateService(new ValidateIntegrationServlet());
    }

    @Test
    void enabledWhereNothingIsSet() throws Exception {
        // Neither the page nor any parent sets a value, so both the child and the top page report
        // enabled.
        assertEquals("{\"status\":\"Galravel Enabled\"}", status("/content/site/en"));
        assertEquals("{\"status\":\"Galravel Enabled\"}", status("/content/site"));
    }

    @Test
    void ownValueUnderOverrideElseValueInheritedFromParents() throws Exception {
        // 2020 sets nothing, so it takes archive's DISABLE; highlights keeps its own ENABLE.
        assertEquals("{\"status\":\"Galravel Disabled\"}", status("/content/site/archive/2020"));
        assertEquals("{\"status\":\"Galravel Enabled\"}", status("/content/site/archive/highlights"));
    }

    private String status(String pagePath) throws Exception {
        // all requests share one resolver, which the servlet doesn't own and must leave open
        MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(context.resourceResolver(), context.bundleContext());
        // Only the page path is sent; the request's method is left at its default.
        request.setParameterMap(Map.of(Constants.PAGE_PATH, pagePath));
        MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
        servlet.service(request, response);
        return response.getOutputAsString();
    }
}
