/*
 * Returns the apiKey and endpointUrl stored on /etc/galravel as a JSON object for GET requests on
 * a fixed servlet path. The requester's own session must have read permission on that path, or the
 * answer is 403 with no body; the node itself is then read through a service resolver. A missing
 * node gives a 400 with an error field.
 */
package com.galravel.core.servlets;

import com.galravel.core.constants.Constants;

import java.io.IOException;
import java.security.AccessControlException;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.servlet.Servlet;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.servlets.annotations.SlingServletPaths;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * @Description: This servlet is used to read configuration save in etc node.
 *
 */
@Component(service = { Servlet.class })
@SlingServletPaths(value = "/bin/galravel/readconfig")
@ServiceDescription(value = "Galravel Config Reader Servlet")
public class ConfigReaderServlet extends SlingAllMethodsServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigReaderServlet.class);

	// Source of the service resolver that reads the node with the subservice's rights rather than
	// the requester's.
	@Reference
	private ResourceResolverFactory resourceResolverFactory;

	protected void doGet(final SlingHttpServletRequest request, final SlingHttpServletResponse response)
			throws IOException {
		try {
			// Checks read access with the requester's own session, so only users who may read
			// /etc/galravel get the stored key through the service resolver.
			request.getResourceResolver().adaptTo(Session.class).checkPermission(Constants.ETC_GALRAVEL, Session.ACTION_READ);
		} catch (AccessControlException | RepositoryException e) {
			LOGGER.debug("Requester may not read the Galravel config node");
			response.setStatus(SlingHttpServletResponse.SC_FORBIDDEN);
			return;
		}
		// The service resolver is opened only after the permission check passes; the finally below
		// closes it.
		ResourceResolver resourceResolver = getResourceResolver();
		Resource configResource = resourceResolver.getResource(Constants.ETC_GALRAVEL);
		JsonObjectBuilder jsonObjectBuilder = Json.createObjectBuilder();

		try {
			if (Objects.nonNull(configResource)) {
				ValueMap config = configResource.getValueMap();

				// When no ValueMap is available, nothing is written and the status stays unset.
				if (Objects.nonNull(config)) {
					String apiKey = config.get(Constants.API_KEY, StringUtils.EMPTY);
					String endpointUrl = config.get(Constants.ENDPOINT_URL, StringUtils.EMPTY);
					// Absent properties become empty strings, so a node without them yields
					// {"apiKey":"","endpointUrl":""}.
					JsonObject json = jsonObjectBuilder.add(Constants.API_KEY, apiKey)
							.add(Constants.ENDPOINT_URL, endpointUrl).build();
					response.getWriter().write(json.toString());
				} else {
					LOGGER.debug("Unable to get valuemap from galravel config node");
				}
			} else {
				LOGGER.debug("Galravel config node not available");
				// A missing node is reported as {"error":"error"} with status 400.
				JsonObject json = jsonObjectBuilder.add(Constants.ERROR, Constants.ERROR).build();
				response.getWriter().write(json.toString());
				response.setStatus(SlingHttpServletResponse.SC_BAD_REQUEST);
			}
		} catch (IOException e) {
			// Failures while writing the response are answered with the same error body and
			// status.
			LOGGER.error("unable to read galravel configurations ", e);
			JsonObject json = jsonObjectBuilder.add(Constants.ERROR, Constants.ERROR).build();
			response.getWriter().write(json.toString());
			response.setStatus(SlingHttpServletResponse.SC_BAD_REQUEST);
		} finally {
			if(resourceResolver.isLive()) {
				resourceResolver.close();
			}
		}
	}

    // Logs in as the galravel-config-reader subservice; returns null rather than throwing on
    // LoginException.
    private ResourceResolver getResourceResolver() {
        ResourceResolver serviceResourceResolver = null;
        try {
            Map<String, Object> param = Collections.singletonMap(ResourceResolverFactory.SUBSERVICE,
                    Constants.GALRAVEL_CONFIG_READER);
            serviceResourceResolver = resourceResolverFactory.getServiceResourceResolver(param);
        } catch (LoginException e) {
            LOGGER.error("Unable to get Galravel ConfigReader Service user", e);
        }
        return serviceResourceResolver;
    }
}
