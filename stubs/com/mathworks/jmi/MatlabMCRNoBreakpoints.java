/* Stand-in for the host program, which is not part of this project; see README.md. */
package com.mathworks.jmi;

/** An MCR whose work does not stop at breakpoints; the stand-in has none. */
public class MatlabMCRNoBreakpoints extends MatlabMCR {

    public MatlabMCRNoBreakpoints(String aName) {
        super(aName);
    }
}
