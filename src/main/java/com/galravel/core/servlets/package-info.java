/**
 * Gives the servlets package OSGi semantic version 1.0 for export from its bundle.
 */
@Version("1.0")
package com.galravel.core.servlets;

import org.osgi.annotation.versioning.Version;
