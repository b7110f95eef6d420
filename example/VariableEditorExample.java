import com.mathworks.datatools.variableeditor.web.ArrayEditorHandler;
import com.mathworks.datatools.variableeditor.web.WebWorker;
import com.mathworks.datatools.variableeditor.web.workspace.MatlabWSEventListener;
import com.mathworks.datatools.variableeditor.web.workspace.WebWorkspaceListener;
import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.bean.UDDObject;
import com.mathworks.peermodel.PeerNode;
import com.mathworks.peermodel.pageddata.ClientPagedData;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's part, on the stand-in in stubs/: opens the variable x in the grid editor, listens to
 * the workspace, and runs host commands read from standard input, one a line, printing the grid
 * as the client reads it after each.
 */
public class VariableEditorExample {

    private static final Pattern CELL_VALUE = Pattern.compile("\"value\":\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static void main(String[] aArgs) throws Exception {
        Matlab.mtEval("x = [1 2 3; 4 5 6]");
        PeerNode viewModelNode = new PeerNode(new HashMap<String, Object>());
        UDDObject viewModel = Matlab.createViewModel("x", viewModelNode);
        ArrayEditorHandler handler = new ArrayEditorHandler();
        handler.init("x", viewModelNode, viewModel, null);
        WebWorkspaceListener workspaceListener = new WebWorkspaceListener(new UDDObject());
        workspaceListener.addWorkspaceListener();
        settle();
        printGrid(handler);

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            System.out.println(">> " + line);
            WebWorker.executeCommandAndFormatError(line, "disp('Error: %s')");
            settle();
            printGrid(handler);
        }
        // The workspace keeps its observers weakly: the listener is held until here.
        workspaceListener.removeWorkspaceListener();
        Matlab.quit();
    }

    /**
     * Waits until the workspace notification and the grid's reload have settled: twice in a row,
     * no timer running before and after the AWT events and the host's queued work have run.
     */
    private static void settle() throws Exception {
        int quietPasses = 0;
        while (quietPasses < 2) {
            boolean quiet = MatlabWSEventListener.testForInactiveTimers();
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                }
            });
            final CountDownLatch idle = new CountDownLatch(1);
            Matlab.whenMatlabIdle(new Runnable() {
                public void run() {
                    idle.countDown();
                }
            });
            idle.await();
            quietPasses = quiet && MatlabWSEventListener.testForInactiveTimers() ? quietPasses + 1 : 0;
        }
    }

    private static void printGrid(ArrayEditorHandler aHandler) {
        ClientPagedData dataModel = (ClientPagedData) aHandler.getGridNode().getProperty("dataModel");
        System.out.println("x: " + dataModel.getRowCount() + " by " + dataModel.getColumnCount());
        for (int row = 0; row < dataModel.getRowCount(); row++) {
            StringBuilder line = new StringBuilder();
            for (int column = 0; column < dataModel.getColumnCount(); column++) {
                Matcher value = CELL_VALUE.matcher(String.valueOf(dataModel.getValueAt(row, column)));
                line.append(' ').append(value.find() ? value.group(1) : "?");
            }
            System.out.println(line);
        }
    }
}
