// Stand-in for the Geneious host API: a searchable source of documents, shown as a node of the
// host's service tree.
package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class DatabaseService {

    private final List<DatabaseServiceListener> listeners = new CopyOnWriteArrayList<>();

    public abstract String getUniqueID();

    public abstract String getName();

    public abstract String getDescription();

    public abstract String getHelp();

    public abstract Icons getIcons();

    public String getServiceTreeLabel(boolean expanded, boolean showAdditionalInformation) {
        return getName();
    }

    /** Called once by the host; a service adds its child services through the listener. */
    public void initialize(GeneiousServiceListener listener) {
    }

    public abstract QueryField[] getSearchFields();

    /** Finds the documents matching the query and hands them to the callback. */
    public abstract void retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve)
            throws DatabaseServiceException;

    public void addDatabaseServiceListener(DatabaseServiceListener listener) {
        listeners.add(listener);
    }

    public void removeDatabaseServiceListener(DatabaseServiceListener listener) {
        listeners.remove(listener);
    }

    protected List<DatabaseServiceListener> getDatabaseServiceListeners() {
        return List.copyOf(listeners);
    }
}
