/*
 * Exercises DefaultTypeFilteringService.getSubtypes against a mocked MetadataService and
 * StateHolder, and checks which subtypes the returned map groups under each type. Each test first
 * stubs the subtype list, then stubs getSubtypeFields once for each type with a null subtype and
 * once for each subtype DTO, and sets how many documents the StateHolder reports as selected.
 * After one call to the service, the test verifies how many field lookups happened and inspects
 * the map keyed by TypeHolder. The mocks are instance fields, and JUnit Jupiter creates a new test
 * instance per method by default, so stubs and call counts do not carry over between tests.
 */
package com.nordedex.bip.service;

import com.nordedex.bip.dto.FieldDto;
import com.nordedex.bip.dto.SubTypeDto;
import com.nordedex.bip.exception.CaughtBipRuntimeException;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.bip.meta.Type;
import com.nordedex.bip.meta.TypeHolder;
import com.nordedex.bip.model.SubType;
import com.nordedex.bip.model.TypeSubtypeHolder;
import com.nordedex.bip.service.impl.DefaultTypeFilteringService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import static com.nordedex.bip.meta.Type.SEQUENCE;
import static com.nordedex.bip.meta.Type.VECTOR;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class DefaultTypeFilteringServiceTest {

    MetadataService metadataService = mock(MetadataService.class);
    StateHolder stateHolder = mock(StateHolder.class);
    AnnotatedPluginDocument annotatedPluginDocument = mock(AnnotatedPluginDocument.class);
    /**
     * The service is built directly from the two mocks, so every subtype list, field lookup and
     * document count it sees comes from the stubs in the running test.
     */
    TypeFilteringService typeFilteringService = new DefaultTypeFilteringService(metadataService, stateHolder);

    @Test
    void subTypesRequestSuccessfulAndFiltered_singleDocument() {

        // Six subtype DTOs: four are owned by "Clone", one by "Vector" and one by "Transfection".
        // Only seqSubTypeDtoInvisible has canCreate false, and every DTO can be viewed.
        SubTypeDto seqSubTypeDto = SubTypeDto.builder().id(1).name("sequence_jdoe").dbName("SEQUENCE_JDOE").owningClass("Clone").canCreate(true).canView(true).build();
        SubTypeDto seqSubTypeDtoRequired = SubTypeDto.builder().id(2).name("sequence_jdoe_required").dbName("SEQUENCE_JDOE_REQUIRED").owningClass("Clone").canCreate(true).canView(true).build();
        SubTypeDto seqSubTypeDtoException = SubTypeDto.builder().id(3).name("sequence_jdoe_will_cause_exceptions").dbName("SEQUENCE_JDOE_WILL_CAUSE").owningClass("Clone").canCreate(true).canView(true).build();
        SubTypeDto seqSubTypeDtoInvisible = SubTypeDto.builder().id(4).name("sequence_jdoe_cant_create").dbName("SEQUENCE_JDOE_CANT_CREATE").owningClass("Clone").canCreate(false).canView(true).build();
        SubTypeDto vectorSubTypeDto = SubTypeDto.builder().id(5).name("vector_jdoe").dbName("VECTOR_JDOE").owningClass("Vector").canCreate(true).canView(true).build();
        SubTypeDto tranSubTypeDto = SubTypeDto.builder().id(6).name("transfection_jdoe").dbName("TRANSFECTION_JDOE").owningClass("Transfection").canCreate(true).canView(true).build();

        // The service receives the subtypes from the metadata service in this list order.
        when(metadataService.getSubtypes()).thenReturn(Arrays.asList(seqSubTypeDto, seqSubTypeDtoRequired,
                seqSubTypeDtoException, seqSubTypeDtoInvisible, vectorSubTypeDto, tranSubTypeDto));

        // The call with a null subtype is stubbed apart from the per-subtype calls. It returns an
        // empty field list with both trailing flags true.
        when(metadataService.getSubtypeFields(SEQUENCE, null)).thenReturn(
                new TypeSubtypeHolder(SEQUENCE, null, List.of(), true, true));
        // This subtype mixes one required field and one optional field, while the next stub has
        // two required fields.
        when(metadataService.getSubtypeFields(SEQUENCE, seqSubTypeDto)).thenReturn(
                new TypeSubtypeHolder(SEQUENCE, new SubType(1, "sequence_jdoe"),
                        List.of(FieldDto.builder().name("Project").type("String").required(Boolean.TRUE).build(),
                                FieldDto.builder().name("non-required").type("Boolean").required(Boolean.FALSE).build()), true, true));
        when(metadataService.getSubtypeFields(SEQUENCE, seqSubTypeDtoRequired)).thenReturn(
                new TypeSubtypeHolder(SEQUENCE, new SubType(3, "sequence_jdoe_required"),
                        List.of(FieldDto.builder().name("Project").type("String").required(Boolean.TRUE).build(),
                                FieldDto.builder().name("Custom_field").type("String").required(Boolean.TRUE).build()), true, true));
        // Stubbed to throw, so any path that asks for this subtype's fields receives a
        // CaughtBipRuntimeException. The test still expects getSubtypes to return a non-null map.
        when(metadataService.getSubtypeFields(SEQUENCE, seqSubTypeDtoException)).thenThrow(CaughtBipRuntimeException.class);
        // Only this subtype's DTO has canCreate false; the holder it returns has one required
        // field and both flags true.
        when(metadataService.getSubtypeFields(SEQUENCE, seqSubTypeDtoInvisible)).thenReturn(
                new TypeSubtypeHolder(SEQUENCE, new SubType(4, "sequence_jdoe_invisible"),
                        List.of(FieldDto.builder().name("Project").type("String").required(Boolean.TRUE).build()), true, true));

        when(metadataService.getSubtypeFields(Type.VECTOR, null)).thenReturn(
                new TypeSubtypeHolder(VECTOR, null, List.of(), true, true));
        when(metadataService.getSubtypeFields(Type.VECTOR, vectorSubTypeDto)).thenReturn(
                new TypeSubtypeHolder(VECTOR, new SubType(5, "vector_jdoe"),
                        List.of(FieldDto.builder().name("Project").type("String").required(Boolean.TRUE).build()), true, true));

        // A single selected document; the bulk test below differs from this one only by passing
        // this mock twice.
        when(stateHolder.getAnnotatedPluginDocuments()).thenReturn(new AnnotatedPluginDocument[]{annotatedPluginDocument});

        // getSubtypes returns a wrapper, and only its type-to-subtypes map is inspected.
        Map<TypeHolder, List<SubType>> result = typeFilteringService.getSubtypes().getTypeListMap();
        Assertions.assertNotEquals(null, result);
        // any() also matches null, so the expected count of 2 includes lookups made with a null
        // subtype. Any other number of field lookups for one document fails the test.
        verify(metadataService, times(2)).getSubtypeFields(any(), any());

        // Only the SEQUENCE and VECTOR keys are expected, so transfection_jdoe must not produce an
        // entry of its own.
        Assertions.assertEquals(2, result.keySet().size());
        // Each lookup builds a fresh TypeHolder, so it finds an entry only if the map treats
        // TypeHolder(SEQUENCE) as the same key the service stored. In the same way, contains and
        // assertEquals rely on SubType comparing equal by its values. With one document the
        // SEQUENCE list is expected to hold 8 entries, including sequence_jdoe with id 1.
        Assertions.assertEquals(8, result.get(new TypeHolder(SEQUENCE)).size());
        SubType seqSubType = new SubType(Integer.valueOf(1), "sequence_jdoe");
        Assertions.assertTrue(result.get(new TypeHolder(SEQUENCE)).contains(seqSubType));

        SubType vectorSubType = new SubType(Integer.valueOf(5), "vector_jdoe");
        // VECTOR is expected to hold exactly one subtype, vector_jdoe with id 5, at index 0.
        Assertions.assertEquals(1, result.get(new TypeHolder(VECTOR)).size());
        Assertions.assertEquals(vectorSubType, result.get(new TypeHolder(VECTOR)).get(0));
    }

    /**
     * Uses the same DTOs and stubs as the single-document test. Two documents are selected instead
     * of one, and that alone is expected to change the lookup count and the size of the SEQUENCE
     * list.
     */
    @Test
    void subTypesRequestSuccessfulAndFiltered_bulkDocuments() {

        SubTypeDto seqSubTypeDto = SubTypeDto.builder().id(1).name("sequence_jdoe").dbName("SEQUENCE_JDOE").owningClass("Clone").canCreate(true).canView(true).build();
        SubTypeDto seqSubTypeDtoRequired = SubTypeDto.builder().id(2).name("sequence_jdoe_required").dbName("SEQUENCE_JDOE_REQUIRED").owningClass("Clone").canCreate(true).canView(true).build();
        SubTypeDto seqSubTypeDtoException = SubTypeDto.builder().id(3).name("sequence_jdoe_will_cause_exceptions").dbName("SEQUENCE_JDOE_WILL_CAUSE").owningClass("Clone").canCreate(true).canView(true).build();
        SubTypeDto seqSubTypeDtoInvisible = SubTypeDto.builder().id(4).name("sequence_jdoe_cant_create").dbName("SEQUENCE_JDOE_CANT_CREATE").owningClass("Clone").canCreate(false).canView(true).build();
        SubTypeDto vectorSubTypeDto = SubTypeDto.builder().id(5).name("vector_jdoe").dbName("VECTOR_JDOE").owningClass("Vector").canCreate(true).canView(true).build();
        SubTypeDto tranSubTypeDto = SubTypeDto.builder().id(6).name("transfection_jdoe").dbName("TRANSFECTION_JDOE").owningClass("Transfection").canCreate(true).canView(true).build();

        when(metadataService.getSubtypes()).thenReturn(Arrays.asList(seqSubTypeDto, seqSubTypeDtoRequired,
                seqSubTypeDtoException, seqSubTypeDtoInvisible, vectorSubTypeDto, tranSubTypeDto));

        when(metadataService.getSubtypeFields(SEQUENCE, null)).thenReturn(
                new TypeSubtypeHolder(SEQUENCE, null, List.of(), true, true));
        when(metadataService.getSubtypeFields(SEQUENCE, seqSubTypeDto)).thenReturn(
                new TypeSubtypeHolder(SEQUENCE, new SubType(1, "sequence_jdoe"),
                        List.of(FieldDto.builder().name("Project").type("String").required(Boolean.TRUE).build(),
                                FieldDto.builder().name("non-required").type("Boolean").required(Boolean.FALSE).build()), true, true));
        when(metadataService.getSubtypeFields(SEQUENCE, seqSubTypeDtoRequired)).thenReturn(
                new TypeSubtypeHolder(SEQUENCE, new SubType(3, "sequence_jdoe_required"),
                        List.of(FieldDto.builder().name("Project").type("String").required(Boolean.TRUE).build(),
                                FieldDto.builder().name("Custom_field").type("String").required(Boolean.TRUE).build()), true, true));
        when(metadataService.getSubtypeFields(SEQUENCE, seqSubTypeDtoException)).thenThrow(CaughtBipRuntimeException.class);
        when(metadataService.getSubtypeFields(SEQUENCE, seqSubTypeDtoInvisible)).thenReturn(
                new TypeSubtypeHolder(SEQUENCE, new SubType(4, "sequence_jdoe_invisible"),
                        List.of(FieldDto.builder().name("Project").type("String").required(Boolean.TRUE).build()), true, true));

        when(metadataService.getSubtypeFields(Type.VECTOR, null)).thenReturn(
                new TypeSubtypeHolder(VECTOR, null, List.of(), true, true));
        when(metadataService.getSubtypeFields(Type.VECTOR, vectorSubTypeDto)).thenReturn(
                new TypeSubtypeHolder(VECTOR, new SubType(5, "vector_jdoe"),
                        List.of(FieldDto.builder().name("Project").type("String").required(Boolean.TRUE).build()), true, true));

        // The same mock appears twice, so the service counts two selected documents even though
        // both entries are one object.
        when(stateHolder.getAnnotatedPluginDocuments()).thenReturn(new AnnotatedPluginDocument[]{annotatedPluginDocument,
                annotatedPluginDocument});

        Map<TypeHolder, List<SubType>> result = typeFilteringService.getSubtypes().getTypeListMap();
        Assertions.assertNotEquals(null, result);
        // With two documents, getSubtypeFields is expected six times instead of the two seen with
        // a single document.
        verify(metadataService, times(6)).getSubtypeFields(any(), any());

        Assertions.assertEquals(2, result.keySet().size());
        // The SEQUENCE list is expected to hold 7 entries here, one fewer than with a single
        // document. VECTOR still holds only vector_jdoe.
        Assertions.assertEquals(7, result.get(new TypeHolder(SEQUENCE)).size());
        SubType seqSubType = new SubType(Integer.valueOf(1), "sequence_jdoe");
        Assertions.assertTrue(result.get(new TypeHolder(SEQUENCE)).contains(seqSubType));

        SubType vectorSubType = new SubType(Integer.valueOf(5), "vector_jdoe");
        Assertions.assertEquals(1, result.get(new TypeHolder(VECTOR)).size());
        Assertions.assertEquals(vectorSubType, result.get(new TypeHolder(VECTOR)).get(0));
    }

    /**
     * With no selected documents, vector_jdoe must appear exactly once under VECTOR. The assertion
     * compares the whole list, so a duplicate or any extra entry fails.
     */
    @Test
    void eachSubtypeOnce_noDocuments() {
        // The search asks with no documents selected.
        SubTypeDto vectorSubTypeDto = SubTypeDto.builder().id(5).name("vector_jdoe").dbName("VECTOR_JDOE").owningClass("Vector").canCreate(true).canView(true).build();
        // Only the vector DTO is offered, and StateHolder.getAnnotatedPluginDocuments is left
        // unstubbed in this test.
        when(metadataService.getSubtypes()).thenReturn(List.of(vectorSubTypeDto));
        when(metadataService.getSubtypeFields(SEQUENCE, null)).thenReturn(new TypeSubtypeHolder(SEQUENCE, null, List.of(), true, true));
        when(metadataService.getSubtypeFields(VECTOR, null)).thenReturn(new TypeSubtypeHolder(VECTOR, null, List.of(), true, true));
        // The vector subtype has an empty field list but is still expected in the result.
        when(metadataService.getSubtypeFields(VECTOR, vectorSubTypeDto)).thenReturn(
                new TypeSubtypeHolder(VECTOR, new SubType(5, "vector_jdoe"), List.of(), true, true));

        Map<TypeHolder, List<SubType>> result = typeFilteringService.getSubtypes().getTypeListMap();

        Assertions.assertEquals(List.of(new SubType(5, "vector_jdoe")), result.get(new TypeHolder(VECTOR)));
    }

    /**
     * Every DTO has canCreate and canView false, and the null-subtype holders of both types carry
     * false for both trailing flags. The service is expected to return an empty map after exactly
     * two field lookups.
     */
    @Test
    void noTypesAvailable() {
        SubTypeDto seqSubTypeDto = SubTypeDto.builder().id(1).name("sequence_jdoe").dbName("SEQUENCE_JDOE").owningClass("Clone").canCreate(false).canView(false).build();
        SubTypeDto vectorSubTypeDto = SubTypeDto.builder().id(5).name("vector_jdoe").dbName("VECTOR_JDOE").owningClass("Vector").canCreate(false).canView(false).build();

        when(metadataService.getSubtypes()).thenReturn(Arrays.asList(seqSubTypeDto, vectorSubTypeDto));

        when(metadataService.getSubtypeFields(SEQUENCE, null)).thenReturn(
                new TypeSubtypeHolder(SEQUENCE, null, List.of(), false, false));
        // The per-subtype holders still set at least one trailing flag to true, and the vector one
        // has a required field. The map is expected to stay empty even though these stubs would
        // return usable data.
        when(metadataService.getSubtypeFields(SEQUENCE, seqSubTypeDto)).thenReturn(
                new TypeSubtypeHolder(SEQUENCE, new SubType(1, "sequence_jdoe"),
                         List.of(), true, false));
        when(metadataService.getSubtypeFields(Type.VECTOR, null)).thenReturn(
                new TypeSubtypeHolder(VECTOR, null, List.of(), false, false));
        when(metadataService.getSubtypeFields(Type.VECTOR, vectorSubTypeDto)).thenReturn(
                new TypeSubtypeHolder(VECTOR, new SubType(5, "vector_jdoe"),
                        List.of(FieldDto.builder().name("Project").type("String").required(Boolean.TRUE).build()), true, true));

        when(stateHolder.getAnnotatedPluginDocuments()).thenReturn(new AnnotatedPluginDocument[]{annotatedPluginDocument});

        Map<TypeHolder, List<SubType>> result = typeFilteringService.getSubtypes().getTypeListMap();
        Assertions.assertNotEquals(null, result);
        // With one selected document, exactly two lookups are expected here as well.
        verify(metadataService, times(2)).getSubtypeFields(any(), any());

        // No type keys at all: neither SEQUENCE nor VECTOR may appear, not even with an empty
        // list.
        Assertions.assertEquals(0, result.keySet().size());
    }
}
