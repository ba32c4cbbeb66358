/*
 * Tests DefaultBulkXLSTemplateService against a WireMock HTTP stub, with a mocked StateHolder
 * supplying the token and the base URL. The active test stubs the template download path for a
 * custom sequence subtype and checks that the file name comes from the Content-disposition header.
 * The second test is disabled because it targets a real server and needs a real token inserted by
 * hand.
 */
package com.nordedex.bip.service;

import com.nordedex.bip.dto.SubTypeDto;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.bip.meta.Type;
import com.nordedex.bip.meta.XlsTemplateResponse;
import com.nordedex.bip.service.impl.DefaultBulkXLSTemplateService;
import com.github.tomakehurst.wiremock.client.WireMock;
import com.github.tomakehurst.wiremock.junit5.WireMockRuntimeInfo;
import com.github.tomakehurst.wiremock.junit5.WireMockTest;

import java.io.IOException;
import org.apache.commons.io.IOUtils;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;

import static com.github.tomakehurst.wiremock.client.WireMock.equalTo;
import static com.github.tomakehurst.wiremock.client.WireMock.get;
import static com.github.tomakehurst.wiremock.client.WireMock.ok;
import static com.github.tomakehurst.wiremock.client.WireMock.urlPathEqualTo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * Starts a WireMock server for each test and injects its runtime info as a test parameter.
 */
@WireMockTest
class DefaultBulkXLSTemplateServiceTest {

    private static final String TOKEN = "tokenValue";

    /**
     * Stubbing getToken and getBioregisterUrl controls where requests go and which token they
     * carry.
     */
    StateHolder stateHolder = mock(StateHolder.class);
    BulkXLSTemplateService bulkXLSTemplateService;

    @BeforeEach
    void before() {
        bulkXLSTemplateService = new DefaultBulkXLSTemplateService(stateHolder);
    }


    @Test
    void templateDownloadForCustomSubtype(WireMockRuntimeInfo wmRuntimeInfo) throws IOException {
        // The expected path embeds the subtype dbName AntigenSequences and the id ABB-00001 passed
        // to downloadXLSTemplate below.
        String downloadTemplateSubType = "/bioregister/api/Clone/AntigenSequences/template/download/ABB-00001";
        when(stateHolder.getToken()).thenReturn(TOKEN);
        WireMock wireMock = wmRuntimeInfo.getWireMock();
        SubTypeDto subType = new SubTypeDto();
        subType.setDbName("AntigenSequences");
        // The stub matches only when the token query parameter equals TOKEN. The body is arbitrary
        // resource bytes, since only the header is asserted.
        wireMock.register(get(urlPathEqualTo(downloadTemplateSubType))
                .withQueryParam("token", equalTo(TOKEN))
                .willReturn(ok().withBody(IOUtils.toByteArray(getClass().getClassLoader().getResource("example.gb")))
                        .withHeader("Content-disposition",
                                "attachment; filename=\"AntigenSequences_template.xlsx\"")));


        // Points the service at the local stub server.
        when(stateHolder.getBioregisterUrl()).thenReturn(wmRuntimeInfo.getHttpBaseUrl());
        XlsTemplateResponse result = bulkXLSTemplateService.downloadXLSTemplate("ABB-00001", Type.SEQUENCE, subType);
        assertNotEquals(null, result);
        // The name is the quoted filename value from the Content-disposition header.
        assertEquals("AntigenSequences_template.xlsx", result.getFileName());
    }

    /**
     * Disabled because it calls a remote host and requires a real token.
     */
    @Test
    @Disabled
    void templateDownload() {
        when(stateHolder.getToken()).thenReturn("InsertYourToken");
        when(stateHolder.getBioregisterUrl()).thenReturn("https://test-host-2.example");

        SubTypeDto subType = new SubTypeDto();
        subType.setDbName("YourCustomSequenceDbName");
        XlsTemplateResponse xlsTemplateResponse = bulkXLSTemplateService.downloadXLSTemplate("bioregisterId",
                Type.SEQUENCE, subType);

        assertNotNull(xlsTemplateResponse);
        System.out.println(xlsTemplateResponse);
    }

}
