/* Stand-in for the host program, which is not part of this project; see README.md. */
package com.mathworks.jmi.bean;

/** Registers itself on its object for its event name. */
public abstract class UDDListener {

    final String fEventName;

    public UDDListener(UDDObject aSource, String aEventName) {
        fEventName = aEventName;
        aSource.addListener(this);
    }

    public abstract void execute(UDDObject aSource, UDDObject aEvent);
}
