/*
 * Calls the Bioregister REST API for resource subtypes, type and subtype fields, the server
 * version, vector records and file uploads. Each public method builds a path. url() then prefixes
 * the state holder's server URL and appends its token as a query parameter. read() sends the
 * request and turns a 200 answer into the requested class. The version call serves two purposes:
 * it is the token check in isTokenValid and the basis of the search-API version gate. The state
 * holder is the only shared state, and read() may remove its token.
 */
package com.nordedex.bip.service.impl;

import com.nordedex.bip.config.ApiConstants;
import com.nordedex.bip.dto.FieldDto;
import com.nordedex.bip.dto.FieldResponseDto;
import com.nordedex.bip.dto.SubTypeDto;
import com.nordedex.bip.dto.UploadResponseDto;
import com.nordedex.bip.dto.VectorRecordInfoDto;
import com.nordedex.bip.exception.AuthenticationBipException;
import com.nordedex.bip.exception.CaughtBipRuntimeException;
import com.nordedex.bip.exception.UncaughtBipRuntimeException;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.bip.meta.Type;
import com.nordedex.bip.model.SubType;
import com.nordedex.bip.model.TypeSubtypeHolder;
import com.nordedex.bip.service.MetadataService;
import com.nordedex.bip.utils.BioregisterHtmlExtractor;
import com.nordedex.bip.utils.RestUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.ParseException;

