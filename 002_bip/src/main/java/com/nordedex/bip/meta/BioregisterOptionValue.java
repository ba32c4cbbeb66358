package com.nordedex.bip.meta;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class BioregisterOptionValue {

    private final String name; //actual displayable value
    private final String optionId; //corresponding id. For Bioregister. Example: BioregisterOptionValue(name="0.1", optionId="0")

    /**
     * Anywhere this is rendered as text, the name shows and the optionId does not.
     */
    @Override
    public String toString() {
        return name;
    }
}
