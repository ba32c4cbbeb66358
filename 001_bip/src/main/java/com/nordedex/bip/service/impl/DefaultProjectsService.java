/*
 * Calls the Bioregister REST API using the base URL and token kept in StateHolder: loadProjects
 * fetches the project list, and isProjectRequired asks the sequence type's info endpoint whether a
 * project must be given. Both methods follow the same path: send a GET with the token as a query
 * parameter, log the masked URI and the status, and parse the JSON body on 200. On 401 they clear
 * the stored token and throw AuthenticationBipException, and on any other status or an IOException
 * they throw CaughtBipRuntimeException. A token must be stored before either call, and a new one
 * after any 401.
 */
package com.nordedex.bip.service.impl;

import com.nordedex.bip.dto.ProjectMetadata;
import com.nordedex.bip.dto.RequiredProjectDto;
import com.nordedex.bip.dto.RequiredProjectResponceDto;
import com.nordedex.bip.exception.AuthenticationBipException;
import com.nordedex.bip.exception.CaughtBipRuntimeException;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.bip.meta.Type;
import com.nordedex.bip.service.ProjectsService;
import com.nordedex.bip.utils.BioregisterHtmlExtractor;
import com.nordedex.bip.utils.RestUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;

public class DefaultProjectsService implements ProjectsService {

    private final Logger logger = Logger.getLogger(getClass().getName());

    private final StateHolder stateHolder;
    private final ObjectMapper objectMapper;

    @Inject
    public DefaultProjectsService(StateHolder stateHolder, ObjectMapper objectMapper) {
        this.stateHolder = stateHolder;
        this.objectMapper = objectMapper;
    }

    public Logger getLogger() {
        return logger;
    }

    public StateHolder getStateHolder() {
        return stateHolder;
    }

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    @Override
    public List<ProjectMetadata> loadProjects() {
        try {
            // The path begins with a slash, so the base URL is expected without a trailing one.
            // The token is appended to the query string as is, without URL encoding.
            final HttpGet httpGet = new HttpGet(stateHolder.getBioregisterUrl() + "/bioregister/api/project?token=" + stateHolder.getToken());
            final CloseableHttpResponse response = RestUtils.performRequest(httpGet);
            // the token is masked so it does not end up in the log
            logger.info("URL hit=" + httpGet.getRequestUri().replaceAll("token=[^&]*", "token=***"));
            final var code = response.getCode();
            logger.info("Result code=" + code);
            switch (code) {
                case HttpURLConnection.HTTP_OK:
                    // The body must be a JSON array of project objects, and an empty array yields
                    // an empty list rather than an error.
                    final var projects = objectMapper.readValue(response.getEntity().getContent(), ProjectMetadata[].class);
                    return Arrays.stream(projects).collect(Collectors.toList());
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    // The log gets only the extracted error text, while the exception carries the
                    // raw error body. The token is cleared before throwing, so it must be obtained
                    // again before the next call.
                    final var errorResponse = RestUtils.getErrorResponse(response);
                    final String parsedErrorResponse = BioregisterHtmlExtractor.safelyExtractErrorResponse(errorResponse);
                    logger.warning("Authentication issue. Token either expired or is invalid. " + parsedErrorResponse);
                    stateHolder.removeToken();
                    throw new AuthenticationBipException(errorResponse);
                default:
                    // Every other status, including other 2xx codes such as 204, ends here with
                    // the extracted error text appended.
                    throw new CaughtBipRuntimeException("Projects fetch failed. "
                            + BioregisterHtmlExtractor.safelyExtractErrorResponse(RestUtils.getErrorResponse(response)));
            }
        } catch (IOException e) {
            // I/O and JSON parsing failures inside the try are wrapped here, and the original
            // exception is kept as the cause.
            throw new CaughtBipRuntimeException("Could not fetch projects data from Bioregister.", e);
        }
    }

    @Override
    public boolean isProjectRequired() {
        try {
            // The type name from Type.SEQUENCE fills the path, so a name t gives
            // /bioregister/api/t/info.
            final String typeName = Type.SEQUENCE.getBioregisterType();
            final HttpGet httpGet = new HttpGet(stateHolder.getBioregisterUrl() + String.format("/bioregister/api/%s/info", typeName) + "?token=" + stateHolder.getToken());
            final CloseableHttpResponse response = RestUtils.performRequest(httpGet);
            // the token is masked so it does not end up in the log
            logger.info("URL hit=" + httpGet.getRequestUri().replaceAll("token=[^&]*", "token=***"));
            final var code = response.getCode();
            logger.info("Result code=" + code);
            switch (code) {
                case HttpURLConnection.HTTP_OK:
                    final var requiredProjectResponse = objectMapper.readValue(response.getEntity().getContent(), RequiredProjectResponceDto.class);
                    // A response without a project object yields false, as does a project whose
                    // required flag is false. Only a present project marked required returns true.
                    return Optional.ofNullable(requiredProjectResponse.getProject()).map(RequiredProjectDto::isRequired).orElse(false);
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    final var errorResponse = RestUtils.getErrorResponse(response);
                    final String parsedErrorResponse = BioregisterHtmlExtractor.safelyExtractErrorResponse(errorResponse);
                    logger.warning("Authentication issue. Token either expired or is invalid. " + parsedErrorResponse);
                    // Same handling as in loadProjects: the token is cleared so a new one must be
                    // obtained.
                    stateHolder.removeToken();
                    throw new AuthenticationBipException(errorResponse);
                default:
                    throw new CaughtBipRuntimeException("Project field required check failed. "
                            + BioregisterHtmlExtractor.safelyExtractErrorResponse(RestUtils.getErrorResponse(response)));
            }
        } catch (IOException e) {
            throw new CaughtBipRuntimeException("Project field required check failed.", e);
        }
    }
}
