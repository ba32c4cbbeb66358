/*
 * Lists search keys, each with the code string sent for it and a flag saying whether it also
 * applies to vector searches. getCloneValues returns every constant in declaration order, and
 * getVectorValues keeps only the flagged ones in that same order.
 */
package com.nordedex.bip.meta;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public enum SearchApiEnum {
    BIOREGISTER_ID(/*this.name=*/"bioregId", /*this.isVectorSupported=*/true),
    SEQUENCE_NAME(/*this.name=*/"name", /*this.isVectorSupported=*/true),
    PROJECT(/*this.name=*/"project", /*this.isVectorSupported=*/false),
    CUSTOM_SUBTYPE(/*this.name=*/"subType", /*this.isVectorSupported=*/true),
    DEFAULT_SUBTYPE(/*this.name=*/"type", /*this.isVectorSupported=*/false);

    private final String name;
    private final boolean isVectorSupported;

    public static List<SearchApiEnum> getCloneValues() {
        return Arrays.stream(values())
            .collect(Collectors.toList());
    }

    /**
     * With the current flags this yields BIOREGISTER_ID, SEQUENCE_NAME and CUSTOM_SUBTYPE, in that
     * order.
     */
    public static List<SearchApiEnum> getVectorValues() {
        return Arrays.stream(values())
            .filter(SearchApiEnum::isVectorSupported)
            .collect(Collectors.toList());
    }

}
