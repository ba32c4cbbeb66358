/*
 * Uploads a bulk DTO of sequences or vectors to a remote service and returns the first response
 * entry. upload builds a join point and either hands a BulkUploadClosure to the ErrorInterceptor
 * aspect or calls uploadBody directly. uploadBody decides whether the subtype is a built-in one,
 * adds a custom subtype's id to the DTO, gets the URL from UploadUtilsService, turns the DTO into
 * a JSON tree, copies matching note values into it and posts it. A 200 reply becomes a response
 * DTO, a 401 drops the token, and other codes or I/O failures throw UncaughtBipRuntimeException.
 */
package com.nordedex.bip.service.impl;

import com.nordedex.bip.aspect.ErrorInterceptor;
import com.nordedex.bip.dto.BulkUploadDto;
import com.nordedex.bip.dto.BulkUploadResponseDto;
import com.nordedex.bip.dto.BulkUploadResponseErrorDto;
import com.nordedex.bip.dto.BulkUploadSubTypeDto;
import com.nordedex.bip.dto.FieldDto;
import com.nordedex.bip.exception.AuthenticationBipException;
import com.nordedex.bip.exception.UncaughtBipRuntimeException;
import com.nordedex.bip.meta.SequenceCustomSubtypeAllowedTypesRadiobutton;
import com.nordedex.bip.meta.SequenceType;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.bip.meta.Type;
import com.nordedex.bip.model.SubType;
import com.nordedex.bip.service.BulkUploadService;
import com.nordedex.bip.service.TypeFilteringService;
import com.nordedex.bip.service.UploadUtilsService;
import com.nordedex.bip.utils.BioregisterHtmlExtractor;
import com.nordedex.bip.utils.RestUtils;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.jsoup.internal.StringUtil;

public class DefaultBulkUploadService implements BulkUploadService {
    /**
     * Named after the runtime class. The static uploadBody logs through its service argument.
     */
    private final Logger logger = Logger.getLogger(this.getClass().getName());
    private final TypeFilteringService typeFilteringService;
    private final UploadUtilsService uploadUtilsService;
    private final StateHolder stateHolder;
    private final ObjectMapper objectMapper;
    /**
     * The static part for upload, set once at class load by initJoinPoints.
     */
    private static JoinPoint.StaticPart uploadJoinPoint;

    static {
        // Must run before any upload call, because Factory.makeJP reads uploadJoinPoint.
        initJoinPoints();
    }

    @Inject
    public DefaultBulkUploadService(TypeFilteringService typeFilteringService, UploadUtilsService uploadUtilsService,
                                    StateHolder stateHolder, ObjectMapper objectMapper) {
        this.typeFilteringService = typeFilteringService;
        this.uploadUtilsService = uploadUtilsService;
        this.stateHolder = stateHolder;
        this.objectMapper = objectMapper;
    }

    @Override
    public BulkUploadResponseDto upload(BulkUploadDto bulkUploadDto, Type type, SubType subType, List<DocumentNote> documentNotes) {
        try {
            // The join point arguments, in the order upload declares them.
            Object[] arguments = new Object[]{bulkUploadDto, type, subType, documentNotes};
            JoinPoint joinPoint = Factory.makeJP(uploadJoinPoint, this, this, arguments);
            // Route the call through the error handling aspect when it is active
            if (ErrorInterceptor.ajc$cflowCounter$0.isValid()) {
                ErrorInterceptor interceptor = ErrorInterceptor.aspectOf();
                // The slot order 0 service, 1 DTO, 2 type, 3 subtype, 4 notes and 5 join point
                // must match the indices BulkUploadClosure reads.
                Object[] closureState = new Object[]{this, bulkUploadDto, type, subType, documentNotes, joinPoint};
                // Whatever the aspect returns is cast to BulkUploadResponseDto.
                return (BulkUploadResponseDto) interceptor.errorHandler(new BulkUploadClosure(closureState)
                        .linkClosureAndJoinPoint(69648));
            }
            return uploadBody(this, bulkUploadDto, type, subType, documentNotes, joinPoint);
        } catch (Throwable thrown) {
            // Throwables from the aspect or the body pass out unwrapped, whether checked or not.
            throw rethrow(thrown);
        }
    }

