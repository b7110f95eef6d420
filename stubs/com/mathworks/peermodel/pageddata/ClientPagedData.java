/* Stand-in for the host program, which is not part of this project; see README.md. */
package com.mathworks.peermodel.pageddata;

import java.util.concurrent.atomic.AtomicInteger;

/** The client's view of a paged data model: the page it shows, read through the handler. */
public class ClientPagedData {

    private final DataModelHandler fHandler;
    private final AtomicInteger fUpdates = new AtomicInteger();
    private volatile int[] fPage = {0, 99, 0, 29};

    ClientPagedData(DataModelHandler aHandler) {
        fHandler = aHandler;
    }

    public int getRowCount() {
        return fHandler.getRowCount();
    }

    public int getColumnCount() {
        return fHandler.getColumnCount();
    }

    public int getCurrentStartRow() {
        return fPage[0];
    }

    public int getCurrentEndRow() {
        return fPage[1];
    }

    public int getCurrentStartCol() {
        return fPage[2];
    }

    public int getCurrentEndCol() {
        return fPage[3];
    }

    /** Client side: the page it shows, 0-based and inclusive. */
    public void setCurrentPage(int aStartRow, int aEndRow, int aStartColumn, int aEndColumn) {
        fPage = new int[] {aStartRow, aEndRow, aStartColumn, aEndColumn};
    }

    /** Client side. */
    public Object getValueAt(int aRow, int aColumn) {
        return fHandler.getValueAt(aRow, aColumn);
    }

    /** Client side: an edit of a cell. */
    public void setValueAt(Object aValue, int aRow, int aColumn) {
        fHandler.setValueAt(aValue, aRow, aColumn);
    }

    void dataChanged() {
        fUpdates.incrementAndGet();
    }

    /** Client side: how often the server said that the data changed. */
    public int getUpdateCount() {
        return fUpdates.get();
    }
}
