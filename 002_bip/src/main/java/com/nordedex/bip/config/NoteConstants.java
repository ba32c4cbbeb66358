/*
 * Fixed codes and two display names for the plugin's metadata. Data saved under a code is found
 * only while that code stays unchanged.
 */
package com.nordedex.bip.config;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class NoteConstants {

    public static final String BIOREGISTER_METADATA_CODE = "bioregisterMetadata";
    public static final String BIOREGISTER_FIELDS_METADATA_CODE = "bioregisterFieldsMetadata";

    public static final String BIOREGISTER_ID_METADATA_CODE = "bioregisterId";

    public static final String BIOREGISTER_PROJECT_DATA_METADATA_CODE = "bioregisterProjectName";

    public static final String BIOREGISTER_ENTITY_TYPE_METADATA_CODE = "bioregisterTypeName";

    public static final String BIOREGISTER_ENTITY_SUBTYPE_METADATA_CODE = "bioregisterSubtypeName";

    /**
     * Display text, unlike the codes above.
     */
    public static final String BIOREGISTER_INTEGRATION_NAME = "Bioregister Integration";

    public static final String BIOREGISTER_FIELDS_NAME = "Bioregister Fields";
}
