/*
 * Searches the registry for vectors or sequences by a text query, with an offset argument.
 */
package com.nordedex.bip.service;

import com.nordedex.bip.dto.SequenceSearchDto;
import com.nordedex.bip.dto.VectorSearchDto;

public interface BioregisterSearchService {
    VectorSearchDto[] findVectorsInBioregister(String searchQuery, int offset);

    SequenceSearchDto[] findSequencesInBioregister(String searchQuery, int offset);
}
