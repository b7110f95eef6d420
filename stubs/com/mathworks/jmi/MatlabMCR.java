/* Stand-in for the host program, which is not part of this project; see README.md. */
package com.mathworks.jmi;

import com.mathworks.services.message.MWMessage;

/** A named channel to the interpreter. */
public class MatlabMCR {

    public MatlabMCR(String aName) {
    }

    protected MWMessage makeNewMessage(int aFlags) {
        return new MWMessage();
    }

    /** The message is made at once, so an MCR that refuses throws to its caller. */
    public void eval(final String aCommand, final CompletionObserver aObserver) {
        makeNewMessage(0);
        Matlab.whenMatlabIdle(new Runnable() {
            public void run() {
                Object returns = null;
                try {
                    Matlab.mtEval(aCommand);
                } catch (Exception e) {
                    returns = e;
                }
                aObserver.completed(0, returns);
            }
        });
    }

    public Object registerInterest(int aKind, int aCode, CompletionObserver aObserver) {
        return Matlab.registerInterest(aCode, aObserver);
    }

    public void unregisterInterest(Object aCookie) {
        Matlab.unregisterInterest(aCookie);
    }

    public void whenMatlabIdle(Runnable aRunnable) {
        Matlab.whenMatlabIdle(aRunnable);
    }

    public void whenMatlabReady(Runnable aRunnable) {
        Matlab.whenMatlabIdle(aRunnable);
    }

    public static Object mtFeval(String aFunction, Object[] aArgs, int aNargout) throws Exception {
        return Matlab.mtFeval(aFunction, aArgs, aNargout);
    }

    public static Object mtFevalConsoleOutput(String aFunction, Object[] aArgs, int aNargout) throws Exception {
        return Matlab.mtFeval(aFunction, aArgs, aNargout);
    }
}
