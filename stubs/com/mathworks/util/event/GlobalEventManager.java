/* Stand-in for the host program, which is not part of this project; see README.md. */
package com.mathworks.util.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Host-wide events, such as "shutdown", by name. */
public class GlobalEventManager {

    private static final Map<String, List<GlobalEventListener>> sListeners = new ConcurrentHashMap<String, List<GlobalEventListener>>();

    public static void addListener(String aEventName, GlobalEventListener aListener) {
        sListeners.computeIfAbsent(aEventName, aName -> new CopyOnWriteArrayList<GlobalEventListener>()).add(aListener);
    }

    /** Host side. */
    public static void fireEvent(String aEventName) {
        List<GlobalEventListener> listeners = sListeners.get(aEventName);
        if (listeners != null) {
            for (GlobalEventListener listener : listeners) {
                listener.actionPerformed(aEventName);
            }
        }
    }
}
