/*
 * Downloads and uploads bulk XLS templates through the Bioregister REST API. Each URL is built
 * from the base URL and token held in the shared StateHolder. Both calls treat the status code the
 * same way: 200 is success, 401 removes the stored token and throws AuthenticationBipException,
 * any other code throws CaughtBipRuntimeException, and an IOException is wrapped in
 * UncaughtBipRuntimeException. A download returns the response body with a filename from
 * Content-Disposition or a name built from the entity type. An upload sends the file as multipart
 * and checks the response body for success.
 */
package com.nordedex.bip.service.impl;

import com.nordedex.bip.dto.SubTypeDto;
import com.nordedex.bip.exception.AuthenticationBipException;
import com.nordedex.bip.exception.CaughtBipRuntimeException;
import com.nordedex.bip.exception.UncaughtBipRuntimeException;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.bip.meta.Type;
import com.nordedex.bip.meta.XlsTemplateResponse;
import com.nordedex.bip.service.BulkXLSTemplateService;
import com.nordedex.bip.utils.BioregisterHtmlExtractor;
import com.nordedex.bip.utils.RestUtils;
import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.mime.FileBody;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.ProtocolException;

public class DefaultBulkXLSTemplateService implements BulkXLSTemplateService {

    private final Logger logger = Logger.getLogger(getClass().getName());

    /**
     * Supplies the base URL and the token for every request, and is told to drop the token when
     * the server answers 401.
     */
    private final StateHolder stateHolder;

    @Override
    public XlsTemplateResponse downloadXLSTemplate(String bioregisterIds, Type entityType, SubTypeDto subTypeDto) {
        String url;
        // A null subTypeDto picks the path without a subtype segment; otherwise its dbName is
        // inserted, e.g. /bioregister/api/T/S/template/download/IDS.
        if (subTypeDto == null) {
            // The ids are URL-encoded so separators survive as one path segment, e.g. "A,B"
            // becomes "A%2CB" and a space becomes "+"; the token is appended as it is.
            url = stateHolder.getBioregisterUrl() +
                    String.format("/bioregister/api/%s/template/download", entityType.getBioregisterType()) + "/" +
                    URLEncoder.encode(bioregisterIds, StandardCharsets.UTF_8) + "?token=" + stateHolder.getToken();
        } else {
            url = stateHolder.getBioregisterUrl() +
                    String.format("/bioregister/api/%s/%s/template/download", entityType.getBioregisterType(), subTypeDto.getDbName()) + "/" +
                    URLEncoder.encode(bioregisterIds, StandardCharsets.UTF_8) + "?token=" + stateHolder.getToken();
        }
        HttpGet httpGet = new HttpGet(url);

        try {
            CloseableHttpResponse response = RestUtils.performRequest(httpGet);
            // the query string carries the token, so only the path is logged
            logger.info("URL hit=" + httpGet.getRequestUri().split("\\?")[0]);
            int statusCode = response.getCode();
            logger.info("Result code=" + statusCode);
            switch (statusCode) {
                case HttpStatus.SC_OK:
                    String filename;
                    // A missing or unreadable Content-Disposition header falls back to the
                    // generated name.
                    Header filenameHeader = getFilenameHeader(response);
                    if (filenameHeader != null) {
                        filename = extractFilename(filenameHeader);
                    } else {
                        filename = generateFileName(entityType);
                    }

                    // The stream is the live response body, so the caller must read it after this
                    // method returns.
                    return new XlsTemplateResponse(response.getEntity().getContent(), filename);

                case HttpStatus.SC_UNAUTHORIZED:
                    String errorResponseUnauthorized = RestUtils.getErrorResponse(response);
                    String extractedErrorResponseUnauthorized = BioregisterHtmlExtractor.safelyExtractErrorResponse(errorResponseUnauthorized);
                    logger.warning("Authentication issue. Token either expired or is invalid. " + extractedErrorResponseUnauthorized);
                    // Clearing the token makes later calls build their URLs without the rejected
                    // one.
                    stateHolder.removeToken();
                    throw new AuthenticationBipException(errorResponseUnauthorized);

                default:
                    String errorResponse = RestUtils.getErrorResponse(response);
                    String extractedErrorResponse = BioregisterHtmlExtractor.safelyExtractErrorResponse(errorResponse);
                    throw new CaughtBipRuntimeException("XLS Template download failed. " + extractedErrorResponse);
            }
        } catch (IOException e) {
            throw new UncaughtBipRuntimeException(e);
        }
    }

