package com.mathworks.datatools.variableeditor.web;

import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.MatlabMCR;
import com.mathworks.jmi.MatlabMCRFactory;
import com.mathworks.jmi.bean.UDDListener;
import com.mathworks.jmi.bean.UDDObject;
import com.mathworks.jmi.mdt.MatlabCallable;
import com.mathworks.jmi.mdt.MatlabEventQueue;
import com.mathworks.jmi.types.MLArrayRef;
import com.mathworks.peermodel.PeerNode;
import com.mathworks.peermodel.events.Event;
import com.mathworks.peermodel.events.Observer;
import com.mathworks.peermodel.pageddata.ClientPagedData;
import com.mathworks.peermodel.pageddata.DataModelHandler;
import com.mathworks.peermodel.pageddata.PagedDataFactory;
import com.mathworks.peermodel.pageddata.ServerPagedData;
import com.mathworks.util.FactoryUtils;
import com.mathworks.util.Log;
import com.mathworks.util.event.GlobalEventListener;
import com.mathworks.util.event.GlobalEventManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class GridEditorHandler {

    protected PeerNode fGridNode;
    protected ArrayHandler fArrayHandler;
    protected PeerNode fViewModelNode;
    protected UDDObject fViewModelMCOS;
    protected UDDListener fViewModelNodeObserver;
    protected String fVarName;
    protected volatile boolean fAsyncUpdateQueued = false;
    protected volatile int fLastRowRequested = -1;
    protected volatile int fLastColumnRequested = -1;
    protected ServerPagedData fServerPagedData;
    protected volatile boolean fDataModelInitialized = false;
    private Object iLastSetCellValue;
    private int iLastSetCellRow = -1;
    private int iLastSetCellColumn = -1;
    private String cachedCellText = null;
    private MatlabMCR fMCR;
    protected volatile boolean fShutdownInProgress = false;
    public static int sFevalCount = 0;
    protected static boolean sTimedOutWaiting = false;

    /**
     * This is in milliseconds and is used by synchronouslyCallMATLAB.
     */
    protected int fMatlabTimeout = 3000; // Default timeout is 3 seconds

    // Default cell value to show when running async
    private static final String TEMP_VALUE = "{\"renderer\":\"rendererseditors/editors/TextBoxEditor\",\"editor\":\"\",\"inplaceeditor\":\"rendererseditors/editors/TextBoxEditor\",\"class\":\"char\",\"value\":\"\",\"editValue\":\"\",\"isTemporaryValue\":true}";


    /**
     * Initialize the Grid peer node:
     * 1) Build the array handler
     * 2) Set up listener for ViewModel change events
     * 3) Listen for Matlab exit or shutdown events to stop pending requests
     *
     *
     * @param varName - name of the variable represented by this grid
     * @param viewModelNode - PeerNode of the associated ViewModel
     * @param viewModel - UDDObject of ViewModel
     * @param renderedData - String[][] representing rendered data for fast load, or null
     *      to retrieve rendered data asynchronously.
     */
    public void init(String varName, PeerNode viewModelNode, UDDObject viewModel, String [][] renderedData){
        fMCR = MatlabMCRFactory.getForCurrentMCR();
        fViewModelNode = viewModelNode;
        fViewModelMCOS = viewModel;

        fArrayHandler = new ArrayHandler();

        // Fast Load, i.e. rendered data already it available
        if(renderedData != null){
            // With fast load the block starts at (0, 0) and the grid node is built at once. This
            // happens before fVarName is set.
            fArrayHandler.iArrayBlock = new ArrayBlock(0,0,renderedData);
            try {
                double[] size = (double[]) MatlabMCR.mtFeval("getSize", new Object[] {fViewModelMCOS}, 1);
                fArrayHandler.iRowCount = (int)size[0];
                fArrayHandler.iColumnCount = (int)size[1];
            } catch (Exception ex) {
                sendExceptionToClient(ex);
            }
            createGridNode();
        }

        fVarName = varName;

        // Only modify Observer if ViewModel is valid
        if (fViewModelMCOS.isValid()) {
            // Observe ViewModel node change events

            fViewModelNodeObserver = new UDDListener(fViewModelMCOS, "DataChange") {
                @Override
                public void execute(UDDObject source, UDDObject ev) {
                    try {

                        // Check if the change is a full refresh
                        double[] size = (double[]) MatlabMCR.mtFeval("getSize",new Object[] {fViewModelMCOS}, 1);
                        // A full refresh is done when Range's getN() is not 1, or when the new
                        // size is empty or a single cell. Otherwise exactly one cell changed.
                        if (((MLArrayRef) ev.getPropertyValue("Range")).getN() != 1 || size[0] < 1 || size[1] < 1 || (size[0] == 1 && size[1] == 1)) {
                            workspaceChange((int)size[0],(int)size[1]);
                            return;
                        }
                        //Cell update

                        // Get changed data
                        double[] rangeData = (double[]) ((MLArrayRef) ev.getPropertyValue("Range")).getData();
                        String changeData = (String) ((MLArrayRef) ev.getPropertyValue("Values")).getData();

                        // Fire changes through specific cell
                        workspaceCellChange((int)rangeData[0] - 1,
                                (int)rangeData[1] - 1, changeData);
                    } catch (Exception ex) {
                        sendExceptionToClient(ex);
                    }
                }
            };

            // If rendered data wasn't provided, kick off asynchronous request, which will generate the client-side data model when rendered data loads.
            if(renderedData == null){
                // On the MATLAB thread the size is fetched directly. From any other thread the
                // fetch is deferred until MATLAB is ready.
                if(FactoryUtils.isMatlabThread()){
                    getSizeFromMatlab();
                }else{
                    //Defer the data retrieval until MATLAB is ready.
                    Runnable task = new Runnable(){
                        @Override
                        public void run(){
                            GridEditorHandler.this.getSizeFromMatlab();
                        }
                    };
                    fMCR.whenMatlabReady(task);
                }
            }

        }

        // Allow graceful shutdown by stopping any pending async requests
        GlobalEventManager.addListener("shutdown", new GlobalEventListener(){
            @Override
            public void actionPerformed(String s) { //shutdown signal
                // Clearing the queued flag releases any getValueAt wait. The shutdown flag keeps
                // requestAsyncRefresh from queuing new work.
                GridEditorHandler.this.fAsyncUpdateQueued = false;
                GridEditorHandler.this.fShutdownInProgress = true;
            }
        });
        // Stop any pending async requests when MATLAB quits.
        Matlab.registerQuitListener(new Runnable(){
            @Override
            public void run(){
                GridEditorHandler.this.fAsyncUpdateQueued = false;
                GridEditorHandler.this.fShutdownInProgress = true;
            }
        });
    }

    private void getSizeFromMatlab(){
        try {
            double[] size = (double[]) MatlabMCR.mtFeval("getSize",new Object[] {fViewModelMCOS}, 1);
            workspaceChange((int)size[0],(int)size[1]);
        } catch (Exception ex) {
            sendExceptionToClient(ex);
        }
    }

    public PeerNode getGridNode() {
        return fGridNode;
    }

    public ArrayHandler getArrayHandler() {
        return fArrayHandler;
    }

    public PeerNode getViewModelPeerNode() {
        return fViewModelNode;
    }

    public UDDObject getViewModelMCOS() {
        return fViewModelMCOS;
    }

    /**
     *
     * Build the grid table properties for this editor
     * Must be implemented in the subclass
     *
     */
    protected abstract void buildTableProps();

    /**
     *
     * Send a refresh request to the table model
     *
     */
    public void refresh() {

        if (fServerPagedData != null) {
            fServerPagedData.update();
        }
    }

    public void resetDataModel() {

        // Create the data model peer node
        if (fGridNode.getProperty("dataModel") == null) {

            ClientPagedData dataModel = PagedDataFactory.createPagedData(fGridNode, "dataModel", fArrayHandler );

            // Set the data model peer node property
            fGridNode.setProperty("dataModel", dataModel);

            // Listen for the initialization of the data model
            fGridNode.addPeerEventListener("partialUpdate", new Observer(){

                @Override
                public void handle(Event evt) {

                    // What has been updated?
                    if (evt.getData().get("key").equals("dataModel")) {

                        // Only listen for updates once
                        fGridNode.removePeerEventListener("partialUpdate", this);

                        // Signal data model initialized
                        fDataModelInitialized = true;
                    }
                }
            });
        }

        refresh();
    }

    public static Class<? extends ClientPagedData> getImpl() {
        return ClientPagedData.class;
    }

    /**
     *
     * Callback function to update data for a cell change
     *
     * @param row
     *     row of updated cell
     * @param column
     *     column of updated cell
     * @param changeData
     *     JSON encoded string
     *
     */
    public void workspaceCellChange(int row, int column, String changeData) throws Exception {

        // Push change data to the CachePage to reflect data change
        if(fArrayHandler != null && fArrayHandler.iArrayBlock != null){
            fArrayHandler.iArrayBlock.setValueAt(row, column, changeData);
        }
        refresh();
    }

    /**
     *
     * Callback to redraw the entire grid when the variable has changed
     *
     * @params rowCount - the number of rows in the new value of the variable
     * @params columnCount - the number of columns in the new value of the variable
     *
     */
    public void workspaceChange(int rowCount, int columnCount) throws Exception {

        // Check if the table properties have changed
        boolean propertiesChanged = !(rowCount == fArrayHandler.getRowCount()
                && columnCount == fArrayHandler.getColumnCount());

        // Cache the last array block to provide temporary rendering within request/response cycle
        fArrayHandler.setTempArrayBlock(fArrayHandler.iArrayBlock);

        fArrayHandler.workspaceChange(rowCount, columnCount);

        // Make sure grid exists
        if (fGridNode == null) {
            // createGridNode builds the table properties itself, so only an existing grid needs
            // buildTableProps below.
            createGridNode();

        } else {
            // Until the client has received the data model, a plain refresh is enough. After that,
            // data must be fetched again from MATLAB.
            if (fDataModelInitialized) {
                fArrayHandler.requestAsyncRefresh();

            } else {
                refresh();

            }



            // Redraw the grid, since properties have changed
            if (propertiesChanged) {
                buildTableProps();
            }
        }
    }

    /**
     * Create the data grid peer node, register for initialize callback,
     * create the PagedData object for this data grid, and build a fresh
     * set of table properties.
     */
    public void createGridNode() {

        // Create the data grid peer node proxy
        // Manually create the data grid in order to assign it to viewModelNode
        fGridNode = fViewModelNode.addChild("DataGrid", new HashMap<String, Object>());

        // Listen for Selection changes coming from the client.
        fGridNode.addEventListener("propertySet", new Observer() {

            @Override
            public void handle(final Event event) {
                // What has been set?
                if (event.getData().get("key").equals("Selection") && fViewModelMCOS.isValid() &&
                        fViewModelNode.getProperty("Selection") != fGridNode.getProperty("Selection")) {
                    fMCR.whenMatlabIdle(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // Validity is checked again because the view model may have been
                                // deleted before MATLAB became idle.
                                if (fViewModelMCOS.isValid()) {
                                    MatlabMCR.mtFevalConsoleOutput("handleClientSelection", new Object[] {
                                            fViewModelMCOS, event.getData()
                                    }, 0);
                                }
                            } catch (Exception ex) {
                                sendExceptionToClient(ex);
                            }
                        }
                    });
                }
            }
        });

        fGridNode.addEventListener("peerEvent", new Observer() {
            @Override
            public void handle(Event evt){
                // If there's an error associated with a dataChangeStatus, restore any temporarily replaced cell values.
                if (evt.getData().get("type").equals("dataChangeStatus") && evt.getData().get("status").equals("error")) {
                    // This restores the text saved by the last setValueAt. Row and column arrive
                    // as Double from the client.
                    if (fArrayHandler.iArrayBlock != null) {
                        fArrayHandler.iArrayBlock.setValueAt(((Double) evt.getData().get("row")).intValue(), ((Double) evt.getData().get("column")).intValue(), cachedCellText);
                    }
                    refresh();
                }
            }
        });

        // Listen for Selection changes coming from ViewModel
        fViewModelNode.addEventListener("propertySet",  new Observer() {

            @Override
            public void handle(final Event event) {

                // What has been set?
                if (event.getData().get("key").equals("Selection")) {

                    // Wait until Matlab is ready
                    fMCR.whenMatlabReady (new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // The value is set only when it differs by reference from the
                                // grid's selection, so the client's own selection is not echoed
                                // back.
                                if (event.getData().get("newValue") != fGridNode.getProperty("Selection")) {
                                    fGridNode.setProperty("Selection", event.getData().get("newValue"));
                                }
                            } catch (Exception ex) {
                                sendExceptionToClient(ex);
                            }
                        }
                    });
                }
            }
        });



        // Initialize the data model by telling client to request it
        resetDataModel();

        // Build the table props using the current set of data
        buildTableProps();
    }

    /**
     * Given rendered data in the linear format, reshape to the appropriate number of rows and columns.
     */
    protected static String[][] reshapeRenderedData(String[] rendData, double [] size){
        // The input is in column-major order: cell (r, c) is at r + c * rows. For size [2, 3],
        // cell (1, 2) comes from index 1 + 2*2 = 5. Entries past the end of rendData stay null.
        String [][] renderedData = new String[(int) size[0]][(int) size[1]];
        for (int r = 0; r < (int) size[0]; r++) {
            for (int c = 0; c < (int) size[1]; c++) {
                if ((r + c * (int) size[0]) < rendData.length) {
                    renderedData[r][c] = rendData[r + c * (int) size[0]];
                }
            }
        }
        return renderedData;
    }

    /**
     * Notify the client that there was a problem in the peer node.
     */
    public void sendExceptionToClient(Exception e){
        // A null exception is ignored. If dispatching fails, for example before the grid node
        // exists, both exceptions are logged.
        if(e == null){
            return;
        }
        try {

            Map<String, Object> hm = new HashMap<String, Object>();
            hm.put("type", "errormsg");
            hm.put("message", getStackTrace(e));
            getGridNode().dispatchPeerEvent("errormsg", getGridNode(), hm);

            // Also, log the exception to Java Console
            Log.logException(e);
        } catch (Exception exceptionHandlingError){
            // Print out to Java Console if possible.
            Log.logException(e);
            Log.logException(exceptionHandlingError);
        }
    }

    /**
     * Utility method to extract a stack trace as a string.
     */
    public static String getStackTrace(final Throwable throwable){
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        // The message is written as the first line; a null message appears as "null".
        pw.write(throwable.getMessage() + '\n');
        throwable.printStackTrace(pw);
        return sw.getBuffer().toString();
    }

    /**
     * Provide data back to Matlab to set a cell value in Matlab.
     */
    public void setDataToMatlab(final String value, final int row, final int column) throws Exception {

        HashMap<String, Object> map = new HashMap<String, Object>();
        // The cell position is sent 1-based.
        map.put("row", row + 1);     //java uses zero-indexing, Matlab uses
        map.put("column", column + 1); //1-indexing
        map.put("data", value);
        if (fViewModelMCOS.isValid()) {
            MatlabMCR.mtFevalConsoleOutput("handleClientSetData", new Object[]{fViewModelMCOS, map}, 0);
        }

    }

    /**
     * Get rendered data from ViewModel.
     */
    public String[][] getRenderedDataFromMatlab(int startRow, int endRow, int startColumn, int endColumn) throws Exception {
        String[][] renderedData = null;
        if (fViewModelMCOS.isValid()) {
            renderedData = callGetRenderedData(startRow, endRow, startColumn, endColumn, true);
            // The first call swallows exceptions. A second attempt is made only if the view model
            // class can be found, because calls to a missing class would time out, and that
            // attempt rethrows.
            if (renderedData == null && fViewModelMCOS.isValid() && viewModelClassExists() ) {
                // Try once more, rethrowing any exceptions.
                renderedData = callGetRenderedData(startRow, endRow, startColumn, endColumn, false);
            }
        }
        // Callers always get an array; a failed fetch yields an empty one. Only a non-null result
        // resets the shared timeout flag.
        if (renderedData == null) {
            renderedData = new String[0][];
        } else {
            sTimedOutWaiting = false;
        }
        return renderedData;
    }

    protected String[][] callGetRenderedData(int startRow, int endRow, int startColumn, int endColumn, boolean blockForException) throws Exception {
        String[][] result = null;

        try {
            if (fViewModelMCOS.isValid()) {
                // Set the page range, which will cause the rendered data to be computed in Matlab.
                MatlabMCR.mtFeval("setCurrentPage", new Object[] { fViewModelMCOS, startRow + 1, endRow + 1, startColumn + 1,
                        endColumn + 1 }, 0);
                // Two outputs are requested: a linear String[] of cell text and a double[] size
                // used to reshape it.
                Object[] renderedData = (Object[]) MatlabMCR.mtFeval("getRenderedData", new Object[] { fViewModelMCOS,
                        startRow + 1, endRow + 1, startColumn + 1, endColumn + 1 }, 2);
                result = reshapeRenderedData((String[])renderedData[0], (double []) renderedData[1]);
            }
        } catch (final Exception e) {
            // Rethrow exception if we're not blocking for exception.
            if (!blockForException) {
                throw e;
            }
        }
        return result;
    }

    // Checks if the PeerArrayViewModel class exists before sending further calls to it,
    // which will time out.
    private static boolean viewModelClassExists(){
        boolean exists = false;
        try {
            double[] t= (double[])  MatlabMCR.mtFeval("exist",
                new Object[]{"internal.matlab.legacyvariableeditor.peer.PeerArrayViewModel", "class"}, 1);
            String name = (String) MatlabMCR.mtFeval("which",
                new Object[]{"internal.matlab.legacyvariableeditor.peer.PeerArrayViewModel"}, 1);
            // exist returns 8 for a class. The which check additionally rejects the not-on-path
            // message. Any error counts as not existing.
            if ((int)t[0]==8 && name != null && !name.equals("Not on MATLAB path")){
                exists = true;
            }
        } catch (Exception e) {
            // Fall through
        }
       return exists;
    }

    public int getMatlabTimeout() {
        return fMatlabTimeout;
    }

    public void setMatlabTimeout(int matlabTimeout) {
        fMatlabTimeout = matlabTimeout;
    }

    /**
     *
     * This class represents a a block of sparse data that has fetched from
     * the larger array model from the MATLAB layer and stored in memory on
     * the client. This block of data is contained to a predefined number of
     * rows and columns and is useful when doing scrolling through the array
     * when the array is too large to be fully represented on the client
     * (as well as not send the array model data to the client all at once).
     *
     */
    public static class ArrayBlock {

        public int iStartRow;
        public int iStartColumn;
        public String[][] iArray;

        private ArrayBlock(int startRow, int startColumn, String[][] array) {
            iStartRow = startRow;
            iStartColumn = startColumn;
            iArray = array;
        }

        public boolean containsCell(int row, int column) {
            if (iArray == null) {
                return false;
            }

            if (row >= iStartRow && row < iStartRow + iArray.length) {
                // The column range is taken from that row's own length, so rows of different
                // lengths are handled.
                if (column >= iStartColumn && column < iStartColumn + iArray[row - iStartRow].length) {
                    return true;
                }
            }
            return false;
        }

        public String valueAt(int row, int column) {
            // There is no bounds check. Callers test containsCell first.
            return iArray[row - iStartRow][column - iStartColumn];
        }

        private void setValueAt(int row, int column, String newValue) {
            // Writes to cells outside the block are silently ignored.
            if (containsCell(row, column)) {
                iArray[row - iStartRow][column - iStartColumn] = newValue;
            }
        }

    }

    /**
     *
     * This class is used to handle Caching of array values from
     * the MATLAB layer. It is designed to keep a cache of the most recently
     * accessed block array to prevent the need to go requests unnecessary
     * fetches from MATLAB.
     *
     */
    public class ArrayHandler implements DataModelHandler {

        private volatile ArrayBlock iArrayBlock;
        private volatile ArrayBlock iTempArrayBlock;   //cache last successfully fetched array block in case of errors when fetching new data to minimize # of other fields being set to "" temporarily
        private int iRowCount = -1;
        private int iColumnCount = -1;

        public void setTempArrayBlock(ArrayBlock currentBlock) {
            iTempArrayBlock = currentBlock;
        }

        public void workspaceChange(int newRowCount, int newColumnCount) throws Exception {

            // The block is dropped so the next getValueAt misses and fetches data for the new
            // size. The duplicate-set state is reset so the same value can be set again.
            iArrayBlock = null;

            iRowCount = newRowCount;
            iColumnCount = newColumnCount;
            iLastSetCellValue = null;
            iLastSetCellRow = -1;
            iLastSetCellColumn = -1;
        }

        @Override
        public void update(ServerPagedData pagedData) {
            fServerPagedData = pagedData;
        }

        @Override
        public void destroy() {

            Log.log("destroyed");
        }

        @Override
        public int getRowCount() {
            return iRowCount;
        }

        @Override
        public int getColumnCount() {
            return iColumnCount;
        }

        @Override
        public boolean is2D() {
            return true;
        }

        @Override
        public Object getValueAt(int i) {
            return "";
        }

        /**
         * This waits at most fMatlabTimeout ms. On timeout, interrupt or error it reports to the
         * client and returns null. If the view model is invalid, the callable runs directly on the
         * calling thread.
         */
        public <T> T synchronouslyCallMATLAB(final Callable<T> callable) throws Exception {
            if (fViewModelMCOS.isValid()) {
                Future<T> futureResult = MatlabEventQueue.invoke(new MatlabCallable<T>() {

                    @Override
                    public void callOnEdt(T arg0, boolean arg1) {}

                    @Override
                    public T call() {
                        try {
                            return callable.call();
                        } catch (Exception e2) {
                            // An exception inside the callable is reported and becomes a null
                            // result, not a failed future.
                            sendExceptionToClient(e2);
                        }
                        return null;
                    }

                });

                try {
                    return futureResult.get(fMatlabTimeout, TimeUnit.MILLISECONDS);
                } catch (TimeoutException te) {
                    sendExceptionToClient(te);
                } catch (InterruptedException ie) {
                    sendExceptionToClient(ie);
                } catch (Exception ex) {
                    sendExceptionToClient(ex);
                }
                return null;
            } else {
                return callable.call();
            }
        }

        @Override
        public Object getValueAt(final int row, final int column) {
            // First check CachePage
            if (iArrayBlock != null && iArrayBlock.containsCell(row, column)) {
                return iArrayBlock.valueAt(row, column);
            }


            // If it's not in the cache - call the MATLAB layer to get a new
            // array block
            String cellValue = "";

            // MUST BE AN ASYNCHRONOUS CALL TO THE MATLAB ENGINE!!!!

            // Just schedule it to update and next call will get the cached value
            fLastRowRequested = row;
            fLastColumnRequested = column;
            requestAsyncRefresh();

            int count = 0;
            // This wait polls every 10 ms and ends when the queued refresh clears
            // fAsyncUpdateQueued, on shutdown, after 501 sleeps (about 5 seconds), or at once if
            // an earlier wait already timed out.
            while (fAsyncUpdateQueued && Thread.currentThread().getState() != Thread.State.TERMINATED
                    && !fShutdownInProgress && count <= 500 && !sTimedOutWaiting) {
                try{
                    Thread.sleep(10);
                    count++;
                } catch(Exception e){
                    System.err.println(e);
                }
            }
            // sTimedOutWaiting is static, so one timeout stops the wait for every handler until a
            // successful rendered-data fetch clears it in getRenderedDataFromMatlab.
            if(count > 500){
                // Don't wait again for further queries.
                sTimedOutWaiting = true;
            }

            // Check cache again
            if (iArrayBlock != null && iArrayBlock.containsCell(row, column)) {
                cellValue = iArrayBlock.valueAt(row, column);
            } else {
                // Show "temporary" cell values while MATLAB calcuation is in progress.
                if (iTempArrayBlock != null && iTempArrayBlock.containsCell(row, column)) {
                    cellValue = iTempArrayBlock.valueAt(row, column);
                } else {
                    cellValue = TEMP_VALUE;
                }

            }
            return cellValue;
        }

        protected synchronized void requestAsyncRefresh() {

            // Only one refresh can be queued at a time. Calls made while fAsyncUpdateQueued is
            // true do nothing, and the flag is cleared only in the finally of the queued task or
            // by a shutdown listener.
            if (!fAsyncUpdateQueued && !fShutdownInProgress && fViewModelMCOS.isValid()) {
                fAsyncUpdateQueued = true;
                try {
                    if (Matlab.isMatlabAvailable()) {
                        final Runnable modelUpdate = new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    // Fetch a new array block from MATLAB and initialize property dataModel on client side.
                                    ClientPagedData clientPagedData = (ClientPagedData) fGridNode.getProperty("dataModel");
                                    int maxRow =  clientPagedData.getRowCount();
                                    int maxCol = clientPagedData.getColumnCount();
                                    // This clamps the client's current page to the array bounds.
                                    // With 100 rows and a requested end of 120, endRow becomes 99.
                                    // With 0 rows, the page is 0..0.
                                    int startRow = clientPagedData.getCurrentStartRow() < 0 ? 0 : clientPagedData.getCurrentStartRow();
                                    int endRow = clientPagedData.getCurrentEndRow() >= maxRow ? (maxRow > 0 ? maxRow - 1 : 0) : clientPagedData.getCurrentEndRow();
                                    int startCol = clientPagedData.getCurrentStartCol() < 0 ? 0 : clientPagedData.getCurrentStartCol();
                                    int endCol = clientPagedData.getCurrentEndCol() >= maxCol ? (maxCol > 0 ? maxCol - 1 : 0) : clientPagedData.getCurrentEndCol();

                                    String[][] renderedData = getRenderedDataFromMatlab(startRow, endRow, startCol, endCol);
                                    // The new block is anchored at the clamped start, so
                                    // containsCell indexes relative to it. resetDataModel then
                                    // makes the client fetch again and hit the cache. A failed
                                    // fetch gives an empty array and keeps the cache as it is.
                                    if (renderedData.length > 0) {
                                        iArrayBlock = new ArrayBlock(startRow, startCol, renderedData);
                                        // Reset data model to signal client to request a new data model
                                        resetDataModel();
                                    }
                                }catch (Exception e) {
                                    sendExceptionToClient(e);
                                } finally {
                                    // This is cleared even on failure, so polling getValueAt calls
                                    // stop waiting and later misses can queue a new request.
                                    fAsyncUpdateQueued = false;
                                }
                            }
                        };
                        fMCR.whenMatlabReady(modelUpdate);
                    }
                } catch (Exception ex) {

                    sendExceptionToClient(ex);
                }
            }
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex) {
            Log.log(aValue.toString());
        }

        @Override
        public void setValueAt(final Object value, final int row, final int column) {

            // Transform the data into a workspace change event

            if (row == iLastSetCellRow && column == iLastSetCellColumn && value.equals(iLastSetCellValue)) {
                return;
            }
            iLastSetCellValue = value;
            iLastSetCellRow = row;
            iLastSetCellColumn = column;
            // Reset cached data in case there's an exception thrown.
            cachedCellText = null;
            // Update local data structure
            if(iArrayBlock != null){
                if (iArrayBlock.containsCell(row, column)) {
                    cachedCellText = iArrayBlock.valueAt(row, column);
                    if (value instanceof String) {
                        // Only String values update the local cache. Other values are still sent
                        // to MATLAB as toString().
                        iArrayBlock.setValueAt(row, column, (String) value);
                    }
                }
            }

            try {
                // Cell saves are asynchronous.
                fMCR.whenMatlabIdle(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            setDataToMatlab(value.toString(), row, column);
                        } catch (final Exception e) {
                            // Rollback cache to maintain synchronization
                            if (iArrayBlock != null) {
                                iArrayBlock.setValueAt(row, column, cachedCellText);
                            }
                            refresh();
                            // Notify the client of an error.
                            Map<String, Object> hm = new HashMap<String, Object>();
                            hm.put("status", "error");
                            hm.put("message", e.getMessage());
                            hm.put("row", row);
                            hm.put("column", column);
                            getGridNode().dispatchPeerEvent("dataChangeStatus", getGridNode(), hm);
                        } finally {
                            // Clearing this allows the same value to be sent again once this save
                            // has finished.
                            iLastSetCellValue = null;
                        }
                    }
                });
            } catch (Exception ex) {
                sendExceptionToClient(ex);
            }
        }

        @Override
        public void dispatchCellEvent(int i0, int i1, Map<String, Object> map) {

            // Do nothing, for now
        }

        public ArrayBlock getCurrentArrayBlock() {
            return iArrayBlock;
        }
    }
}
