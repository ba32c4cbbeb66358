/*
 * Checks the registration URLs that DefaultUriConstructorService builds from a mocked StateHolder.
 * The selected type picks the path: clone/uploadSequences for sequences and vector/create for
 * vectors. The selected subtype decides whether a type parameter, a subType.id parameter or
 * neither is added. The upload id, the token and the noTopBar and noBottomBar flags follow in
 * every expected URL. A subtype without a type must raise CaughtBipRuntimeException.
 */
package com.nordedex.bip.utils;

import com.nordedex.bip.exception.CaughtBipRuntimeException;
import com.nordedex.bip.meta.SequenceType;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.bip.meta.Type;
import com.nordedex.bip.meta.TypeHolder;
import com.nordedex.bip.model.SubType;
import com.nordedex.bip.service.UriConstructorService;
import com.nordedex.bip.service.impl.DefaultUriConstructorService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DefaultUriConstructorServiceTest {

    private static final Long UPLOAD_ID = 123343L;
    private static final String BIOREGISTER_COM = "https://test-bioregister.com";
    private static final String TOKEN = "123";
    /**
     * Field initializers run once per test instance, and JUnit 5 creates one instance per test
     * method by default, so each test gets a fresh mock with no leftover stubbing.
     */
    StateHolder stateHolder = mock(StateHolder.class);

    UriConstructorService uriConstructorService;

    @BeforeEach
    void before() {
        uriConstructorService = new DefaultUriConstructorService(stateHolder);
    }

    @Test
    void constructSequenceUrl_defaultType() {
        when(stateHolder.getSelectedType()).thenReturn(new TypeHolder(Type.SEQUENCE));
        // CODING_DNA is a standard SequenceType, so the expected URL carries its type number as
        // type= rather than as a subType.id.
        when(stateHolder.getSelectedSubType()).thenReturn(
                new SubType(SequenceType.CODING_DNA.getTypeNum(), SequenceType.CODING_DNA.getName()));
        when(stateHolder.getBioregisterUrl()).thenReturn(BIOREGISTER_COM);
        when(stateHolder.getToken()).thenReturn(TOKEN);

        String url = uriConstructorService.getEntityRegistrationUrl(UPLOAD_ID);
        assertEquals("https://test-bioregister.com/bioregister/clone/uploadSequences?type=0&uploadId=123343&token=123&noTopBar&noBottomBar", url);
    }

    @Test
    void constructSequenceUrl_withCustomSubType() {
        when(stateHolder.getSelectedType()).thenReturn(new TypeHolder(Type.SEQUENCE));
        // Unlike the CODING_DNA case, the expected URL sends this custom subtype by its id, as
        // subType.id=9.
        when(stateHolder.getSelectedSubType()).thenReturn(
                new SubType(9, "RNA custom"));
        when(stateHolder.getBioregisterUrl()).thenReturn(BIOREGISTER_COM);
        when(stateHolder.getToken()).thenReturn(TOKEN);

        String url = uriConstructorService.getEntityRegistrationUrl(UPLOAD_ID);
        assertEquals("https://test-bioregister.com/bioregister/clone/uploadSequences?subType.id=9&uploadId=123343&token=123&noTopBar&noBottomBar", url);
    }


    @Test
    void constructVectorUrl() {
        // getSelectedSubType is not stubbed here, so the Mockito mock returns null and the
        // expected URL has no subtype parameter.
        when(stateHolder.getSelectedType()).thenReturn(new TypeHolder(Type.VECTOR));
        when(stateHolder.getBioregisterUrl()).thenReturn(BIOREGISTER_COM);
        when(stateHolder.getToken()).thenReturn(TOKEN);

        String url = uriConstructorService.getEntityRegistrationUrl(UPLOAD_ID);
        assertEquals("https://test-bioregister.com/bioregister/vector/create?uploadId=123343&token=123&noTopBar&noBottomBar", url);
    }

    @Test
    void constructVectorUrl_withCustomSubType() {
        when(stateHolder.getSelectedType()).thenReturn(new TypeHolder(Type.VECTOR));
        when(stateHolder.getSelectedSubType()).thenReturn(new SubType(7, "Vector custom"));
        when(stateHolder.getBioregisterUrl()).thenReturn(BIOREGISTER_COM);
        when(stateHolder.getToken()).thenReturn(TOKEN);

        String url = uriConstructorService.getEntityRegistrationUrl(UPLOAD_ID);
        assertEquals("https://test-bioregister.com/bioregister/vector/create?subType.id=7&uploadId=123343&token=123&noTopBar&noBottomBar", url);
    }

    @Test
    void subtypeWithoutTypeGivesTheError() {
        // getSelectedType is left unstubbed and so returns null, leaving a subtype without a type,
        // which must fail.
        when(stateHolder.getSelectedSubType()).thenReturn(new SubType(7, "Vector custom"));
        when(stateHolder.getBioregisterUrl()).thenReturn(BIOREGISTER_COM);

        assertThrows(CaughtBipRuntimeException.class, () -> uriConstructorService.getEntityRegistrationUrl(UPLOAD_ID));
    }
}
