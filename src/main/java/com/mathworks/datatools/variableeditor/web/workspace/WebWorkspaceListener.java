/*
 * Forwards workspace change notifications to a MATLAB-side peer model workspace. Adding and
 * removing the observer with MatlabWSEventListener is handed to Matlab.whenMatlabIdle, so it
 * happens later, once MATLAB is idle, and not before these methods return. Each workspaceUpdate
 * the observer receives becomes a call of the MATLAB function workspaceUpdated with the peer model
 * and, when there are any, the changed IDs.
 */
package com.mathworks.datatools.variableeditor.web.workspace;

import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.MatlabMCR;
import com.mathworks.jmi.bean.UDDObject;

import org.jetbrains.annotations.NotNull;

public class WebWorkspaceListener implements WorkspaceObserver {
    
    /**
     * When null, workspaceUpdate does nothing at all; only the constructor sets it.
     */
    private UDDObject fPeerModelWorkspace = null;

    public WebWorkspaceListener(UDDObject peerModelWorkspace) {
        fPeerModelWorkspace = peerModelWorkspace;
    }

    public void addWorkspaceListener() {
        Matlab.whenMatlabIdle(new Runnable() {
            @Override
            public void run() {
                MatlabWSEventListener.addWorkspaceChangeObserver(WebWorkspaceListener.this);
            }
        });
    }
    
    public void addWorkspaceListenerNoUpdate() {
        Matlab.whenMatlabIdle(new Runnable() {
            @Override
            public void run() {
                MatlabWSEventListener.addWorkspaceChangeObserverNoUpdate(WebWorkspaceListener.this);
            }
        });
    }
    
    public void removeWorkspaceListener() {
        Matlab.whenMatlabIdle(new Runnable() {
            @Override
            public void run() {
                MatlabWSEventListener.removeWorkspaceChangeObserver(WebWorkspaceListener.this);
            }
        });
    }

    @Override
    public void workspaceUpdate(WorkspaceChange aChange, String[] IDs) {
        // Any exception from the validity check or the MATLAB call is swallowed, so a failed
        // update never reaches whoever delivered the change.
        try {
            if ((fPeerModelWorkspace != null) && (fPeerModelWorkspace.isValid()))
                doExecuteCommand(
                        "workspaceUpdated",
                        fPeerModelWorkspace,
                        IDs);
        } catch(Exception e) {
            // nothing is done when an exception occurs
        }
	}

    private void doExecuteCommand(@NotNull String command,
                                  @NotNull UDDObject peerModel) {
            doExecuteCommand(command, peerModel, null);
    }

    private void doExecuteCommand(@NotNull String command,
                                  @NotNull UDDObject peerModel,
                                  String[] IDs) {
        try {
            Object[] args;
            // A null or empty IDs array gives a one-element argument list, so the MATLAB function
            // then receives only the peer model.
            if (IDs != null && IDs.length > 0) {
                args = new Object[2];
                args[0] = peerModel;
                args[1] = IDs;
            } else {
                args = new Object[1];
                args[0] = peerModel;
            }
            // Validity is checked here too because the two-argument overload reaches this point
            // without workspaceUpdate's check.
            if (peerModel.isValid())
                MatlabMCR.mtFeval(command, args, 0);
        } catch (Exception e) {
            // Failures are printed to standard error and not rethrown, so callers never see them.
            System.err.println(e);
        }
    }
}
