// Stand-in for the Geneious host API: told when a database service's search fields change.
package com.nordedex.geneious.publicapi.databaseservice;

public interface DatabaseServiceListener {

    void fieldsChanged();
}
