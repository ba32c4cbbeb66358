// Stand-in for the Geneious host API: told when a database service adds a child service.
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;

public interface GeneiousServiceListener {

    void childServiceAdded(DatabaseService service);
}
