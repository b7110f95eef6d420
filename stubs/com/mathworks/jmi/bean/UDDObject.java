/* Stand-in for the host program, which is not part of this project; see README.md. */
package com.mathworks.jmi.bean;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A host object: it holds properties and is valid until the host deletes it. */
public class UDDObject {

    private final Map<String, Object> fProperties = new ConcurrentHashMap<String, Object>();
    private final List<UDDListener> fListeners = new CopyOnWriteArrayList<UDDListener>();
    private volatile boolean fValid = true;

    public boolean isValid() {
        return fValid;
    }

    /** Host side. */
    public void delete() {
        fValid = false;
    }

    public Object getPropertyValue(String aName) {
        return fProperties.get(aName);
    }

    /** Host side; a null value removes the property. */
    public void setPropertyValue(String aName, Object aValue) {
        if (aValue == null) {
            fProperties.remove(aName);
        } else {
            fProperties.put(aName, aValue);
        }
    }

    void addListener(UDDListener aListener) {
        fListeners.add(aListener);
    }

    /** Host side: sends an event to the listeners for its name. */
    public void send(String aEventName, UDDObject aEvent) {
        for (UDDListener listener : fListeners) {
            if (listener.fEventName.equals(aEventName)) {
                listener.execute(this, aEvent);
            }
        }
    }
}
