/*
 * Builds the entity registration URL for an upload ID, plus an optional type path suffix.
 */
package com.nordedex.bip.service;

import java.util.Optional;

import org.apache.hc.core5.http.NameValuePair;

public interface UriConstructorService {
    String getEntityRegistrationUrl(Long uploadId);
    Optional<NameValuePair> getTypeUrlPathSuffix();
}
