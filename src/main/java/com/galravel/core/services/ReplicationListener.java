/*
 * Notifies a remote update endpoint when pages are activated. For each replication event,
 * handleEvent opens a service resolver, reads the API key from /etc/galravel, and turns the
 * replicated page paths into public URLs using an inherited domain and an optional .html suffix.
 * Only when the action is an activation and both the key and the URLs are non-blank does it POST
 * apiKey, the comma-joined URLs and the product name and version as a UTF-8 form to the configured
 * endpoint. HTTP failures are logged, not thrown.
 */
package com.galravel.core.services;

import com.adobe.granite.license.ProductInfo;
import com.adobe.granite.license.ProductInfoProvider;
import com.day.cq.commons.inherit.HierarchyNodeInheritanceValueMap;
import com.day.cq.commons.inherit.InheritanceValueMap;
import com.day.cq.replication.ReplicationAction;
import com.day.cq.replication.ReplicationActionType;
import com.day.cq.wcm.api.Page;
import com.galravel.core.constants.Constants;
import com.galravel.core.services.ocd.ReplicationListenerConfig;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.resource.ValueMap;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.metatype.annotations.Designate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subscribed to replication events; with the REQUIRE policy no instance exists until a
 * ReplicationListenerConfig is present, so activate sets updateEndpoint before any event reaches
 * handleEvent.
 */
