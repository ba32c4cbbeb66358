/*
 * Exercises DefaultMetadataService over HTTP against a WireMock stub, with a mocked StateHolder
 * providing the token and base URL and a plain Jackson ObjectMapper. Two active tests run. The
 * first checks that the resource-type payload yields four subtypes in a fixed order. The second
 * checks the upload id returned for a file upload. The disabled tests call a remote host for
 * upload, vector info, subtype fields and version support, and need a real token.
 */
package com.nordedex.bip.service;

import com.nordedex.bip.dto.SubTypeDto;
import com.nordedex.bip.dto.UploadResponseDto;
import com.nordedex.bip.dto.VectorRecordInfoDto;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.bip.meta.Type;
import com.nordedex.bip.model.TypeSubtypeHolder;
import com.nordedex.bip.service.impl.DefaultMetadataService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.tomakehurst.wiremock.client.WireMock;
import com.github.tomakehurst.wiremock.junit5.WireMockRuntimeInfo;
import com.github.tomakehurst.wiremock.junit5.WireMockTest;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;

import static com.github.tomakehurst.wiremock.client.WireMock.equalTo;
import static com.github.tomakehurst.wiremock.client.WireMock.get;
import static com.github.tomakehurst.wiremock.client.WireMock.ok;
import static com.github.tomakehurst.wiremock.client.WireMock.post;
import static com.github.tomakehurst.wiremock.client.WireMock.urlPathEqualTo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

@WireMockTest
class DefaultMetadataServiceWebTest {

    private static final String TOKEN = "tokenValue";
    /**
     * Stub path for the subtype listing request.
     */
    private static final String RESOURCES_TYPES = "/bioregister/api/resourceType";
    /**
     * Stub path for the file upload POST.
     */
    private static final String FILE_UPLOAD = "/bioregister/api/vector/fileUpload";

    StateHolder stateHolder = mock(StateHolder.class);
    ObjectMapper objectMapper;
    MetadataService metadataService;

    @BeforeEach
    void before() {
        objectMapper = new ObjectMapper();
        // The mapper is passed to the service together with the state holder.
        metadataService = new DefaultMetadataService(stateHolder, objectMapper);
    }


    @Test
    void subTypesRequestSuccessfulAndFiltered(WireMockRuntimeInfo wmRuntimeInfo) {
        when(stateHolder.getToken()).thenReturn(TOKEN);
        WireMock wireMock = wmRuntimeInfo.getWireMock();
        // Serves resourcesTypePayload.json from WireMock's __files folder, and only when the token
        // query parameter matches.
        wireMock.register(get(urlPathEqualTo(RESOURCES_TYPES))
                .withQueryParam("token", equalTo(TOKEN))
                .willReturn(ok().withBodyFile("resourcesTypePayload.json")));
        when(stateHolder.getBioregisterUrl()).thenReturn(wmRuntimeInfo.getHttpBaseUrl());
        List<SubTypeDto> result = metadataService.getSubtypes();
        assertNotEquals(null, result);
        // The expected count of four depends on the contents of the fixture payload.
        assertEquals(4, result.size());
        SubTypeDto seqSubType = SubTypeDto.builder()
                .id(1).name("sequence_jdoe").dbName("SEQUENCE_JDOE").owningClass("Clone").canCreate(true).canView(true).build();
        // Builder equality checks id, both names, owning class and both permission flags of the
        // first entry.
        assertEquals(seqSubType, result.get(0));

        SubTypeDto vectorSubType = SubTypeDto.builder()
                .id(3).name("vector_jdoe").dbName("VECTOR_JDOE").owningClass("Vector").canCreate(true).canView(true).build();
        // The third entry is expected to be the vector subtype with id 3.
        assertEquals(vectorSubType, result.get(2));
    }

    @Test
    void localUploadCall_success(WireMockRuntimeInfo wmRuntimeInfo) throws URISyntaxException {
        when(stateHolder.getToken()).thenReturn(TOKEN);
        WireMock wireMock = wmRuntimeInfo.getWireMock();
        // The stubbed body is JSON holding a single uploadId.
        wireMock.register(post(urlPathEqualTo(FILE_UPLOAD))
                .withQueryParam("token", equalTo(TOKEN))
                .willReturn(ok().withBody("{\n" +
                        "    \"uploadId\": 1644582027476\n" +
                        "}")));

        when(stateHolder.getBioregisterUrl()).thenReturn(wmRuntimeInfo.getHttpBaseUrl());
        URL res = getClass().getClassLoader().getResource("example.gb");
        // Converting the classpath URL to a File works only while example.gb is a plain file on
        // disk, not an entry inside a jar.
        File file = Paths.get(res.toURI()).toFile();
        UploadResponseDto result = metadataService.upload(file);

        assertNotEquals(null, result);
        // 1644582027476 exceeds the int range, so the upload id has to survive parsing as a long.
        assertEquals(1644582027476L,result.getUploadId());
    }

    /**
     * These disabled tests call a live host and need a real token inserted by hand.
     */
    @Test
    @Disabled
    void remoteUploadCall() throws URISyntaxException {
        when(stateHolder.getToken()).thenReturn("insertYourTokenHere");
        when(stateHolder.getBioregisterUrl()).thenReturn("https://test-host-1.example");
        URL res = getClass().getClassLoader().getResource("example.gb");
        File file = Paths.get(res.toURI()).toFile();
        UploadResponseDto uploadResponseDto = metadataService.upload(file);
        assertNotNull(uploadResponseDto);
        System.out.println(uploadResponseDto.getUploadId());

    }

    @Test
    @Disabled
    void remoteVectorInfoCall() {
        when(stateHolder.getToken()).thenReturn("insertYourTokenHere");
        when(stateHolder.getBioregisterUrl()).thenReturn("https://test-host-1.example");
        VectorRecordInfoDto vectorRecordInfoDto = metadataService.getVectorInfoByBioregisterId("1");
        assertNotNull(vectorRecordInfoDto);
        System.out.println(vectorRecordInfoDto);
    }

    @Test
    @Disabled
    void remoteFieldsCall() {
        when(stateHolder.getToken()).thenReturn("insertYourTokenHere");
        when(stateHolder.getBioregisterUrl()).thenReturn("https://test-host-1.example");
        // Requests the fields for SEQUENCE with no subtype.
        TypeSubtypeHolder typeSubtypeHolder = metadataService.getSubtypeFields(Type.SEQUENCE, null);
        assertNotNull(typeSubtypeHolder);
        System.out.println(typeSubtypeHolder);
    }

    @Test
    @Disabled
    void remoteVersionsCall() {
        when(stateHolder.getToken()).thenReturn("insertYourTokenHere");
        when(stateHolder.getBioregisterUrl()).thenReturn("https://test-host-1.example");
        // Expects the remote server to report support for the V2 API.
        boolean isSupported  = metadataService.isBioregisterVersionSupportsV2();
        assertTrue(isSupported);
        System.out.println(isSupported);
    }
}
