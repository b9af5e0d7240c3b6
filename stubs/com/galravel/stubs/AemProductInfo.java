/*
 * Stand-in for AEM's ProductInfoProvider, which AEM itself hands to the bundle. It is not AEM's: it reports
 * the product name and the version of the AEM SDK that the bundle is built against. The bundle calls only
 * getProductInfo, getName and getVersion; the other members answer null.
 */
package com.galravel.stubs;

import com.adobe.granite.license.ProductInfo;
import com.adobe.granite.license.ProductInfoProvider;

import org.apache.sling.api.resource.ValueMap;
import org.osgi.framework.Version;

public class AemProductInfo implements ProductInfoProvider, ProductInfo {

    public ProductInfo getProductInfo() { return this; }

    public String getName() { return "Adobe Experience Manager"; }

    /**
     * A fixed version, not that of the running AEM instance.
     */
    public Version getVersion() { return new Version("2024.11.18751.20241128T090041Z"); }

    public String getShortName() { return null; }

    public String getShortVersion() { return null; }

    public String getYear() { return null; }

    public String getVendor() { return null; }

    public String getVendorUrl() { return null; }

    public String getUrl() { return null; }

    public ValueMap getProperties() { return null; }
}