@Component(immediate = true, service = EventHandler.class, property = {
        EventConstants.EVENT_TOPIC + "=" + "com/day/cq/replication", "service.description=Galravel Replication Listener"
}, configurationPolicy = ConfigurationPolicy.REQUIRE)
@Designate(ocd = ReplicationListenerConfig.class)
public class ReplicationListener implements EventHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReplicationListener.class);

    @Reference
    private ProductInfoProvider productInfo;

    @Reference
    private ResourceResolverFactory resourceResolverFactory;

    // POST target; it holds an empty string only until activate runs.
    private String updateEndpoint;

    public ReplicationListener() {
        updateEndpoint = "";
    }

    @Override
    public void handleEvent(Event event) {
        ReplicationAction replicationAction = ReplicationAction.fromEvent(event);
        // A fresh service resolver is opened for each event; it is null when the service login
        // fails, and then nothing is sent.
        ResourceResolver resourceResolver = getResourceResolver();
        if (Objects.nonNull(resourceResolver)) {
            String apiKey = getApiKey(resourceResolver);
            // Empty when no replicated path falls under the page roots, which makes shouldProcess
            // reject the event.
            String url = getPagePaths(resourceResolver, replicationAction.getPaths());
            // Only activations go on; deactivations and other types still open and close the
            // resolver but send no request.
            if (shouldProcess(apiKey, url, replicationAction)) {
                String cms = getCmsName();
                List<NameValuePair> requestParam = createRequestParam(apiKey, url, cms);

                // A client is created for each event and closed by try-with-resources; any
                // exception from the call or the body read is logged below.
                try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
                    HttpPost httpPost = new HttpPost(updateEndpoint);
                    httpPost.setEntity(new UrlEncodedFormEntity(requestParam, StandardCharsets.UTF_8));
                    CloseableHttpResponse httpResponse = httpClient.execute(httpPost);
                    HttpEntity entity = httpResponse.getEntity();
                    String responseString = EntityUtils.toString(entity);
                    LOGGER.debug("Galravel publish response {}", responseString);
                    httpResponse.close();
                } catch (Exception e) {
                    LOGGER.error("Error while calling Galravel API during replication", e);
                } finally {
                    if (resourceResolver.isLive()) {
                        resourceResolver.close();
                    }
                }
            }
            // Closes the resolver when shouldProcess was false; when the finally above has already
            // closed it, isLive is false and no second close happens.
            if (resourceResolver.isLive()) {
                resourceResolver.close();
            }
        }
    }

    // Runs on activation and on every configuration change, so a new endpoint applies to the next
    // event without restarting the component.
    @Activate
    @Modified
    protected void activate(ReplicationListenerConfig config) {
        this.updateEndpoint =  config.updateEndpoint();
    }

    // Builds the three form fields apiKey, url and cms in that order; url may hold several
    // comma-joined page URLs.
    private List<NameValuePair> createRequestParam(String apiKey, String url, String cms) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair(Constants.API_KEY, apiKey));
        params.add(new BasicNameValuePair(Constants.EDITOR_URL, url));
        params.add(new BasicNameValuePair(Constants.CMS, cms));
        return params;
    }

    // Turns a repository path into a public URL: for /content/a/b with inherited domain "X/" and
    // no extensionLessUrl it returns "X/content/a/b.html". When the path has no resource or is not
    // a page, it is returned unchanged, with no domain or extension.
    private String prefixDomain(ResourceResolver resourceResolver, String pagePath) {
        Resource currentPageResource = resourceResolver.getResource(pagePath);
        if (Objects.nonNull(currentPageResource)) {
            Page currentPage = currentPageResource.adaptTo(Page.class);
            if (Objects.nonNull(currentPage)) {
                Resource pageContent = currentPage.getContentResource();
                // Looks up properties on the page's jcr:content first, then on each ancestor
                // page's content, so a domain set on a site root applies to all pages below it.
                InheritanceValueMap inheritedProp = new HierarchyNodeInheritanceValueMap(pageContent);
                String domain = inheritedProp.getInherited(Constants.DOMAIN, StringUtils.EMPTY);
                pagePath = handlePageExtension(pagePath, inheritedProp);
                // Drops only the last trailing slash, so joining it with the path, which starts
                // with a slash, does not double it.
                if(StringUtils.endsWith(domain, Constants.SLASH)) {
                    domain = StringUtils.substringBeforeLast(domain, Constants.SLASH);
                }
                LOGGER.debug("Replication Listener, domain {}", domain);
                // With no domain found, the URL stays a bare repository path plus any extension.
                if(StringUtils.isNotBlank(domain)) {
                    pagePath = domain + pagePath;
                }
            }
        }
        return pagePath;
    }

    // Appends .html unless the inherited extensionLessUrl is "true" in any case; a missing value
    // defaults to "false", so pages get the extension by default.
    private String handlePageExtension(String pagePath, InheritanceValueMap inheritedProp) {
        String extensionLessUrl = inheritedProp.getInherited(Constants.EXTENSION_LESS_URL, "false");
        if(!StringUtils.equalsIgnoreCase(extensionLessUrl, "true")) {
            pagePath += Constants.HTML;
        }
        return pagePath;
    }

    // Returns an empty key when /etc/galravel or its apiKey property is missing, which stops
    // shouldProcess from sending.
    private String getApiKey(ResourceResolver resourceResolver) {
        Resource configResource = resourceResolver.getResource(Constants.ETC_GALRAVEL);
        String apiKey = StringUtils.EMPTY;
        if (Objects.nonNull(configResource)) {
            ValueMap valueMap = configResource.getValueMap();
            apiKey = valueMap.get(Constants.API_KEY, StringUtils.EMPTY);
        }
        return apiKey;
    }

    // Logs in as the galravel-config-reader subservice; returns null instead of throwing when
    // login fails.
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

    // Keeps paths that start with /content but not with /content/dam or
    // /content/experience-fragments, and joins their URLs with commas; for [/content/a,
    // /content/dam/x.png] only /content/a is converted. A null or empty array yields an empty
    // string.
    private String getPagePaths(ResourceResolver resourceResolver, String[] paths) {
        String url = StringUtils.EMPTY;
        if (Objects.nonNull(paths) && paths.length > 0) {
            List<String> urls = new ArrayList<>();
            for (String path : paths) {
                if (StringUtils.startsWith(path, Constants.CONTENT_ROOT) && !StringUtils.startsWith(path, Constants.DAM_ROOT) && !StringUtils.startsWith(path, Constants.EXPERIENCE_FRAGMENTS_ROOT)) {
                    urls.add(prefixDomain(resourceResolver, path));
                }
            }
            url = StringUtils.join(urls, ",");
            LOGGER.debug("Replication Listener, url {}", url);
        }
        return url;
    }

    // True only for a non-null ACTIVATE action whose urls and apiKey are both non-blank.
    private boolean shouldProcess(String apiKey, String urls, ReplicationAction replicationAction) {
        return Objects.nonNull(replicationAction) && ReplicationActionType.ACTIVATE.equals(replicationAction.getType()) && StringUtils.isNoneBlank(urls, apiKey);
    }

    // Reported as the product name and version joined by one space.
    private String getCmsName() {
        ProductInfo productDetails = productInfo.getProductInfo();
        return productDetails.getName() + " " + productDetails.getVersion();
    }
}
