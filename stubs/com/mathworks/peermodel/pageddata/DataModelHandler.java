/* Stand-in for the host program, which is not part of this project; see README.md. */
package com.mathworks.peermodel.pageddata;

import java.util.Map;

/** The server's side of a paged data model, which the client reads and edits through. */
public interface DataModelHandler {

    void update(ServerPagedData aPagedData);

    void destroy();

    int getRowCount();

    int getColumnCount();

    boolean is2D();

    Object getValueAt(int aIndex);

    Object getValueAt(int aRow, int aColumn);

    void setValueAt(Object aValue, int aIndex);

    void setValueAt(Object aValue, int aRow, int aColumn);

    void dispatchCellEvent(int aRow, int aColumn, Map<String, Object> aData);
}
