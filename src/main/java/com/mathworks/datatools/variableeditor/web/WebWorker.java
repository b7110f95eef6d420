/*
 * Queues MATLAB command strings to run when MATLAB is idle, and on failure either runs a second
 * command or logs the error. The TESTING flag is checked both when a command is queued and again
 * when it runs, so setting it through setTesting suppresses all evaluation.
 */
package com.mathworks.datatools.variableeditor.web;

import com.mathworks.jmi.Matlab;
import com.mathworks.util.Log;

/**
 * Execute Matlab commands when Matlab is idle, calling different
 * commands on exception.
 *
 */
public class WebWorker {
    /**
     * Volatile so that a value set on one thread is seen by the idle callback, which runs later.
     */
    public static volatile boolean TESTING = false;

    public static void executeCommand(String evalString) {
        executeCommand(evalString, null);
    }

    public static void executeCommand(final String evalString,
                                       final String addonEvalString) {
        if (!TESTING) {
            Matlab.whenMatlabIdle(new Runnable() {
                public void run() {
                    // Checked again because testing may be switched on between queueing and the
                    // idle callback.
                    if (!TESTING) {
                        try {
                            Matlab.mtEval(evalString);
                        } catch (Exception e) {
                            // The fallback command runs only after the original error has been
                            // logged, and a fallback failure is logged rather than rethrown.
                            if(addonEvalString != null) {
                                try {
                                    Log.logException(e);
                                    Log.log("Command: " + evalString);
                                    Matlab.mtEval(addonEvalString);
                                } catch (Exception ex) {
                                    Log.logException(ex);
                                    Log.log("Command: " + addonEvalString);
                                }
                            } else {
                                Log.logException(e);
                                Log.log("Command: " + evalString);
                            }
                        }
                    }
                }
            });
        }
    }
    
    public static void executeCommandAndFormatError(final String evalString,
                                       final String addonEvalString) {
        if (!TESTING) {
            Matlab.whenMatlabIdle(new Runnable() {
                public void run() {
                    if (!TESTING) {
                        try {
                            Matlab.mtEval(evalString);
                        } catch (Exception e) {
                            String mess = e.getMessage();
                            // Single quotes are doubled so the message fits inside a MATLAB quoted
                            // string, and newlines become spaces to keep it on one line.
                            mess = mess.replaceAll("'", "''");
                            mess = mess.replaceAll("\\n", " ");
                            // addonEvalString is a format whose one argument is the escaped
                            // message, for example "disp('%s')" with message a'b gives
                            // disp('a''b').
                            String commandAndString = String.format(addonEvalString, mess);
                            try {
                                Matlab.mtEval(commandAndString);
                            } catch (Exception ex) {
                                Log.logException(ex);
                                Log.log("Command: " + commandAndString + "\n");
                            }                            
                        }
                    }
                }
            });
        }
    }
    
    /**
     * true makes both execute methods skip evaluation.
     */
    public static void setTesting(boolean isTesting) {
        TESTING = isTesting;
    }}