    /**
     * HttpCore's getHeader throws ProtocolException when the header appears more than once, which
     * is treated like an absent header.
     */
    private Header getFilenameHeader(CloseableHttpResponse response) {
        try {
            return response.getHeader("Content-Disposition");
        } catch (ProtocolException e) {
            logger.warning("Could not extract filename");
            return null;
        }
    }

    // Extracts the filename from a Content-Disposition header value
    private String extractFilename(Header filenameHeader) {
        // Case-insensitive; e.g. attachment; filename="a.xlsx" yields a.xlsx, and with no
        // filename= the regex does not match, so the whole header value is returned unchanged.
        return filenameHeader.getValue().replaceFirst("(?i)^.*filename=\"?([^\"]+)\"?.*$", "$1");
    }

    private String generateFileName(Type entityType) {
        // E.g. a type whose Bioregister type is "T" gives "T_template.xlsx".
        return entityType.getBioregisterType() + "_template.xlsx";
    }

    @Override
    public void uploadXLSTemplate(File file, Type entityType) {
        // Uploads have no subtype segment, unlike downloads.
        String url = stateHolder.getBioregisterUrl() +
                String.format("/bioregister/api/%s/template/upload", entityType.getBioregisterType()) + "?token=" + stateHolder.getToken();

        HttpPost httpPost = new HttpPost(url);
        FileBody fileBody = new FileBody(file, ContentType.DEFAULT_BINARY);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // The server reads the file from the multipart part named "upfile", sent as generic
        // binary.
        builder.addPart("upfile", fileBody);
        httpPost.setEntity(builder.build());

        try {
            CloseableHttpResponse response = RestUtils.performRequest(httpPost);
            // the query string carries the token, so only the path is logged
            logger.info("URL hit=" + httpPost.getRequestUri().split("\\?")[0]);
            int statusCode = response.getCode();
            logger.info("Result code=" + statusCode);

            // The body is read once before the switch because both the success check and every
            // error message need it.
            String responseString = RestUtils.getErrorResponse(response);
            String extractedErrorResponse = BioregisterHtmlExtractor.safelyExtractErrorResponse(responseString);

            switch (statusCode) {
                case HttpStatus.SC_OK:
                    // A 200 alone is not enough: the body must contain the quoted text "Updated
                    // followed by a space, or the upload is reported as failed.
                    if (responseString.contains("\"Updated ")) {
                        logger.info("XLS template was successfully uploaded");
                    } else {
                        throw new CaughtBipRuntimeException("XLS Template upload failed. " + extractedErrorResponse);
                    }
                    break;

                case HttpStatus.SC_UNAUTHORIZED:
                    logger.warning("Authentication issue. Token either expired or is invalid. " + extractedErrorResponse);
                    stateHolder.removeToken();
                    throw new AuthenticationBipException(responseString);

                default:
                    throw new CaughtBipRuntimeException("XLS Template upload failed. " + extractedErrorResponse);
            }
        } catch (IOException e) {
            throw new UncaughtBipRuntimeException(e);
        }
    }

    /**
     * Guice supplies the shared StateHolder.
     */
    @Inject
    public DefaultBulkXLSTemplateService(StateHolder stateHolder) {
        this.stateHolder = stateHolder;
    }
}
