/*
 * Checks that WebWorkspaceListener forwards workspace changes to the host's view models. Each view
 * model is made for one variable and counted by its DataChange events, then a listener is added
 * and variables are changed.
 */
package com.mathworks.datatools.variableeditor.web.workspace;

import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.bean.UDDListener;
import com.mathworks.jmi.bean.UDDObject;
import com.mathworks.peermodel.PeerNode;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import static com.mathworks.datatools.variableeditor.web.HostSide.await;
import static com.mathworks.datatools.variableeditor.web.HostSide.eval;
import static com.mathworks.datatools.variableeditor.web.HostSide.settle;
import static org.junit.Assert.assertEquals;

public class WebWorkspaceListenerTest {

    /** A view model of the host, counting the changes that the host sends it. */
    private static AtomicInteger viewModelChanges(String aVarName) {
        // Atomic because the counts are read by the polling test thread while DataChange events
        // may run elsewhere.
        final AtomicInteger changes = new AtomicInteger();
        UDDObject viewModel = Matlab.createViewModel(aVarName, new PeerNode(new HashMap<String, Object>()));
        new UDDListener(viewModel, "DataChange") {
            @Override
            public void execute(UDDObject aSource, UDDObject aEvent) {
                changes.incrementAndGet();
            }
        };
        return changes;
    }

    @Test
    public void passesWorkspaceChangesToTheHostsWorkspaceUpdated() throws Exception {
        eval("p = 1");
        eval("q = 1");
        AtomicInteger p = viewModelChanges("p");
        AtomicInteger q = viewModelChanges("q");
        WebWorkspaceListener listener = new WebWorkspaceListener(new UDDObject());
        listener.addWorkspaceListener();
        // Adding the listener gives each open view model one change before any variable changes.
        await("every view model updated", () -> p.get() == 1 && q.get() == 1);

        eval("p = 2");
        await("p updated", () -> p.get() == 2);
        // Changing p updates only p; settling first lets a late update of q show before the check.
        settle();
        assertEquals(1, q.get());

        listener.removeWorkspaceListener();
        // A listener on a deleted workspace object forwards nothing: p stays at 2 after it changes
        // again.
        UDDObject deletedWorkspace = new UDDObject();
        deletedWorkspace.delete();
        WebWorkspaceListener invalid = new WebWorkspaceListener(deletedWorkspace);
        invalid.addWorkspaceListener();
        eval("p = 3");
        settle();
        assertEquals(2, p.get());
        invalid.removeWorkspaceListener();
    }
}
