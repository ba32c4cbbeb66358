/*
 * Server paths, all but one rooted at /bioregister/api, kept as plain strings. Entries containing
 * %s are format templates: the one-slot ones take a single argument, and the two-slot ones take
 * two arguments in path order. The rest are used as written.
 */
package com.nordedex.bip.config;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class ApiConstants {
    public static final String PROJECTS = "/bioregister/api/project";
    public static final String ENTITY_TYPES = "/bioregister/api/resourceType";
    public static final String TYPE = "/bioregister/api/%s";
    public static final String TYPE_INFO = "/bioregister/api/%s/info";
    public static final String VERSION = "/bioregister/api/version";
    public static final String SUBTYPE_INFO = "/bioregister/api/%s/%s/info";
    public static final String FILE_UPLOAD = "/bioregister/api/vector/fileUpload";
    /**
     * Unlike its neighbours, this is a login page outside /bioregister/api, and its url query
     * parameter is a second page path.
     */
    public static final String CUSTOM_AUTHENTICATION_SUCCESS_JSP = "/browser/login.jsp?url=/browser/custom/authenticationSuccess.jsp";
    /**
     * One slot before /genbank, whereas VECTOR_UPLOAD below has none.
     */
    public static final String SEQUENCE_UPLOAD = "/bioregister/api/clone/%s/genbank";
    public static final String VECTOR_UPLOAD = "/bioregister/api/vector/genbank";

    public static final String XLS_TEMPLATE_TYPE_DOWNLOAD = "/bioregister/api/%s/template/download";
    public static final String XLS_TEMPLATE_SUBTYPE_DOWNLOAD = "/bioregister/api/%s/%s/template/download";
    public static final String XLS_TEMPLATE_TYPE_UPLOAD = "/bioregister/api/%s/template/upload";

    public static final String DATABASE_SEQUENCE_SEARCH = "/bioregister/api/clone/find";
    public static final String DATABASE_VECTOR_SEARCH = "/bioregister/api/vector/find";

}
