/*
 * Returns subtypes and the subtype field lists, optionally limited to required fields. One
 * overload takes no type; the other takes an explicit type and subtype.
 */
package com.nordedex.bip.service;

import com.nordedex.bip.dto.FieldDto;
import com.nordedex.bip.meta.SubtypeResponse;
import com.nordedex.bip.meta.Type;
import com.nordedex.bip.model.SubType;

import java.util.List;

public interface TypeFilteringService {

    SubtypeResponse getSubtypes();

    List<FieldDto> getSubTypeFields(boolean isOnlyRequiredFields);

    List<FieldDto> getSubTypeFields(boolean isOnlyRequiredFields, Type type, SubType subType);
}
