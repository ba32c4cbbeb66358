/*
 * Runs clone and vector searches against a remote service. Each public finder builds a join point,
 * then either hands a closure to the ErrorInterceptor aspect or calls the matching static body
 * directly. Both bodies post a JSON body from SearchUtils, built from the query and offset, to the
 * base URL from StateHolder, with the token as a query parameter, and then branch on the status
 * code. A 200 reply is read as a DTO array, a 401 drops the token and throws
 * AuthenticationBipException, and any other code throws CaughtBipRuntimeException.
 */
package com.nordedex.bip.service.impl;

import com.nordedex.bip.aspect.ErrorInterceptor;
import com.nordedex.bip.dto.SequenceSearchDto;
import com.nordedex.bip.dto.VectorSearchDto;
import com.nordedex.bip.exception.AuthenticationBipException;
import com.nordedex.bip.exception.CaughtBipRuntimeException;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.bip.service.BioregisterSearchService;
import com.nordedex.bip.utils.BioregisterHtmlExtractor;
import com.nordedex.bip.utils.RestUtils;
import com.nordedex.bip.utils.SearchUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

public class DefaultBioregisterSearchService implements BioregisterSearchService {

    /**
     * Named after the runtime class. The static bodies log through the service instance passed to
     * them.
     */
    private final Logger logger = Logger.getLogger(this.getClass().getName());
    private final StateHolder stateHolder;
    private final ObjectMapper objectMapper;
    /**
     * Static parts describing each finder's signature. They are shared by every instance and
     * filled once by initJoinPoints.
     */
    private static JoinPoint.StaticPart sequenceSearchJoinPoint;
    private static JoinPoint.StaticPart vectorSearchJoinPoint;

    static {
        // Runs at class load, so both static parts are set before any finder passes them to
        // Factory.makeJP.
        initJoinPoints();
    }

    /**
     * Both collaborators are kept for the static bodies, which reach them through their service
     * argument rather than through this.
     */
    @Inject
    public DefaultBioregisterSearchService(StateHolder stateHolder, ObjectMapper objectMapper) {
        this.stateHolder = stateHolder;
        this.objectMapper = objectMapper;
    }

    @Override
    public SequenceSearchDto[] findSequencesInBioregister(String query, int offset) {
        try {
            // The service is passed as both this and target, and the offset is boxed so it fits
            // the join point's argument list.
            JoinPoint joinPoint = Factory.makeJP(sequenceSearchJoinPoint, this, this, query, Conversions.intObject(offset));
            // Route the call through the error handling aspect when it is active
            if (ErrorInterceptor.ajc$cflowCounter$0.isValid()) {
                ErrorInterceptor interceptor = ErrorInterceptor.aspectOf();
                // Slot order is fixed as 0 service, 1 query, 2 boxed offset and 3 join point.
                // SequenceSearchClosure reads these exact indices, so both sides must change
                // together.
                Object[] closureState = new Object[]{this, query, Conversions.intObject(offset), joinPoint};
                // Whatever errorHandler returns is cast to the array type, so it must be a
                // SequenceSearchDto array or null.
                return (SequenceSearchDto[]) interceptor.errorHandler(new SequenceSearchClosure(closureState)
                        .linkClosureAndJoinPoint(69648));
            }
            // Otherwise the body runs directly with the same arguments, without the aspect's error
            // handling.
            return sequencesSearchBody(this, query, offset, joinPoint);
        } catch (Throwable thrown) {
            // Any throwable from the aspect or the body, checked or not, leaves unwrapped. The
            // throw statement exists only for flow analysis, since rethrow never returns normally.
            throw rethrow(thrown);
        }
    }

