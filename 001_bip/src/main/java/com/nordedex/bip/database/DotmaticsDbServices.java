/*
 * A parent database service that appears under the fixed name Dotmatics and passes all search work
 * to one BioregisterDbService taken from the injector. During initialize, the listener is told
 * that this child service exists. Search fields, listener registration and retrieval are forwarded
 * to the child unchanged, so the child holds the listener state and runs every query. The same
 * name also serves as the tree label and the unique ID.
 */
package com.nordedex.bip.database;

import com.nordedex.bip.config.InjectorHolder;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

public class DotmaticsDbServices extends DatabaseService {
    public static final String NAME = "Dotmatics";
    /**
     * Resolved once when the instance is built, and every delegating method below uses this same
     * object.
     */
    private final BioregisterDbService bioregisterDbService = InjectorHolder.get().getInstance(BioregisterDbService.class);

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getServiceTreeLabel(boolean expanded, boolean showAdditionalInformation) {
        return getName();
    }

    @Override
    public String getDescription() {
        return "A collection of Dotmatics Services";
    }

    @Override
    public String getHelp() {
        return "Default help. TODO";
    }

    @Override
    public Icons getIcons() {
        return IconUtilities.getIcons("database16.png", "database24.png", "database32.png", "database48.png", "database64.png");
    }

    @Override
    public String getUniqueID() {
        // The ID is the display name, so changing NAME also changes the ID.
        return getName();
    }

    @Override
    public void initialize(GeneiousServiceListener geneiousServiceListener) {
        // The only registration made here; the child is announced, and this class adds no
        // behaviour of its own.
        geneiousServiceListener.childServiceAdded(bioregisterDbService);
    }

    @Override
    public QueryField[] getSearchFields() {
        return bioregisterDbService.getSearchFields();
    }

    @Override
    public void addDatabaseServiceListener(DatabaseServiceListener listener) {
        bioregisterDbService.addDatabaseServiceListener(listener);
    }

    @Override
    public void removeDatabaseServiceListener(DatabaseServiceListener listener) {
        bioregisterDbService.removeDatabaseServiceListener(listener);
    }

    @Override
    public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        // urnsToNotRetrieve is passed on as given, so any exclusion of URNs is left to the child.
        bioregisterDbService.retrieve(query, callback, urnsToNotRetrieve);
    }
}
