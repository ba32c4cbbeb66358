package com.nordedex.bip.service.impl;

import com.nordedex.bip.exception.CaughtBipRuntimeException;
import com.nordedex.bip.meta.SequenceType;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.bip.model.SubType;
import com.nordedex.bip.service.UriConstructorService;
import com.google.inject.Inject;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.net.URIBuilder;

public class DefaultUriConstructorService implements UriConstructorService {
    private final StateHolder stateHolder;

    @Inject
    public DefaultUriConstructorService(StateHolder stateHolder) {
        this.stateHolder = stateHolder;
    }

    /**
     * Gets the Bioregister URL used for entity editing.
     *
     * @param uploadId - Upload id.
     * @return Bioregister URL.
     */
    @Override
    public String getEntityRegistrationUrl(Long uploadId) {
        // An upload id is mandatory because it is sent as the uploadId parameter.
        if (uploadId == null) {
            throw new CaughtBipRuntimeException("UploadId was not provided. Possible upload error");
        }

        // Fails when no type is selected, with or without a subtype.
        if (isNoTypeSelected()) {
            throw new CaughtBipRuntimeException("No Type and Subtype selected");
        }

        try {
            // The selected type is dereferenced here, so it must be set.
            URIBuilder builder = new URIBuilder(stateHolder.getBioregisterUrl()
                    + "/bioregister" + stateHolder.getSelectedType().getType().getEntityEditUrlSuffix());

            Optional<NameValuePair> typeParameter = getTypeUrlPathSuffix();

            typeParameter.ifPresent(nameValuePair -> {
                builder.addParameter(nameValuePair.getName(), nameValuePair.getValue());
            });

            builder.addParameter("uploadId", String.valueOf(uploadId));
            builder.addParameter("token", stateHolder.getToken());
            String url = builder.build().toString();
            // The two flags are appended after building, as bare names with no value. The leading
            // "&" is correct because uploadId is always in the query, for example
            // ...?type=3&uploadId=42&token=<token>&noTopBar&noBottomBar.
            url += "&noTopBar&noBottomBar";

            return url;
        } catch (URISyntaxException e) {
            throw new CaughtBipRuntimeException("URL creation exception");
        }
    }

    private boolean isNoTypeSelected() {
        return stateHolder.getSelectedType() == null;
    }

    /**
     * Builds the url parameter for the selected subtype:
     * 1. If the selected subtype is one of the default sequence types, the parameter is type=<id>
     * 2. Otherwise the parameter is subType.id=<id>
     *
     * @return url parameter, or empty if no subtype is selected
     */
    @Override
    public Optional<NameValuePair> getTypeUrlPathSuffix() {
        if (stateHolder.getSelectedSubType() != null) {
            Set<SubType> typeSet = Arrays.stream(SequenceType.values())
                    .map(sequenceType -> new SubType(sequenceType.getTypeNum(), sequenceType.getName()))
                    .collect(Collectors.toSet());

            // Membership relies on SubType equality against the built-in sequence types, built
            // from the same type numbers and names that getSubtypes offers.
            final boolean isDefaultSubtype = typeSet.contains(stateHolder.getSelectedSubType());

            if (isDefaultSubtype) {
                return Optional.of(new BasicNameValuePair("type", String.valueOf(stateHolder.getSelectedSubType().getId())));
            } else {
                return Optional.of(new BasicNameValuePair("subType.id", String.valueOf(stateHolder.getSelectedSubType().getId())));
            }
        }
        return Optional.empty();
    }
}
