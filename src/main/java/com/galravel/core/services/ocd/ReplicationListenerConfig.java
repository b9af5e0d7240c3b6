/*
 * Declares the OSGi configuration read by ReplicationListener, whose single attribute is the URL
 * that activation notifications are posted to.
 */
package com.galravel.core.services.ocd;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

/**
 * @Description : Provides a configuration to hold details of Replication Listener.
 *
 */
@ObjectClassDefinition(name = "Galravel Update Endpoint", description = "Galravel Update Endpoint")
public @interface ReplicationListenerConfig {

    @AttributeDefinition(name = "Galravel Update Endpoint")
    String updateEndpoint() default "https://api.eu.galravel.com/cms/update";
}
