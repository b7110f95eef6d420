/* Stand-in for the host program, which is not part of this project; see README.md. */
package com.mathworks.peermodel.pageddata;

import com.mathworks.peermodel.PeerNode;

public class PagedDataFactory {

    /** Builds the client's data model over the handler and hands the handler its server side. */
    public static ClientPagedData createPagedData(PeerNode aNode, String aProperty, DataModelHandler aHandler) {
        ClientPagedData client = new ClientPagedData(aHandler);
        aHandler.update(new ServerPagedData(client));
        return client;
    }
}
