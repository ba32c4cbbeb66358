/*
 * Builds a map from each entity type to the subtypes the user may view and create, and returns the
 * fields of a chosen subtype. getSubtypes drives the flow: it filters the metadata subtype list,
 * sends field requests through a fixed pool of five threads, waits for the pool to terminate, and
 * then turns each result into either a holder or an error message. It then groups the holders by
 * type, adds default sequence subtypes or list subtypes, and drops disabled types that end up
 * empty. The number of annotated documents in the shared StateHolder decides whether subtypes come
 * from per-subtype requests or straight from the filtered list.
 */
package com.nordedex.bip.service.impl;

import com.nordedex.bip.dto.FieldDto;
import com.nordedex.bip.dto.SubTypeDto;
import com.nordedex.bip.exception.CaughtBipRuntimeException;
import com.nordedex.bip.exception.UncaughtBipRuntimeException;
import com.nordedex.bip.meta.SequenceType;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.bip.meta.SubtypeResponse;
import com.nordedex.bip.meta.Type;
import com.nordedex.bip.meta.TypeHolder;
import com.nordedex.bip.meta.TypeSubtypeHolderResponse;
import com.nordedex.bip.model.SubType;
import com.nordedex.bip.model.TypeSubtypeHolder;
import com.nordedex.bip.service.MetadataService;
import com.nordedex.bip.service.TypeFilteringService;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.jetbrains.annotations.NotNull;

public class DefaultTypeFilteringService implements TypeFilteringService {
    private final Logger logger = Logger.getLogger(this.getClass().getName());
    private final MetadataService metadataService;
    /**
     * Shared state that supplies the annotated plugin documents and the currently selected type
     * and subtype.
     */
    private final StateHolder stateHolder;

    @Inject
    public DefaultTypeFilteringService(MetadataService metadataService, StateHolder stateHolder) {
        this.metadataService = metadataService;
        this.stateHolder = stateHolder;
    }

    /**
     * Get Subtypes in parallel using map and executor service
     */
    @Override
    public SubtypeResponse getSubtypes() {
        // Only subtypes with both create and view rights are kept; this filtered list feeds the
        // per-subtype requests and the direct additions below.
        List<SubTypeDto> allSubtypes = metadataService.getSubtypes()
                .stream()
                .filter(this::canViewAndCreate)
                .collect(Collectors.toList());

        // This call returns only after the pool has terminated, so the loop below reads futures
        // whose tasks have already run.
        List<Future<TypeSubtypeHolder>> batchRequests = collectTypesSubtypesInfo(allSubtypes);

        try {
            List<TypeSubtypeHolder> collectedSubtypes = new ArrayList<>();
            List<String> errors = new ArrayList<>();

            for (Future<TypeSubtypeHolder> completedFuture : batchRequests) {
                // A failed request becomes an error string rather than an exception, so one
                // failure does not discard the other results.
                var typeSubtypeHolderResponse = safelyGetTheFutureResults(completedFuture);
                if (typeSubtypeHolderResponse.getTypeSubtypeHolder() != null) {
                    collectedSubtypes.add(typeSubtypeHolderResponse.getTypeSubtypeHolder());
                } else {
                    errors.add(typeSubtypeHolderResponse.getError());
                }
            }

            Map<TypeHolder, List<SubType>> typeToList = collectAndFilterSubtypes(collectedSubtypes);

            for (Iterator<Map.Entry<TypeHolder, List<SubType>>> it = typeToList.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<TypeHolder, List<SubType>> entry = it.next();

                if (entry.getKey().equals(new TypeHolder(Type.SEQUENCE)) && entry.getKey().isEnabled()) {
                    Arrays.stream(SequenceType.values())
                            .forEach(sequenceType -> typeToList.get(new TypeHolder(Type.SEQUENCE))
                                    .add(new SubType(sequenceType.getTypeNum(), sequenceType.getName())));
                }

                // With zero or one annotated document no per-subtype requests were sent, so this
                // type's subtypes are copied from the filtered list by matching the owning class
                // without regard to case. With three documents this block is skipped and subtypes
                // come only from the futures.
                if (ArrayUtils.isEmpty(stateHolder.getAnnotatedPluginDocuments()) || stateHolder.getAnnotatedPluginDocuments().length == 1) {
                    Type type = entry.getKey().getType();
                    List<SubType> subtypes = allSubtypes
                            .stream()
                            .filter(subTypeDto -> type.getBioregisterType().equalsIgnoreCase(subTypeDto.getOwningClass()))
                            .map(subTypeDto -> new SubType(subTypeDto.getId(), subTypeDto.getName()))
                            .collect(Collectors.toList());

                    entry.getValue().addAll(subtypes);
                }
                // This runs after the additions above, so a type is dropped only if it is still
                // empty. Removal goes through the iterator, which avoids a
                // ConcurrentModificationException while the entry set shrinks.
                removeTypesWithoutSubtypes(typeToList, it, entry);
            }
            return new SubtypeResponse(typeToList, errors);
        } catch (InterruptedException e) {
            // An interrupt while reading a future is rethrown unchecked, and any errors gathered
            // so far are discarded.
            throw new CaughtBipRuntimeException(e);
        }
    }

