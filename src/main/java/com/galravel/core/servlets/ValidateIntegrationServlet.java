/*
 * Reports whether the integration is enabled for the page named by the pagePath parameter,
 * answering GET requests with the silktidevalidator selector and json extension on basic pages.
 * When the page's jcr:content has overrideParentPageConfiguration set, its own galravelIntegration
 * value decides; otherwise the value found on the parent page or its nearest ancestor decides.
 * populateMap turns that value into a status field and treats empty as enabled. Nothing is written
 * when pagePath is blank or its jcr:content cannot be read.
 */
package com.galravel.core.servlets;

import com.day.cq.commons.inherit.HierarchyNodeInheritanceValueMap;
import com.day.cq.commons.inherit.InheritanceValueMap;
import com.day.cq.commons.jcr.JcrConstants;
import com.day.cq.wcm.api.Page;
import com.galravel.core.constants.Constants;

import java.io.IOException;
import java.util.Objects;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.servlet.Servlet;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.ContentType;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.api.servlets.HttpConstants;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.servlets.annotations.SlingServletResourceTypes;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description : This servlet is used to check whether integration is enabled or not.
 *
 */
@Component(service = { Servlet.class })
@SlingServletResourceTypes(resourceTypes = "/libs/wcm/foundation/components/basicpage/v1/basicpage", selectors = "silktidevalidator", extensions = "json", methods = HttpConstants.METHOD_GET)
@ServiceDescription(value = "Galravel Validator Servlet")
public class ValidateIntegrationServlet extends SlingAllMethodsServlet {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(ValidateIntegrationServlet.class);

    protected void doGet(final SlingHttpServletRequest request, final SlingHttpServletResponse response)
            throws IOException {
        LOGGER.debug("Galravel validator servlet called");

        // Repository path of the page to check, taken from the request rather than from the
        // resource the servlet was resolved on.
        String pagePath = request.getParameter(Constants.PAGE_PATH);
        JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
        if (StringUtils.isNotBlank(pagePath)) {
            // For /content/a/b this is /content/a/b/jcr:content.
            String pageJcrContent = pagePath + Constants.SLASH + JcrConstants.JCR_CONTENT;
            // Uses the requester's resolver, so pages they cannot read are treated as missing and
            // produce no body.
            ResourceResolver resourceResolver = request.getResourceResolver();
            Resource pageContent = resourceResolver.getResource(pageJcrContent);

            if (Objects.nonNull(pageContent)) {
                LOGGER.debug("Galravel validator servlet - pageContent is not null");
                ValueMap valueMap = pageContent.getValueMap();
                // Defaults to empty when the property is absent, which populateMap counts as
                // enabled.
                String pageLevelConfig = valueMap.get(Constants.GALRAVEL_INTEGRATION, StringUtils.EMPTY);
                boolean overrideParentPageConfiguration = valueMap.get(Constants.OVERRIDE_PARENT_PAGE_CONFIGURATION, false);
                // Used only in the debug log below; the decision rests on
                // overrideParentPageConfiguration.
                boolean isConfiguredInPageLevel = valueMap.containsKey(Constants.GALRAVEL_INTEGRATION);
                LOGGER.debug("Galravel validator servlet, isConfiguredInPageLevel {}", isConfiguredInPageLevel);
                if (overrideParentPageConfiguration) {
                    LOGGER.debug("Galravel validator servlet, pageLevelConfig {}", pageLevelConfig);
                    populateMap(objectBuilder, pageLevelConfig);
                } else {
                    Resource currentPageResource = resourceResolver.getResource(pagePath);
                    if (Objects.nonNull(currentPageResource)) {
                        Page currentPage = currentPageResource.adaptTo(Page.class);
                        if (Objects.nonNull(currentPage)) {
                            Page parentPage = currentPage.getParent();
                            Resource parentPageContent = Objects.nonNull(parentPage) ? parentPage.getContentResource() : null;
                            InheritanceValueMap inheritedProp = new HierarchyNodeInheritanceValueMap(parentPageContent);
                            // The lookup starts at the parent's content and walks up the
                            // ancestors, so the page's own galravelIntegration is not consulted
                            // here.
                            String parentLevelConfig = inheritedProp.getInherited(Constants.GALRAVEL_INTEGRATION, StringUtils.EMPTY);
                            LOGGER.debug("Galravel validator servlet, parentLevelConfig {}", parentLevelConfig);
                            populateMap(objectBuilder, parentLevelConfig);
                        }
                    }
                }
                // Written even when no status was added, giving {} for unrecognised values or when
                // the page resource is missing or cannot be adapted.
                JsonObject responseJson = objectBuilder.build();
                String responseString = responseJson.toString();
                LOGGER.debug("Galravel validator servlet, responseString {}", responseString);
                response.getWriter().write(responseString);
                response.setContentType(ContentType.APPLICATION_JSON.getMimeType());
            }
        }
    }

    // Matches without regard to case: "ENABLE" or "" add status Galravel Enabled, "Disable" adds
    // Galravel Disabled, and any other value such as "off" adds nothing.
    private void populateMap(JsonObjectBuilder objectBuilder, String config) {
        if(StringUtils.equalsIgnoreCase(config, Constants.ENABLE) || StringUtils.equalsIgnoreCase(config, StringUtils.EMPTY)) {
            objectBuilder.add(Constants.STATUS, Constants.ENABLED);
        } else if(StringUtils.equalsIgnoreCase(config, Constants.DISABLE)) {
            objectBuilder.add(Constants.STATUS, Constants.DISABLED);
        }
    }
}
