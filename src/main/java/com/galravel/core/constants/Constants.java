/*
 * Collects the property names, repository paths and status texts shared by the replication
 * listener and the config servlets, so that a key written by one class is the same key another
 * reads.
 */
package com.galravel.core.constants;

/**
 *
 * @Description : This class is used to hold all the String constants.
 *
 */
public class Constants {

    public static final String API_KEY = "apiKey";
    public static final String ENDPOINT_URL = "endpointUrl";
    public static final String EDITOR_URL = "url";
    public static final String CMS = "cms";
    public static final String ETC = "/etc";
    public static final String GALRAVEL = "galravel";
    public static final String SLASH = "/";
    /**
     * Node that ConfigWriterServlet creates as child GALRAVEL under ETC, and that the reader
     * servlet and the replication listener read apiKey from.
     */
    public static final String ETC_GALRAVEL = "/etc/galravel";
    public static final String CONTENT_ROOT = "/content";
    public static final String DAM_ROOT = "/content/dam";
    public static final String EXPERIENCE_FRAGMENTS_ROOT = "/content/experience-fragments";
    public static final String GALRAVEL_CONFIG_READER ="galravel-config-reader";

    public static final String ERROR = "error";
    public static final String PAGE_PATH = "pagePath";
    public static final String GALRAVEL_INTEGRATION = "galravelIntegration";
    public static final String DOMAIN = "domain";
    public static final String EXTENSION_LESS_URL = "extensionLessUrl";
    public static final String HTML = ".html";
    public static final String OVERRIDE_PARENT_PAGE_CONFIGURATION = "overrideParentPageConfiguration";

    public static final String STATUS = "status";
    /**
     * Status texts ValidateIntegrationServlet returns after matching a page's stored ENABLE or
     * DISABLE value.
     */
    public static final String ENABLED = "Galravel Enabled";
    public static final String DISABLED = "Galravel Disabled";
    public static final String ENABLE ="enable";
    public static final String DISABLE ="disable";
}
