/*
 * Unit tests for BioregisterDbService.retrieve that check which search calls it makes for a given
 * query text. Every collaborator is a Mockito mock passed in through the constructor. Each test
 * stubs the same login and metadata answers and sets the string that the query mock returns from
 * toString. It then calls retrieve with an empty URN array and counts calls to
 * findSequencesInBioregister and findVectorsInBioregister made with that string and offset 0.
 */
package com.nordedex.bip.database;

import com.nordedex.bip.dto.ProjectMetadata;
import com.nordedex.bip.mapper.ProjectDataMapper;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.bip.meta.SubtypeResponse;
import com.nordedex.bip.service.BioregisterSearchService;
import com.nordedex.bip.service.GeneiousNoteService;
import com.nordedex.bip.service.MetadataService;
import com.nordedex.bip.service.ProjectsService;
import com.nordedex.bip.service.TypeFilteringService;
import com.nordedex.bip.ui.AuthenticationWindowLauncher;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lombok.SneakyThrows;

import org.junit.jupiter.api.Test;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * JUnit Jupiter builds a new instance for each test method by default, so every field initializer
 * runs again and each test gets fresh mocks with no stubbing or call counts left over from another
 * test.
 */
class BioregisterDbServiceTest {

    MetadataService metadataService = mock(MetadataService.class);
    BioregisterSearchService searchService = mock(BioregisterSearchService.class);
    GeneiousNoteService geneiousNoteService = mock(GeneiousNoteService.class);
    StateHolder stateHolder = mock(StateHolder.class);
    TypeFilteringService typeFilteringService = mock(TypeFilteringService.class);
    AuthenticationWindowLauncher authenticationWindowLauncher = mock(AuthenticationWindowLauncher.class);
    ProjectDataMapper projectDataMapper = mock(ProjectDataMapper.class);
    ProjectsService projectsService = mock(ProjectsService.class);
    /**
     * The real service under test, wired only to the mocks above; any collaborator method a test
     * leaves unstubbed answers with Mockito's default value.
     */
    BioregisterDbService bioregisterDbService = new BioregisterDbService(authenticationWindowLauncher, metadataService, projectsService,
            geneiousNoteService, searchService, typeFilteringService, stateHolder, projectDataMapper);
    /**
     * Empty subtype map and list, returned by getSubtypes in every test.
     */
    SubtypeResponse subtypeResponse = new SubtypeResponse(new HashMap<>(), new ArrayList<>());

    //need projects list to validate project queries
    ProjectMetadata projectMetadata = new ProjectMetadata(1L, "p1");


    /**
     * A mock, so toString can be stubbed to the query text each test needs; the verify lines call
     * query.toString() again and get the same stubbed string.
     */
    Query query = mock(Query.class);
    /**
     * Mock callback; no test checks what retrieve passes to it.
     */
    RetrieveCallback retrieveCallback = mock(RetrieveCallback.class);
    /**
     * Empty URN array passed as the third argument of retrieve.
     */
    URN[] urls = {};

    @Test
    @SneakyThrows
    void shouldSearchOnlySequences() {
        //given
        when(query.toString()).thenReturn("Type is 'Sequence'");
        // Shared setup repeated in each test: token valid, version 2 supported, keep-logged-in
        // enabled and token "123".
        when(metadataService.isTokenValid()).thenReturn(true);
        when(metadataService.isBioregisterVersionSupportsV2()).thenReturn(true);
        when(stateHolder.isKeepMeLoggedInEnabled()).thenReturn(true);
        when(stateHolder.getToken()).thenReturn("123");
        // The sequence search returns null; the vector search is left unstubbed, so it answers
        // with Mockito's default for its return type.
        when(searchService.findSequencesInBioregister(query.toString(), 0)).thenReturn(null);
        when(typeFilteringService.getSubtypes()).thenReturn(subtypeResponse);
        when(geneiousNoteService.updateProjectDataOptions()).thenReturn(List.of(projectMetadata));
        //when
        bioregisterDbService.retrieve(query, retrieveCallback, urls);
        //then
        verify(searchService, times(1)).findSequencesInBioregister(query.toString(), 0);
        // times(0) acts like never(): the test fails if the vector search is called even once with
        // this string and offset 0.
        verify(searchService, times(0)).findVectorsInBioregister(query.toString(), 0);

    }

    @Test
    @SneakyThrows
    void shouldSearchOnlyVectors() {
        //given
        when(query.toString()).thenReturn("Type is 'Vector'");
        when(metadataService.isTokenValid()).thenReturn(true);
        when(metadataService.isBioregisterVersionSupportsV2()).thenReturn(true);
        when(stateHolder.isKeepMeLoggedInEnabled()).thenReturn(true);
        when(stateHolder.getToken()).thenReturn("123");
        when(searchService.findSequencesInBioregister(query.toString(), 0)).thenReturn(null);
        when(typeFilteringService.getSubtypes()).thenReturn(subtypeResponse);
        when(geneiousNoteService.updateProjectDataOptions()).thenReturn(List.of(projectMetadata));
        //when
        bioregisterDbService.retrieve(query, retrieveCallback, urls);
        //then
        verify(searchService, times(0)).findSequencesInBioregister(query.toString(), 0);
        verify(searchService, times(1)).findVectorsInBioregister(query.toString(), 0);

    }

    @Test
    @SneakyThrows
    void shouldSearchSequencesAndVectors() {
        //given
        when(query.toString()).thenReturn("Bioregister Id contains 'id'");
        when(metadataService.isTokenValid()).thenReturn(true);
        when(metadataService.isBioregisterVersionSupportsV2()).thenReturn(true);
        when(stateHolder.isKeepMeLoggedInEnabled()).thenReturn(true);
        when(stateHolder.getToken()).thenReturn("123");
        when(searchService.findSequencesInBioregister(query.toString(), 0)).thenReturn(null);
        when(typeFilteringService.getSubtypes()).thenReturn(subtypeResponse);
        when(geneiousNoteService.updateProjectDataOptions()).thenReturn(List.of(projectMetadata));
        //when
        bioregisterDbService.retrieve(query, retrieveCallback, urls);
        //then
        verify(searchService, times(1)).findSequencesInBioregister(query.toString(), 0);
        verify(searchService, times(1)).findVectorsInBioregister(query.toString(), 0);
    }

    @Test
    @SneakyThrows
    void shouldSearchOnlySequencesWhenProjectFieldPresent() {
        //given
        when(query.toString()).thenReturn("Project is 'p1'");
        when(metadataService.isTokenValid()).thenReturn(true);
        when(metadataService.isBioregisterVersionSupportsV2()).thenReturn(true);
        when(stateHolder.isKeepMeLoggedInEnabled()).thenReturn(true);
        when(stateHolder.getToken()).thenReturn("123");
        when(searchService.findSequencesInBioregister(query.toString(), 0)).thenReturn(null);
        when(typeFilteringService.getSubtypes()).thenReturn(subtypeResponse);
        when(geneiousNoteService.updateProjectDataOptions()).thenReturn(List.of(projectMetadata));
        //when
        bioregisterDbService.retrieve(query, retrieveCallback, urls);
        //then
        verify(searchService, times(1)).findSequencesInBioregister(query.toString(), 0);
        // Only calls with exactly these arguments are counted, so a vector search with another
        // string or offset would not fail this check.
        verify(searchService, times(0)).findVectorsInBioregister(query.toString(), 0);
        verify(searchService, times(0)).findVectorsInBioregister(query.toString(), 0);
    }


}
