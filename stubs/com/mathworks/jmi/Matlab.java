/* Stand-in for the host program's interpreter, which is not part of this project: one
 * interpreter thread, a workspace and a tiny command language. See README.md. */
package com.mathworks.jmi;

import com.mathworks.jmi.bean.UDDObject;
import com.mathworks.jmi.types.MLArrayRef;
import com.mathworks.mvm.context.MvmContext;
import com.mathworks.mvm.eventmgr.MvmDynamicEvent;
import com.mathworks.peermodel.PeerNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Matlab {

    public static final String THREAD_NAME = "Host interpreter";

    private static final int ADD_INTEREST = 1073741824;
    private static final int ARRAY_CHANGE_INTEREST = 134217728;
    private static final int CLEAR_INTEREST = 536870912;

    private static final ExecutorService sInterpreter = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable aRunnable) {
            Thread thread = new Thread(aRunnable, THREAD_NAME);
            thread.setDaemon(true);
            return thread;
        }
    });

    private static volatile boolean sAvailable = true;
    private static final List<Runnable> sQuitListeners = new CopyOnWriteArrayList<Runnable>();
    private static final List<Object[]> sInterests = new CopyOnWriteArrayList<Object[]>();
    private static final List<UDDObject> sViewModels = new CopyOnWriteArrayList<UDDObject>();

    /** Values are double[][] matrices (a number is 1 by 1) or Strings. */
    private static final Map<String, Object> sWorkspace = Collections.synchronizedMap(new LinkedHashMap<String, Object>());

    private static final String NAME = "[A-Za-z]\\w*";
    private static final String NUMBER = "[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?";
    private static final Pattern CLEAR = Pattern.compile("clear(\\s+.*)?");
    private static final Pattern CALL = Pattern.compile("(disp|error)\\s*\\((.*)\\)", Pattern.DOTALL);
    private static final Pattern INDEXED = Pattern.compile("(" + NAME + ")\\s*\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)\\s*=(.*)");
    private static final Pattern ASSIGN = Pattern.compile("(" + NAME + ")\\s*=(.*)");

    public static void whenMatlabIdle(Runnable aRunnable) {
        sInterpreter.execute(aRunnable);
    }

    public static boolean isMatlabAvailable() {
        return sAvailable;
    }

    public static void registerQuitListener(Runnable aListener) {
        sQuitListeners.add(aListener);
    }

    /** Host side: the host quits, which runs the quit listeners. */
    public static void quit() {
        sAvailable = false;
        for (Runnable listener : sQuitListeners) {
            listener.run();
        }
    }

    /** Host side: a view model of the grid editor for a variable, shown through its peer node. */
    public static UDDObject createViewModel(String aVarName, PeerNode aPeerNode) {
        UDDObject viewModel = new UDDObject();
        viewModel.setPropertyValue("Name", aVarName);
        viewModel.setPropertyValue("PeerNode", aPeerNode);
        sViewModels.add(viewModel);
        return viewModel;
    }

    static Object registerInterest(int aCode, CompletionObserver aObserver) {
        Object[] cookie = {aCode, aObserver};
        sInterests.add(cookie);
        return cookie;
    }

    static void unregisterInterest(Object aCookie) {
        sInterests.remove(aCookie);
    }

    /** Runs on the interpreter thread, at once when called there, else waiting for it. */
    private static <T> T onInterpreter(Callable<T> aCallable) throws Exception {
        if (Thread.currentThread().getName().equals(THREAD_NAME)) {
            return aCallable.call();
        }
        try {
            return sInterpreter.submit(aCallable).get();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    public static void mtEval(final String aStatement) throws Exception {
        onInterpreter(new Callable<Object>() {
            public Object call() throws Exception {
                evaluate(aStatement);
                return null;
            }
        });
    }

    /**
     * In this stub aNargout is ignored and the named function's single result is returned; in the
     * host, feval takes it as the number of outputs asked for.
     */
    public static Object mtFeval(final String aFunction, final Object[] aArgs, int aNargout) throws Exception {
        return onInterpreter(new Callable<Object>() {
            public Object call() throws Exception {
                return callFunction(aFunction, aArgs);
            }
        });
    }

    /**
     * In this stub only these statements are understood: empty, clear with or without names, disp
     * and error calls, a number assigned to one element, and plain assignment of a number, quoted
     * text, a numeric matrix or an existing name. Anything else throws an undefined-name error,
     * whereas the host's eval runs the whole MATLAB language.
     */
    private static void evaluate(String aStatement) throws Exception {
        String statement = aStatement.trim();
        if (statement.endsWith(";")) {
            statement = statement.substring(0, statement.length() - 1).trim();
        }
        Matcher m;
        if (statement.isEmpty()) {
            return;
        } else if ((m = CLEAR.matcher(statement)).matches()) {
            if (m.group(1) == null) {
                sWorkspace.clear();
                notifyInterest(CLEAR_INTEREST);
            } else {
                String[] names = m.group(1).trim().split("\\s+");
                sWorkspace.keySet().removeAll(Arrays.asList(names));
                fireVariablesEvent("VariablesDeletedEvent", names);
            }
        } else if ((m = CALL.matcher(statement)).matches()) {
            Object value = valueOf(m.group(2));
            if (m.group(1).equals("error")) {
                throw new Exception(value.toString());
            }
            System.out.println(value instanceof double[][] ? display((double[][]) value) : value);
        } else if ((m = INDEXED.matcher(statement)).matches()) {
            String value = m.group(4).trim();
            if (!value.matches(NUMBER)) {
                throw undefined(value);
            }
            Object old = sWorkspace.get(m.group(1));
            if (old instanceof String) {
                throw new Exception("Indexing into text is not supported.");
            }
            int row = Integer.parseInt(m.group(2));
            int column = Integer.parseInt(m.group(3));
            double[][] matrix = grow((double[][]) old, row, column);
            matrix[row - 1][column - 1] = Double.parseDouble(value);
            assign(m.group(1), matrix);
        } else if ((m = ASSIGN.matcher(statement)).matches()) {
            assign(m.group(1), valueOf(m.group(2)));
        } else {
            throw undefined(statement);
        }
    }

    private static Exception undefined(String aText) {
        Matcher word = Pattern.compile(NAME).matcher(aText);
        return new Exception("Undefined function or variable '" + (word.find() ? word.group() : aText) + "'.");
    }

    private static Object valueOf(String aText) throws Exception {
        String text = aText.trim();
        if (text.matches(NUMBER)) {
            return new double[][] {{Double.parseDouble(text)}};
        } else if (text.matches("'([^']|'')*'")) {
            return text.substring(1, text.length() - 1).replace("''", "'");
        } else if (text.startsWith("[") && text.endsWith("]")) {
            return matrixOf(text.substring(1, text.length() - 1));
        } else if (sWorkspace.containsKey(text)) {
            return sWorkspace.get(text);
        }
        throw undefined(text);
    }

    private static double[][] matrixOf(String aRows) throws Exception {
        List<double[]> rows = new ArrayList<double[]>();
        for (String row : aRows.split(";")) {
            if (row.trim().isEmpty()) {
                continue;
            }
            String[] items = row.trim().split("[\\s,]+");
            double[] values = new double[items.length];
            for (int i = 0; i < items.length; i++) {
                if (!items[i].matches(NUMBER)) {
                    throw undefined(items[i]);
                }
                values[i] = Double.parseDouble(items[i]);
            }
            if (!rows.isEmpty() && rows.get(0).length != values.length) {
                throw new Exception("Dimensions of arrays being concatenated are not consistent.");
            }
            rows.add(values);
        }
        return rows.toArray(new double[0][]);
    }

    private static double[][] grow(double[][] aMatrix, int aRows, int aColumns) {
        double[][] old = aMatrix == null ? new double[0][0] : aMatrix;
        int columns = Math.max(aColumns, old.length == 0 ? 0 : old[0].length);
        double[][] matrix = new double[Math.max(aRows, old.length)][columns];
        for (int r = 0; r < old.length; r++) {
            System.arraycopy(old[r], 0, matrix[r], 0, old[r].length);
        }
        return matrix;
    }

    private static void assign(String aName, Object aValue) {
        boolean existed = sWorkspace.containsKey(aName);
        sWorkspace.put(aName, aValue);
        notifyInterest(existed ? ARRAY_CHANGE_INTEREST : ADD_INTEREST);
        fireVariablesEvent("VariablesChangedEvent", new String[] {aName});
    }

    private static void notifyInterest(int aCode) {
        for (Object[] interest : sInterests) {
            if ((Integer) interest[0] == aCode) {
                ((CompletionObserver) interest[1]).completed(aCode, null);
            }
        }
    }

    private static void fireVariablesEvent(String aEventName, String[] aNames) {
        Map<String, Object> names = new HashMap<String, Object>();
        names.put("item", aNames.length == 1 ? aNames[0] : aNames);
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("varnames", names);
        MvmContext.get().getEventMgr().fireEvent("::MathWorks::ExecutionEvents::" + aEventName, new MvmDynamicEvent(values));
    }

    private static String display(double[][] aMatrix) {
        StringBuilder text = new StringBuilder();
        for (double[] row : aMatrix) {
            text.append(text.length() == 0 ? "" : "\n");
            for (double value : row) {
                text.append(' ').append(format(value));
            }
        }
        return text.toString();
    }

    private static String format(double aValue) {
        return aValue == Math.rint(aValue) && !Double.isInfinite(aValue) ? String.valueOf((long) aValue) : String.valueOf(aValue);
    }

    // Functions called by name

    private static Object callFunction(String aFunction, Object[] aArgs) throws Exception {
        if (aFunction.equals("feval")) {
            return callFunction((String) aArgs[0], Arrays.copyOfRange(aArgs, 1, aArgs.length));
        } else if (aFunction.equals("exist")) {
            return new double[] {sWorkspace.containsKey(aArgs[0]) ? 1 : 0};
        } else if (aFunction.equals("workspaceUpdated")) {
            List<Object> names = aArgs.length > 1 ? Arrays.<Object>asList((String[]) aArgs[1]) : null;
            for (UDDObject viewModel : sViewModels) {
                if (!viewModel.isValid()) {
                    sViewModels.remove(viewModel);
                } else if (names == null || names.contains(viewModel.getPropertyValue("Name"))) {
                    sendDataChange(viewModel, new MLArrayRef(new double[0], 0), null);
                }
            }
            return null;
        }
        UDDObject viewModel = aArgs.length > 0 && aArgs[0] instanceof UDDObject ? (UDDObject) aArgs[0] : null;
        String name = viewModel == null ? null : (String) viewModel.getPropertyValue("Name");
        Object value = name == null ? null : sWorkspace.get(name);
        if (aFunction.equals("getSize") && viewModel != null) {
            return size(value);
        } else if (aFunction.equals("setCurrentPage") && viewModel != null) {
            viewModel.setPropertyValue("Page", Arrays.copyOfRange(aArgs, 1, aArgs.length));
            return null;
        } else if (aFunction.equals("getRenderedData") && viewModel != null) {
            return renderedData(value, (Integer) aArgs[1], (Integer) aArgs[2], (Integer) aArgs[3], (Integer) aArgs[4]);
        } else if (aFunction.equals("handleClientSetData") && viewModel != null) {
            Map<?, ?> data = (Map<?, ?>) aArgs[1];
            int row = (Integer) data.get("row");
            int column = (Integer) data.get("column");
            evaluate(name + "(" + row + "," + column + ") = " + data.get("data"));
            String cell = cellText(sWorkspace.get(name), row - 1, column - 1);
            sendDataChange(viewModel, new MLArrayRef(new double[] {row, column}, 1), new MLArrayRef(cell, 1));
            return null;
        } else if (aFunction.equals("handleClientSelection") && viewModel != null) {
            ((PeerNode) viewModel.getPropertyValue("PeerNode")).setProperty("Selection", ((Map<?, ?>) aArgs[1]).get("newValue"));
            return null;
        }
        throw new Exception("Undefined function '" + aFunction + "'");
    }

    private static double[] size(Object aValue) {
        if (aValue instanceof double[][]) {
            double[][] matrix = (double[][]) aValue;
            return new double[] {matrix.length, matrix.length == 0 ? 0 : matrix[0].length};
        }
        return aValue == null ? new double[] {0, 0} : new double[] {1, 1};
    }

    /** Rows aR1 to aR2 and columns aC1 to aC2, 1-based and inclusive. */
    private static Object[] renderedData(Object aValue, int aR1, int aR2, int aC1, int aC2) throws Exception {
        double[] size = size(aValue);
        if (aR1 < 1 || aC1 < 1 || aR2 > size[0] || aC2 > size[1]) {
            throw new Exception("Index exceeds matrix dimensions.");
        }
        int rows = Math.max(0, aR2 - aR1 + 1);
        int columns = Math.max(0, aC2 - aC1 + 1);
        String[] texts = new String[rows * columns];
        for (int c = 0; c < columns; c++) {
            for (int r = 0; r < rows; r++) {
                texts[r + c * rows] = cellText(aValue, aR1 - 1 + r, aC1 - 1 + c);
            }
        }
        return new Object[] {texts, new double[] {rows, columns}};
    }

    private static String cellText(Object aValue, int aRow, int aColumn) {
        String className = aValue instanceof String ? "char" : "double";
        String value = aValue instanceof String ? (String) aValue : format(((double[][]) aValue)[aRow][aColumn]);
        String json = "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        return "{\"class\":\"" + className + "\",\"value\":" + json + ",\"editValue\":" + json + "}";
    }

    private static void sendDataChange(UDDObject aViewModel, MLArrayRef aRange, MLArrayRef aValues) {
        UDDObject event = new UDDObject();
        event.setPropertyValue("Range", aRange);
        event.setPropertyValue("Values", aValues);
        aViewModel.send("DataChange", event);
    }
}
