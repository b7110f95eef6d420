/* Stand-in for the host program, which is not part of this project; see README.md. */
package com.mathworks.jmi.types;

/** A host array: its data and its number of columns. */
public class MLArrayRef {

    private final Object fData;
    private final int fN;

    public MLArrayRef(Object aData, int aN) {
        fData = aData;
        fN = aN;
    }

    public int getN() {
        return fN;
    }

    public Object getData() {
        return fData;
    }
}
