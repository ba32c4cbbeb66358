/*
 * Lombok-generated bean pairing a Type with its optional SubType, field descriptors and view and
 * create permission flags.
 */
package com.nordedex.bip.model;

import com.nordedex.bip.dto.FieldDto;
import com.nordedex.bip.meta.Type;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.jetbrains.annotations.Nullable;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class TypeSubtypeHolder {
    private Type type;
    /**
     * Marked nullable, so readers of getSubType must handle null.
     */
    @Nullable
    
    private SubType subType;
    private List<FieldDto> fields;
    private boolean canView;
    private boolean canCreate;
}
