/* Stand-in for the host program, which is not part of this project; see README.md. */
package com.mathworks.peermodel.pageddata;

/** The server's handle on a paged data model. */
public class ServerPagedData {

    private final ClientPagedData fClient;

    ServerPagedData(ClientPagedData aClient) {
        fClient = aClient;
    }

    /** Tells the client that the data changed. */
    public void update() {
        fClient.dataChanged();
    }
}