    @Override
    public VectorSearchDto[] findVectorsInBioregister(String query, int offset) {
        try {
            JoinPoint joinPoint = Factory.makeJP(vectorSearchJoinPoint, this, this, query, Conversions.intObject(offset));
            // Route the call through the error handling aspect when it is active
            if (ErrorInterceptor.ajc$cflowCounter$0.isValid()) {
                ErrorInterceptor interceptor = ErrorInterceptor.aspectOf();
                // Uses the same slot order as the sequence finder, because VectorSearchClosure
                // reads the same indices.
                Object[] closureState = new Object[]{this, query, Conversions.intObject(offset), joinPoint};
                return (VectorSearchDto[]) interceptor.errorHandler(new VectorSearchClosure(closureState)
                        .linkClosureAndJoinPoint(69648));
            }
            return vectorsSearchBody(this, query, offset, joinPoint);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * These accessors expose the logger and collaborators, while the static bodies read the fields
     * directly.
     */
    public Logger getLogger() {
        return logger;
    }

    public StateHolder getStateHolder() {
        return stateHolder;
    }

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    /**
     * Requires the state holder to already hold a base URL and token. Both are concatenated into
     * the URL as they are, so a null value would appear as the text null.
     */
    static final SequenceSearchDto[] sequencesSearchBody(DefaultBioregisterSearchService service, String query, int offset,
            JoinPoint joinPoint) {
        try {
            // For a base URL B and token T, the request goes to
            // B/bioregister/api/clone/find?token=T.
            String url = service.stateHolder.getBioregisterUrl() + "/bioregister/api/clone/find?token=" + service.stateHolder.getToken();
            HttpPost httpPost = new HttpPost(url);
            httpPost.addHeader("Accept", ContentType.APPLICATION_JSON);
            httpPost.addHeader("Content-Type", ContentType.APPLICATION_JSON);
            // The body text comes from SearchUtils and is sent as UTF-8.
            httpPost.setEntity(new StringEntity(SearchUtils.generateCloneSearchRequestBody(query, offset), StandardCharsets.UTF_8));
            CloseableHttpResponse response = RestUtils.performRequest(httpPost);
            // The query string carries the token, so it is left out of the log
            service.logger.info("URL hit=" + httpPost.getRequestUri().replaceFirst("\\?.*$", ""));
            int statusCode = response.getCode();
            service.logger.info("Result code=" + statusCode);
            // Only 401 and 200 get their own handling. Every other status falls to default and is
            // treated as a failed search.
            switch (statusCode) {
                case 401: {
                    // The raw error body goes into the exception, while only the text extracted by
                    // BioregisterHtmlExtractor is logged. The token is dropped before throwing.
                    String errorResponse = RestUtils.getErrorResponse(response);
                    String parsedErrorResponse = BioregisterHtmlExtractor.safelyExtractErrorResponse(errorResponse);
                    service.logger.warning("Authentication issue. Token either expired or is invalid. " + parsedErrorResponse);
                    service.stateHolder.removeToken();
                    throw new AuthenticationBipException(errorResponse);
                }
                case 200: {
                    // The reply stream is mapped straight to a SequenceSearchDto array. A JSON []
                    // yields an empty array, and a body that is not an array makes Jackson throw
                    // an IOException, which is handled below.
                    return service.objectMapper.readValue(response.getEntity().getContent(), SequenceSearchDto[].class);
                }
                default: {
                    String errorResponse = RestUtils.getErrorResponse(response);
                    String parsedErrorResponse = BioregisterHtmlExtractor.safelyExtractErrorResponse(errorResponse);
                    // The message carries the extracted error text, not the raw body.
                    throw new CaughtBipRuntimeException("Sequences search failed" + parsedErrorResponse);
                }
            }
        } catch (IOException e) {
            // Failures while sending, reading or mapping the reply that surface as IOException are
            // wrapped, with the cause kept.
            throw new CaughtBipRuntimeException("Could not perform sequences search", e);
        }
    }

    /**
     * Mirrors sequencesSearchBody for vectors. It posts to B/bioregister/api/vector/find?token=T
     * with a body from generateVectorSearchRequestBody and maps a 200 reply to a VectorSearchDto
     * array.
     */
    static final VectorSearchDto[] vectorsSearchBody(DefaultBioregisterSearchService service, String query, int offset,
            JoinPoint joinPoint) {
        try {
            String url = service.stateHolder.getBioregisterUrl() + "/bioregister/api/vector/find?token=" + service.stateHolder.getToken();
            HttpPost httpPost = new HttpPost(url);
            httpPost.addHeader("Accept", ContentType.APPLICATION_JSON);
            httpPost.addHeader("Content-Type", ContentType.APPLICATION_JSON);
            httpPost.setEntity(new StringEntity(SearchUtils.generateVectorSearchRequestBody(query, offset), StandardCharsets.UTF_8));
            CloseableHttpResponse response = RestUtils.performRequest(httpPost);
            // The query string carries the token, so it is left out of the log
            service.logger.info("URL hit=" + httpPost.getRequestUri().replaceFirst("\\?.*$", ""));
            int statusCode = response.getCode();
            service.logger.info("Result code=" + statusCode);
            switch (statusCode) {
                case 401: {
                    String errorResponse = RestUtils.getErrorResponse(response);
                    String parsedErrorResponse = BioregisterHtmlExtractor.safelyExtractErrorResponse(errorResponse);
                    service.logger.warning("Authentication issue. Token either expired or is invalid. " + parsedErrorResponse);
                    service.stateHolder.removeToken();
                    throw new AuthenticationBipException(errorResponse);
                }
                case 200: {
                    return service.objectMapper.readValue(response.getEntity().getContent(), VectorSearchDto[].class);
                }
                default: {
                    String errorResponse = RestUtils.getErrorResponse(response);
                    String parsedErrorResponse = BioregisterHtmlExtractor.safelyExtractErrorResponse(errorResponse);
                    throw new CaughtBipRuntimeException("Vectors search failed" + parsedErrorResponse);
                }
            }
        } catch (IOException e) {
            throw new CaughtBipRuntimeException("Could not perform vectors search", e);
        }
    }

    /**
     * Builds one static part per finder from its name, parameter types, parameter names and return
     * type. These strings must stay in step with the finder declarations for the join points to
     * describe them.
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("DefaultBioregisterSearchService.java", DefaultBioregisterSearchService.class);
        sequenceSearchJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "findSequencesInBioregister",
                "com.nordedex.bip.service.impl.DefaultBioregisterSearchService", "java.lang.String:int",
                "query:offset", "", "[Lcom.nordedex.bip.dto.SequenceSearchDto;"), 42);
        vectorSearchJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "findVectorsInBioregister",
                "com.nordedex.bip.service.impl.DefaultBioregisterSearchService", "java.lang.String:int",
                "query:offset", "", "[Lcom.nordedex.bip.dto.VectorSearchDto;"), 75);
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so nothing is checked at run time and the original throwable
        // propagates as it is. Each caller lets T be inferred as an unchecked type.
        throw (T) thrown;
    }
}
