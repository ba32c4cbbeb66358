// Stand-in for the Geneious host API: a search that failed.
package com.nordedex.geneious.publicapi.databaseservice;

public class DatabaseServiceException extends Exception {

    /** This host shows every message to the user, whatever the flag. */
    public DatabaseServiceException(String message, boolean isNetworkError) {
        super(message);
    }
}
