/* Stand-in for the host program, which is not part of this project; see README.md. */
package com.mathworks.peermodel;

import com.mathworks.peermodel.events.Event;
import com.mathworks.peermodel.events.Observer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A node of the tree that the peer-model library mirrors to the web client. */
public class PeerNode {

    private final Map<String, Object> fProperties = Collections.synchronizedMap(new HashMap<String, Object>());
    private final Map<String, List<Observer>> fEventListeners = new ConcurrentHashMap<String, List<Observer>>();
    private final Map<String, List<Observer>> fPeerEventListeners = new ConcurrentHashMap<String, List<Observer>>();
    private final List<Event> fEventsToClient = new CopyOnWriteArrayList<Event>();

    public PeerNode(Map<String, Object> aProperties) {
        fProperties.putAll(aProperties);
    }

    public PeerNode addChild(String aType, Map<String, Object> aProperties) {
        return new PeerNode(aProperties);
    }

    public Object getProperty(String aKey) {
        return fProperties.get(aKey);
    }

    public void setProperty(String aKey, Object aValue) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("key", aKey);
        data.put("oldValue", fProperties.put(aKey, aValue));
        data.put("newValue", aValue);
        notify(fEventListeners, "propertySet", new Event(data));
    }

    private static List<Observer> listenersFor(Map<String, List<Observer>> aListeners, String aName) {
        return aListeners.computeIfAbsent(aName, aKey -> new CopyOnWriteArrayList<Observer>());
    }

    private static void notify(Map<String, List<Observer>> aListeners, String aName, Event aEvent) {
        for (Observer observer : listenersFor(aListeners, aName)) {
            observer.handle(aEvent);
        }
    }

    public void addEventListener(String aName, Observer aObserver) {
        listenersFor(fEventListeners, aName).add(aObserver);
    }

    public void addPeerEventListener(String aType, Observer aObserver) {
        listenersFor(fPeerEventListeners, aType).add(aObserver);
    }

    public void removePeerEventListener(String aType, Observer aObserver) {
        listenersFor(fPeerEventListeners, aType).remove(aObserver);
    }

    /** An event to the client: kept here, its data carrying "type", where the client reads it. */
    public void dispatchPeerEvent(String aType, PeerNode aTarget, Map<String, Object> aData) {
        Map<String, Object> data = new HashMap<String, Object>(aData);
        data.put("type", aType);
        fEventsToClient.add(new Event(data));
    }

    /** Client side: the events sent to the client so far. */
    public List<Event> getEventsToClient() {
        return fEventsToClient;
    }

    /** Client side: a peer event from the client to this node. */
    public void receivePeerEvent(String aType, Map<String, Object> aData) {
        Map<String, Object> data = new HashMap<String, Object>(aData);
        data.put("type", aType);
        Event event = new Event(data);
        notify(fPeerEventListeners, aType, event);
        notify(fEventListeners, "peerEvent", event);
    }
}