/**
 * Bioregister metadata calls with the URL and token from the state holder. A 401 drops the token
 * and throws AuthenticationBipException; any other failed status throws
 * CaughtBipRuntimeException, and a server that cannot be reached throws
 * UncaughtBipRuntimeException.
 */
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class DefaultMetadataService implements MetadataService {

    /**
     * Servers from this version on answer the search API.
     */
    private static final int[] V2_VERSION = {6, 1};

    private final Logger logger = Logger.getLogger(getClass().getName());

    /**
     * The URL and token are read afresh on every request, so a new login applies to the next call.
     * read() removes the token on a 401.
     */
    private final StateHolder stateHolder;
    /**
     * Parses JSON answers and also reshapes the loosely typed field entries in getSubtypeFields.
     */
    private final ObjectMapper objectMapper;

    /**
     * The subtypes of the sequence and vector types; the root types themselves and the other
     * resource types are left out.
     */
    @Override
    public List<SubTypeDto> getSubtypes() {
        // The server answers with every resource type; the filter below keeps only the wanted
        // ones.
        SubTypeDto[] resourceTypes = read(new HttpGet(url(ApiConstants.ENTITY_TYPES)), "Resource types fetch failed. ", SubTypeDto[].class);
        // An entry whose owning class maps to no Type (findByBioregisterType returns null) is
        // dropped.
        return Arrays.stream(resourceTypes)
                .filter(subType -> Type.findByBioregisterType(subType.getOwningClass()) != null)
                .collect(Collectors.toList());
    }

    @Override
    public UploadResponseDto upload(File xlsFile) {
        // A multipart body with one part named "file". It carries the file's own name and is sent
        // as octet-stream whatever the extension.
        HttpPost httpPost = new HttpPost(url(ApiConstants.FILE_UPLOAD));
        httpPost.setEntity(MultipartEntityBuilder.create()
                .addBinaryBody("file", xlsFile, ContentType.APPLICATION_OCTET_STREAM, xlsFile.getName())
                .build());
        return read(httpPost, "File upload failed. ", UploadResponseDto.class);
    }

    /**
     * The fields of a type, or of one of its subtypes when subTypeDto is given. Each field of the
     * answer is keyed by its code.
     */
    @Override
    public TypeSubtypeHolder getSubtypeFields(Type type, SubTypeDto subTypeDto) {
        // Without a subtype the path names only the type. With one, the path also carries the
        // subtype's database name, not its display name.
        String path = subTypeDto == null
                ? String.format(ApiConstants.TYPE_INFO, type.getBioregisterType())
                : String.format(ApiConstants.SUBTYPE_INFO, type.getBioregisterType(), subTypeDto.getDbName());
        FieldResponseDto fieldResponse = read(new HttpGet(url(path)), "Fields fetch failed. ", FieldResponseDto.class);
        List<FieldDto> fields = new ArrayList<>();
        // Each entry maps a field code to a raw object. A key missing from that object leaves the
        // matching FieldDto property null, because the casts pass null through.
        fieldResponse.getFields().forEach((code, value) -> {
            Map<String, Object> field = objectMapper.convertValue(value, new TypeReference<>() {});
            // Options are kept only when the server sends a JSON array and are converted to
            // integers. An array [3, 7] becomes [3, 7]; any other value, such as a string, gives
            // null.
            fields.add(FieldDto.builder()
                    .code(code)
                    .name((String) field.get("name"))
                    .type((String) field.get("type"))
                    .required((Boolean) field.get("required"))
                    .many((Boolean) field.get("many"))
                    .options(field.get("options") instanceof List
                            ? objectMapper.convertValue(field.get("options"), new TypeReference<ArrayList<Integer>>() {})
                            : null)
                    .build());
        });
        // The subtype is null for root-type fields. Otherwise it is built from the DTO's id and
        // name, which are the two values SubType compares by.
        SubType subType = subTypeDto == null ? null : new SubType(subTypeDto.getId(), subTypeDto.getName());
        return new TypeSubtypeHolder(type, subType, fields, fieldResponse.isCanView(), fieldResponse.isCanCreate());
    }

    /**
     * No server or no token is no valid token, and a token the server refuses is dropped.
     */
    @Override
    public boolean isTokenValid() {
        // With no URL or token there is nothing to check, so false comes back without a request,
        // for example right after a 401 has removed the token.
        if (StringUtils.isBlank(stateHolder.getBioregisterUrl()) || StringUtils.isBlank(stateHolder.getToken())) {
            return false;
        }
        try {
            // Any authenticated call would do; the version endpoint is the cheapest here. A 401
            // inside read() has already removed the token, so returning false also leaves the
            // state logged out.
            getVersion();
            return true;
        } catch (AuthenticationBipException e) {
            return false;
        } catch (CaughtBipRuntimeException e) {
            // A failure other than 401 says nothing about the token, so it is rethrown as an
            // uncaught error instead of answering true or false.
            throw new UncaughtBipRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public boolean isBioregisterVersionSupportsV2() {
        // Takes the first "digits.digits" pair in the version text. "6.1.2" gives 6 and 1
        // (supported), "5.9" is not supported, and "7.0" is supported. Text without such a pair
        // answers false.
        Matcher matcher = Pattern.compile("(\\d+)\\.(\\d+)").matcher(getVersion());
        if (!matcher.find()) {
            return false;
        }
        int major = Integer.parseInt(matcher.group(1));
        int minor = Integer.parseInt(matcher.group(2));
        // Major decides first; the minor only counts when the major equals 6.
        return major > V2_VERSION[0] || (major == V2_VERSION[0] && minor >= V2_VERSION[1]);
    }

    @Override
    public VectorRecordInfoDto getVectorInfoByBioregisterId(String bioregisterRecordId) {
        // The type path with the vector type name in lower case, followed by "/" and the record
        // ID, which is appended as given.
        String path = String.format(ApiConstants.TYPE, Type.VECTOR.getBioregisterType().toLowerCase()) + "/" + bioregisterRecordId;
        return read(new HttpGet(url(path)), "Vector fetch failed. ", VectorRecordInfoDto.class);
    }

    private String getVersion() {
        // With String.class, read() returns the raw body without JSON parsing.
        return read(new HttpGet(url(ApiConstants.VERSION)), "Version check failed. ", String.class);
    }

    private String url(String path) {
        // The token travels in the query string, which is why read() masks it before logging. The
        // path and token are joined as given, without encoding.
        return stateHolder.getBioregisterUrl() + path + "?token=" + stateHolder.getToken();
    }

    /**
     * Sends the request and reads a 200 answer as the given class, or as the plain body for
     * String.
     */
    private <T> T read(HttpUriRequestBase request, String failureMessage, Class<T> resultClass) {
        // try-with-resources closes the response on every path, including the exceptions thrown
        // from the switch.
        try (CloseableHttpResponse response = RestUtils.performRequest(request)) {
            // the token is masked so it does not end up in the log
            logger.info("URL hit=" + request.getRequestUri().replaceAll("token=[^&]*", "token=***"));
            int code = response.getCode();
            logger.info("Result code=" + code);
            switch (code) {
                case HttpURLConnection.HTTP_OK:
                    String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                    // Jackson's parse errors are IOExceptions, so a body that does not match
                    // resultClass also ends in the catch below.
                    return resultClass == String.class ? resultClass.cast(body) : objectMapper.readValue(body, resultClass);
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    String errorResponse = RestUtils.getErrorResponse(response);
                    logger.warning("Authentication issue. Token either expired or is invalid. "
                            + BioregisterHtmlExtractor.safelyExtractErrorResponse(errorResponse));
                    // Removing the token before throwing makes the next isTokenValid answer false
                    // without a request, which sends the user to log in again.
                    stateHolder.removeToken();
                    throw new AuthenticationBipException(errorResponse);
                default:
                    // Each failureMessage ends with a space, so the extracted server error reads
                    // on after it.
                    throw new CaughtBipRuntimeException(failureMessage
                            + BioregisterHtmlExtractor.safelyExtractErrorResponse(RestUtils.getErrorResponse(response)));
            }
        } catch (IOException | ParseException | IllegalArgumentException e) {
            // I/O, HTTP parsing and argument failures during the exchange all become one uncaught
            // error that names the configured server URL.
            throw new UncaughtBipRuntimeException("Could not reach the Bioregister server at " + stateHolder.getBioregisterUrl(), e);
        }
    }
}