    /**
     * Removes only a sequence or vector entry whose list is empty and whose holder is disabled;
     * other types stay even when empty. For example, a disabled VECTOR with no subtypes is
     * removed, while an enabled one with none is kept.
     */
    private void removeTypesWithoutSubtypes(Map<TypeHolder, List<SubType>> typeToList, Iterator<Map.Entry<TypeHolder, List<SubType>>> it, Map.Entry<TypeHolder, List<SubType>> entry) {
        boolean ifVectorsAreEmptyAndRootVectorIsDisabled = entry.getKey().equals(new TypeHolder(Type.VECTOR)) &&
                CollectionUtils.isEmpty(typeToList.get(new TypeHolder(Type.VECTOR))) &&
                !entry.getKey().isEnabled();
        boolean ifSequencesAreEmptyAndRootSequenceIsDisabled = entry.getKey().equals(new TypeHolder(Type.SEQUENCE)) &&
                CollectionUtils.isEmpty(typeToList.get(new TypeHolder(Type.SEQUENCE))) &&
                !entry.getKey().isEnabled();

        if (ifVectorsAreEmptyAndRootVectorIsDisabled || ifSequencesAreEmptyAndRootSequenceIsDisabled) {
            it.remove();
        }
    }

    @NotNull
    private Map<TypeHolder, List<SubType>> collectAndFilterSubtypes(List<TypeSubtypeHolder> collectedSubtypes) {
        // Results with a null subtype come from the type-level requests and become the map keys.
        List<TypeHolder> availableTypes = collectedSubtypes.stream()
                .filter(subtypeHolder -> subtypeHolder.getSubType() == null)
                .map(this::mapToTypeHolder)
                .collect(Collectors.toList());

        // For each key, this keeps the subtype results of the same type whose view and create
        // flags are both TRUE. Collectors.toMap throws IllegalStateException if two keys are
        // equal.
        return availableTypes.stream()
                .map(typeHolder -> new AbstractMap.SimpleEntry<>(typeHolder, collectedSubtypes.stream()
                        .filter(Objects::nonNull)
                        .filter(subtypeHolder -> Objects.nonNull(subtypeHolder.getSubType()))
                        .filter(subtypeHolder -> typeHolder.getType().equals(subtypeHolder.getType()))
                        .filter(subtypeHolder -> subtypeHolder.isCanView() == Boolean.TRUE)
                        .filter(subtypeHolder -> subtypeHolder.isCanCreate() == Boolean.TRUE)
                        .map(TypeSubtypeHolder::getSubType)
                        .collect(Collectors.toList())))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Submits two type-level requests, sequence first and then vector, and then per-subtype
     * requests in list order, all to a new pool, so there are 2 + n futures in that order.
     */
    private List<Future<TypeSubtypeHolder>> collectTypesSubtypesInfo(List<SubTypeDto> allSubtypes) {
        List<Future<TypeSubtypeHolder>> batchRequests = new ArrayList<>();
        ExecutorService executorService = createApiRequestsPool();

        batchRequests.add(executorService.submit(() -> metadataService.getSubtypeFields(Type.SEQUENCE, null)));
        batchRequests.add(executorService.submit(() -> metadataService.getSubtypeFields(Type.VECTOR, null)));

        // Per-subtype requests run only for sequence and vector subtypes, and only with more than
        // one annotated document; with fewer, getSubtypes takes the subtypes from the list itself.
        if (ArrayUtils.getLength(stateHolder.getAnnotatedPluginDocuments()) > 1) {
            for (SubTypeDto subtype : allSubtypes) {
                if (Type.SEQUENCE.getBioregisterType().equalsIgnoreCase(subtype.getOwningClass())
                        || Type.VECTOR.getBioregisterType().equalsIgnoreCase(subtype.getOwningClass())) {
                    // The owning class string is mapped back to a Type so that the request matches
                    // the subtype's own type.
                    batchRequests.add(executorService.submit(() -> metadataService.getSubtypeFields(Type.findByBioregisterType(subtype.getOwningClass()),
                            subtype)));
                }
            }
        }

        // Blocks until every submitted task has finished, or until this thread is interrupted.
        waitUntilExecutorIsFinished(executorService);
        return batchRequests;
    }

    /**
     * Accepts only type-level results; a subtype-level result here means the precondition of
     * collectAndFilterSubtypes was broken.
     */
    private TypeHolder mapToTypeHolder(TypeSubtypeHolder typeSubtypeHolder) {
        if (typeSubtypeHolder.getSubType() != null) {
            throw new UncaughtBipRuntimeException("Unexpected subtype in filtering service for types: " + typeSubtypeHolder.getSubType());
        }
        // A type is enabled only when the user can both view and create it.
        return new TypeHolder(typeSubtypeHolder.getType(), typeSubtypeHolder.isCanView() && typeSubtypeHolder.isCanCreate());
    }

    @Override
    public List<FieldDto> getSubTypeFields(boolean isOnlyRequiredFields) {
        // Requires a selected type in the state holder; the selected subtype may be null.
        return getSubTypeFields(isOnlyRequiredFields, stateHolder.getSelectedType().getType(), stateHolder.getSelectedSubType());
    }

    @Override
    public List<FieldDto> getSubTypeFields(boolean isOnlyRequiredFields, Type selectedType, SubType selectedSubType) {
        SubTypeDto subTypeDto = null;

        // The subtype is matched by name against a fresh metadata fetch, and the first match wins.
        // If there is no match or no selected subtype, null is passed, which requests the
        // type-level fields.
        if (selectedSubType != null) {
            List<SubTypeDto> subtypes = metadataService.getSubtypes();
            subTypeDto = subtypes.stream()
                    .filter(subType -> subType.getName().equals(selectedSubType.getName()))
                    .findFirst()
                    .orElse(null);
        }

        List<FieldDto> fields = metadataService.getSubtypeFields(selectedType, subTypeDto).getFields();

        // A field counts as required only when getRequired is Boolean.TRUE, so null counts as
        // optional. In both branches the "project" field is dropped, matched without regard to
        // case.
        if (isOnlyRequiredFields) {
            return fields.stream()
                    .filter(field -> Boolean.TRUE.equals(field.getRequired()))
                    .filter(field -> !"project".equalsIgnoreCase(field.getName()))
                    .collect(Collectors.toList());
        } else {
            return fields.stream()
                    .filter(field -> !"project".equalsIgnoreCase(field.getName()))
                    .collect(Collectors.toList());
        }
    }

    private boolean canViewAndCreate(SubTypeDto subTypeDto) {
        return subTypeDto.isCanCreate() && subTypeDto.isCanView();
    }

    /**
     * ExecutionException is reduced to its cause's message, while InterruptedException goes up to
     * getSubtypes.
     */
    private TypeSubtypeHolderResponse safelyGetTheFutureResults(Future<TypeSubtypeHolder> completedFuture) throws InterruptedException {
        try {
            return new TypeSubtypeHolderResponse(completedFuture.get(), null);
        } catch (ExecutionException e) {
            logger.log(Level.SEVERE, "Could not get one of the subtypes fields data: " + e.getCause().getMessage());
            return new TypeSubtypeHolderResponse(null, e.getCause().getMessage());
        }
    }

    /**
     * Each call creates a new pool whose threads are named bioregister-thread-0,
     * bioregister-thread-1 and so on. Exceptions thrown inside submitted tasks are held in their
     * Future, so they reach the caller and not this handler.
     */
    public ExecutorService createApiRequestsPool() {
        final ThreadFactory threadFactory = new ThreadFactoryBuilder()
                .setNameFormat("bioregister-thread-%d")
                .setUncaughtExceptionHandler((t, e) -> logger.log(Level.SEVERE, String.format("%s - %s,", t, e), e))
                .build();

        // At most five requests run at once, and the remaining tasks wait in the queue.
        return Executors.newFixedThreadPool(5, threadFactory);
    }

    private void waitUntilExecutorIsFinished(ExecutorService executorService) {
        // Shutdown rejects new tasks but lets queued ones finish. The loop then waits in 20-second
        // steps with no overall limit and logs the pool state each time.
        executorService.shutdown();

        try {
            while (!executorService.awaitTermination(20, TimeUnit.SECONDS)) {
                logger.fine("Bioregister pool status info: " + executorService);
            }
            logger.info("Pool terminated");
        } catch (InterruptedException e) {
            logger.log(Level.SEVERE, "Interrupted exception while waiting when executor is finished", e);
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
