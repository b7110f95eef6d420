/* Stand-in for the host program, which is not part of this project; see README.md. */
package com.mathworks.util;

import com.mathworks.jmi.Matlab;

public class FactoryUtils {

    public static boolean isMatlabThread() {
        return Thread.currentThread().getName().equals(Matlab.THREAD_NAME);
    }
}
