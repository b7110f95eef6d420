/* Stand-in for the host program, which is not part of this project; see README.md. */
package com.mathworks.jmi;

public class MatlabMCRFactory {

    private static final MatlabMCR sCurrent = new MatlabMCR("Current");

    public static MatlabMCR getForCurrentMCR() {
        return sCurrent;
    }
}
