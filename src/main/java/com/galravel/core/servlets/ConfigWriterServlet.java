/*
 * Saves the apiKey and endpointUrl request parameters of a POST as properties of /etc/galravel,
 * creating that node under /etc when it does not exist. The requester's own session must be
 * allowed to add nodes and set properties there, or the answer is 403; the write itself goes
 * through a service resolver. Node creation and the property update are committed separately.
 * Repository errors are only logged, and no response body is written in any case.
 */
package com.galravel.core.servlets;

import com.day.cq.commons.jcr.JcrConstants;
import com.galravel.core.constants.Constants;

import java.security.AccessControlException;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.Servlet;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.servlets.annotations.SlingServletPaths;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * @Description: This servlet is used to write configuration into etc node.
 *
 */
@Component(service = { Servlet.class })
@SlingServletPaths(value = "/bin/galravel/writeconfig")
@ServiceDescription(value = "Galravel Config Writer Servlet")
public class ConfigWriterServlet extends SlingAllMethodsServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigWriterServlet.class);

	// Supplies the service resolver that performs the write once the requester's permission is
	// confirmed.
	@Reference
	private ResourceResolverFactory resourceResolverFactory;

	protected void doPost(final SlingHttpServletRequest request, final SlingHttpServletResponse response) {
		String apiKey = request.getParameter(Constants.API_KEY);
		String endpointUrl = request.getParameter(Constants.ENDPOINT_URL);
		// Logs only whether the key is present, which keeps its value out of the log.
		LOGGER.debug("apiKey present in request Parameter {}", Objects.nonNull(apiKey));
		LOGGER.debug("endpointUrl from request Parameter {}", endpointUrl);
		try {
			// Both actions are checked on the requester's session as one comma-separated list; if
			// either is denied the answer is 403, before any service resolver is opened.
			request.getResourceResolver().adaptTo(Session.class).checkPermission(Constants.ETC_GALRAVEL,
					Session.ACTION_ADD_NODE + "," + Session.ACTION_SET_PROPERTY);
		} catch (AccessControlException | RepositoryException e) {
			LOGGER.debug("Requester may not write the Galravel config node");
			response.setStatus(SlingHttpServletResponse.SC_FORBIDDEN);
			return;
		}
		ResourceResolver resourceResolver = getResourceResolver();
		// Looked up through the service resolver; when /etc is missing, the request ends with only
		// a debug log.
		Resource etcResource = resourceResolver.getResource(Constants.ETC);
		if (Objects.nonNull(etcResource)) {
			Node etcNode = etcResource.adaptTo(Node.class);

			try {
				if (Objects.nonNull(etcNode)) {
					// Decides between updating the existing node and creating it first.
					boolean isGalravelConfigExists = etcNode.hasNode(Constants.GALRAVEL);
					LOGGER.debug("Does Galravel config exists already {}", isGalravelConfigExists);
					if (isGalravelConfigExists) {
						Node config = etcNode.getNode(Constants.GALRAVEL);
						if (Objects.nonNull(config)) {
							setProperties(config, apiKey, endpointUrl, resourceResolver);
							LOGGER.debug("Updated properties on Galravel config node");
						}
					} else {
						// Creates the child as nt:unstructured, so it accepts the arbitrary
						// properties set next, and commits it before they are written.
						etcNode.addNode(Constants.GALRAVEL, JcrConstants.NT_UNSTRUCTURED);
						resourceResolver.commit();
						LOGGER.debug("Added Galravel config node");
						Node config = etcNode.getNode(Constants.GALRAVEL);
						if (Objects.nonNull(config)) {
							setProperties(config, apiKey, endpointUrl, resourceResolver);
							LOGGER.debug("Added properties on Galravel config node");
						}
					}
				}
			} catch (RepositoryException | PersistenceException e) {
				LOGGER.error("Unable to save the config in AEM ", e);
			} finally {
				if(resourceResolver.isLive()) {
					resourceResolver.close();
				}
			}
		} else {
			LOGGER.debug("Unable to read /etc node");
		}
	}

	// Writes both properties and commits; a null value passed to JCR setProperty removes that
	// property, so a POST without endpointUrl clears the stored one.
	private void setProperties(Node config, String apiKey, String endpointUrl, ResourceResolver resourceResolver)
			throws RepositoryException, PersistenceException {
		config.setProperty(Constants.API_KEY, apiKey);
		config.setProperty(Constants.ENDPOINT_URL, endpointUrl);
		resourceResolver.commit();
	}

    // Uses the same subservice as the reader servlet; returns null rather than throwing when login
    // fails.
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
