/*
 * Holds a vector search call for the error handling aspect and replays it from the state array
 * through DefaultBioregisterSearchService.vectorsSearchBody.
 */
package com.nordedex.bip.service.impl;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class VectorSearchClosure extends AroundClosure {
    public VectorSearchClosure(Object[] args) {
        super(args);
    }

    /**
     * The args parameter is ignored. Slots 0 to 3 must stay in the order that
     * findVectorsInBioregister fills them.
     */
    public Object run(Object[] args) {
        Object[] state = this.state;
        String query = (String) state[1];
        int offset = Conversions.intValue(state[2]);
        JoinPoint joinPoint = (JoinPoint) state[3];
        return DefaultBioregisterSearchService.vectorsSearchBody((DefaultBioregisterSearchService) state[0], query, offset, joinPoint);
    }
}