    /**
     * The type argument selects the default-subtype test and whether the vector error check runs.
     * The caller's DTO is changed in place when the subtype is custom, so the caller sees the
     * added subtype afterwards.
     */
    static final BulkUploadResponseDto uploadBody(DefaultBulkUploadService service, BulkUploadDto bulkUploadDto, Type type,
            SubType subType, List<DocumentNote> documentNotes, JoinPoint joinPoint) {
        boolean isDefaultSubtype;
        if (Type.SEQUENCE.equals(type)) {
            // Each SequenceType becomes a SubType built from its type number and name. A subtype
            // counts as default only if SubType's equals and hashCode match one of these. A
            // sequence subtype must therefore be non-null, because a miss goes on to call
            // subType.getId().
            Set<SubType> typeSet = Arrays.stream(SequenceType.values()).map(sequenceType -> new SubType(sequenceType.getTypeNum(), sequenceType.getName())).collect(Collectors.toSet());
            isDefaultSubtype = typeSet.contains(subType);
        } else if (Type.VECTOR.equals(type)) {
            // For vectors, a missing subtype means the default. Any non-null subtype is treated as
            // custom.
            isDefaultSubtype = subType == null;
        } else
            throw new UncaughtBipRuntimeException("Unsupported bulk upload type=" + type);
        if (!isDefaultSubtype) {
            // The custom subtype travels inside the DTO as its id. Default subtypes add nothing to
            // the DTO.
            bulkUploadDto.setSubType(new BulkUploadSubTypeDto(subType.getId()));
        }
        // The URL is chosen from the state holder's selected type and subtype, not from the type
        // and subType arguments. A custom sequence subtype goes as the allowed type the user picked.
        SequenceType allowedType = Arrays.stream(SequenceCustomSubtypeAllowedTypesRadiobutton.values())
                .filter(allowed -> allowed.getJRadioButton().isSelected())
                .map(SequenceCustomSubtypeAllowedTypesRadiobutton::getSequenceType)
                .findFirst().orElse(SequenceType.NON_CODING_DNA);
        // Only the first selected radio button counts. When none is selected, allowedType falls
        // back to NON_CODING_DNA.
        HttpPost httpPost = new HttpPost(service.uploadUtilsService.generateUrlForUpload(isDefaultSubtype, allowedType));
        try {
            // Writing the DTO out and reading it back gives a mutable tree, so fields outside the
            // DTO class can be added. The DTO must serialize to a JSON object, or the ObjectNode
            // conversion fails.
            ObjectNode objectNode = service.objectMapper.readTree(service.objectMapper.writeValueAsString(bulkUploadDto)).deepCopy();
            // Must come before the entity is set, because the body is fixed to the tree's text at
            // that moment.
            service.addRequiredFieldsIfNeeded(objectNode, documentNotes);
            httpPost.setEntity(new StringEntity(objectNode.toString(), StandardCharsets.UTF_8));
            httpPost.addHeader("Accept", ContentType.APPLICATION_JSON);
            httpPost.addHeader("Content-Type", ContentType.APPLICATION_JSON);
            CloseableHttpResponse response = RestUtils.performRequest(httpPost);
            // The query string carries the token, so it is left out of the log
            service.logger.info("URL hit=" + httpPost.getRequestUri().replaceFirst("\\?.*$", ""));
            int statusCode = response.getCode();
            service.logger.info("Result code=" + statusCode);
            // Only 401 and 200 get their own handling. Every other status is treated as a failed
            // upload.
            switch (statusCode) {
                case 401: {
                    // The raw error body goes into AuthenticationBipException, while only the
                    // extracted text is logged. The token is dropped before throwing.
                    String errorResponse = RestUtils.getErrorResponse(response);
                    String parsedErrorResponse = BioregisterHtmlExtractor.safelyExtractErrorResponse(errorResponse);
                    service.logger.warning("Authentication issue. Token either expired or is invalid. " + parsedErrorResponse);
                    service.stateHolder.removeToken();
                    throw new AuthenticationBipException(errorResponse);
                }
                case 200: {
                    // The entity is buffered into bytes because the vector path may parse the same
                    // body twice.
                    ByteArrayOutputStream byteArrayResponseSteam = new ByteArrayOutputStream();
                    response.getEntity().writeTo(byteArrayResponseSteam);
                    byte[] byteArrayResponse = byteArrayResponseSteam.toByteArray();

                    if (Type.VECTOR.equals(type)) {
                        try{
                            // If the first element carries a "sequence" error list, it is
                            // returned. Any array of objects maps to the error DTO, so one without
                            // that list (a success) falls through to normal parsing, as does a body
                            // of another shape, which throws MismatchedInputException.
                            BulkUploadResponseErrorDto[] bulkUploadResponseErrorDtos = service.objectMapper.readValue(byteArrayResponse, BulkUploadResponseErrorDto[].class);
                            if (bulkUploadResponseErrorDtos.length > 0 && bulkUploadResponseErrorDtos[0].sequence != null) {
                                return bulkUploadResponseErrorDtos[0];
                            }
                        }catch (MismatchedInputException e){
                            service.logger.info("no response sequence error found");
                        }
                    }
                    BulkUploadResponseDto[] uploadResponses = service.objectMapper.readValue(byteArrayResponse, BulkUploadResponseDto[].class);
                    // A reply of [] or JSON null ends here.
                    if (uploadResponses == null || uploadResponses.length == 0) {
                        throw new UncaughtBipRuntimeException("No upload response");
                    }
                    // Only the first entry's errors are checked. For example, errors a and b
                    // produce the message "a b".
                    if (uploadResponses[0].getErrors() != null && uploadResponses[0].getErrors().length > 0) {
                        throw new UncaughtBipRuntimeException(StringUtil.join(uploadResponses[0].getErrors(), " "));
                    }
                    // Only the first entry is returned, and any further entries are discarded.
                    return uploadResponses[0];
                }
                default: {
                    // Both the log line and the exception carry the extracted text, not the raw
                    // body.
                    String errorResponse = RestUtils.getErrorResponse(response);
                    String parsedErrorResponse = BioregisterHtmlExtractor.safelyExtractErrorResponse(errorResponse);
                    service.logger.warning("Sequence upload failed. " + parsedErrorResponse);
                    throw new UncaughtBipRuntimeException("Sequence upload failed. " + parsedErrorResponse);
                }
            }
        } catch (IOException e) {
            // An IOException from serializing, sending or reading the reply ends here as an
            // unchecked upload failure with the cause kept. A MismatchedInputException inside the
            // vector check is handled there instead and never reaches this point.
            throw new UncaughtBipRuntimeException("Sequence upload failed. ", e);
        }
    }

