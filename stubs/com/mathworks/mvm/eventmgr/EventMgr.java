/* Stand-in for the host program, which is not part of this project; see README.md. */
package com.mathworks.mvm.eventmgr;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The host's event manager: listeners by event name. */
public class EventMgr {

    private final Map<String, List<MvmListener>> fListeners = new ConcurrentHashMap<String, List<MvmListener>>();

    private List<MvmListener> listenersFor(String aEventName) {
        return fListeners.computeIfAbsent(aEventName, aName -> new CopyOnWriteArrayList<MvmListener>());
    }

    public void addMvmListener(MvmListener aListener, String aEventName) {
        listenersFor(aEventName).add(aListener);
    }

    public void removeMvmListener(MvmListener aListener, String aEventName) {
        listenersFor(aEventName).remove(aListener);
    }

    /** Host side. */
    public void fireEvent(String aEventName, MvmEvent aEvent) {
        for (MvmListener listener : listenersFor(aEventName)) {
            listener.mvmChanged(aEvent);
        }
    }
}
