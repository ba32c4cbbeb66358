/*
 * Holds a sequence search call for the error handling aspect and replays it from the state array
 * through DefaultBioregisterSearchService.sequencesSearchBody.
 */
package com.nordedex.bip.service.impl;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SequenceSearchClosure extends AroundClosure {
    public SequenceSearchClosure(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        String query = (String) state[1];
        // Slot 2 holds the offset boxed by Conversions.intObject, so it is unboxed back to an int
        // here.
        int offset = Conversions.intValue(state[2]);
        JoinPoint joinPoint = (JoinPoint) state[3];
        return DefaultBioregisterSearchService.sequencesSearchBody((DefaultBioregisterSearchService) state[0], query, offset, joinPoint);
    }
}
