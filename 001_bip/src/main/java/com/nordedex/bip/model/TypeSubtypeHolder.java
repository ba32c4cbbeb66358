/*
 * Mutable bean that carries one record type with an optional subtype, the field descriptions for
 * that pairing, and two flags for view and create permission. MetadataService.getSubtypeFields
 * returns one, so callers read type, subtype and fields from a single object. The no-argument
 * constructor leaves type, subtype and fields null and both flags false until the setters run. The
 * field list is kept exactly as passed, with no copy.
 */
package com.nordedex.bip.model;

import com.nordedex.bip.dto.FieldDto;
import com.nordedex.bip.meta.Type;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class TypeSubtypeHolder {

    private Type type;
    /**
     * Null when no subtype applies; toString then prints "subType=null".
     */
    @Nullable
    private SubType subType;
    private List<FieldDto> fields;
    private boolean canView;
    private boolean canCreate;

    public Type getType() {
        return type;
    }

    @Nullable
    public SubType getSubType() {
        return subType;
    }

    public List<FieldDto> getFields() {
        return fields;
    }

    public boolean isCanView() {
        return canView;
    }

    public boolean isCanCreate() {
        return canCreate;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setSubType(@Nullable SubType subType) {
        this.subType = subType;
    }

    public void setFields(List<FieldDto> fields) {
        this.fields = fields;
    }

    public void setCanView(boolean canView) {
        this.canView = canView;
    }

    public void setCanCreate(boolean canCreate) {
        this.canCreate = canCreate;
    }

    public String toString() {
        return "TypeSubtypeHolder(type=" + this.getType() + ", subType=" + this.getSubType() + ", fields=" + this.getFields() + ", canView=" + this.isCanView() + ", canCreate=" + this.isCanCreate() + ")";
    }

    public TypeSubtypeHolder() {
    }

    public TypeSubtypeHolder(Type type, @Nullable SubType subType, List<FieldDto> fields, boolean canView, boolean canCreate) {
        this.type = type;
        this.subType = subType;
        this.fields = fields;
        this.canView = canView;
        this.canCreate = canCreate;
    }
}