    /**
     * Copies note values for each subtype field into the request tree. For each field the notes
     * are visited in list order, and put replaces any earlier value, so the last note holding a
     * value wins, even over a value that came from the DTO. An empty field list or note list adds
     * nothing.
     */
    private void addRequiredFieldsIfNeeded(ObjectNode objectNode, List<DocumentNote> documentNotes) {
        List<FieldDto> subTypeFields = typeFilteringService.getSubTypeFields(false);
        for (FieldDto subTypeField : subTypeFields) {
            for (DocumentNote documentNote : documentNotes) {
                // The value is looked up by the field name with spaces removed, for example
                // "Plasmid Name" becomes "PlasmidName". The note field below is matched by the
                // full name; a note without it is passed over for this field.
                Object metadataFieldValue = documentNote.getFieldValue(subTypeField.getName().replace(" ", ""));
                if (metadataFieldValue != null) {
                    Optional<DocumentNoteField> noteFieldOptional = documentNote.getFields().stream().filter(f -> f.getName().equals(subTypeField.getName())).findFirst();
                    if(noteFieldOptional.isEmpty())
                        continue;
                    String classType = noteFieldOptional.get().getValueType().getName();
                    // The JSON kind follows the note field's declared value type: Double and
                    // Integer go in as numbers, and anything else goes in as its toString text.
                    // The value must really be of the declared class, or the cast throws
                    // ClassCastException.
                    switch (classType){
                        case "java.lang.Double" : objectNode.put(subTypeField.getName(), (Double)metadataFieldValue); break;
                        case "java.lang.Integer" : objectNode.put(subTypeField.getName(), (Integer)metadataFieldValue); break;
                        default: objectNode.put(subTypeField.getName(), metadataFieldValue.toString());
                    }
                }
            }
        }
    }

    private String generateUrlForUpload(boolean isDefaultSubType) {
        String url = stateHolder.getBioregisterUrl();
        if (Type.SEQUENCE.equals(stateHolder.getSelectedType().getType())) {
            if (isDefaultSubType) {
                Optional<SequenceType> defaultType = Arrays.stream(SequenceType.values()).filter(item -> item.getTypeNum() == stateHolder.getSelectedSubType().getId()).findFirst();
                if (defaultType.isEmpty()) {
                    throw new UncaughtBipRuntimeException("Default subtype recognition failed");
                }
                url += String.format("/bioregister/api/clone/%s/genbank", defaultType.get().getBioregisterUploadUrl()) + "?token=" + stateHolder.getToken();
            } else {
                url += "/bioregister/api/clone/nc-dna/genbank?token=" + stateHolder.getToken();
            }

        } else if (Type.VECTOR.equals(stateHolder.getSelectedType().getType())) {
            url += "/bioregister/api/vector/genbank?token=" + stateHolder.getToken();
        } else throw new UncaughtBipRuntimeException("Unsupported type=" + stateHolder.getSelectedType().getType());
        return url;
    }

    /**
     * Describes upload's signature for the join point. The parameter type and name strings must
     * stay in step with the upload declaration.
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("DefaultBulkUploadService.java", DefaultBulkUploadService.class);
        uploadJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "upload", "com.nordedex.bip.service.impl.DefaultBulkUploadService",
                "com.nordedex.bip.dto.BulkUploadDto:com.nordedex.bip.meta.Type:com.nordedex.bip.model.SubType:java.util.List",
                "bulkUploadDto:type:subType:documentNotes", "", "com.nordedex.bip.dto.BulkUploadResponseDto"), 61);
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The erased cast checks nothing, so the original throwable propagates unchanged, whether
        // checked or not.
        throw (T) thrown;
    }

}
