/* Stand-in for the host program, which is not part of this project; see README.md. */
package com.mathworks.jmi;

import com.mathworks.util.Log;

import java.awt.EventQueue;

/** Work on the interpreter thread whose result is handed to the AWT event thread. */
public abstract class MatlabWorker<T> {

    private final MatlabMCR fMCR;

    public MatlabWorker(MatlabMCR aMCR) {
        fMCR = aMCR;
    }

    public abstract T runOnMatlabThread() throws Exception;

    public abstract void runOnAWTEventDispatchThread(T aResult);

    public void start() {
        fMCR.whenMatlabIdle(new Runnable() {
            public void run() {
                try {
                    final T result = runOnMatlabThread();
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            runOnAWTEventDispatchThread(result);
                        }
                    });
                } catch (Exception e) {
                    Log.logException(e);
                }
            }
        });
    }
}
