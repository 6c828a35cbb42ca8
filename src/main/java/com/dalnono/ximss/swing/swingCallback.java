/*
 * Makes a callback that targets a method of an object run on the Swing event dispatch thread.
 * invoke copies its five arguments into a delayedData Runnable and queues it with
 * SwingUtilities.invokeLater. Later, on that thread, run passes them to invokeSuper, which calls
 * the base class invoke.
 */
package com.dalnono.ximss.swing;

import com.dalnono.ximss.CallList;
import com.dalnono.ximss.Callback;
import com.dalnono.ximss.Session;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

class swingCallback extends Callback {

    public swingCallback(Object theObj, String mName, callType xt) throws NoSuchMethodException, Exception {
        super(theObj, mName, xt);
    }

    class delayedData implements Runnable {

        String errorCode;
        Element xmlResponse;
        Element xmlRequest;
        CallList asyncList;
        Session newSession;

        public void run() {
            try {
                invokeSuper(errorCode, xmlResponse, xmlRequest, asyncList, newSession);
            } catch (Exception ex) {
                // run cannot throw checked exceptions, so any failure from the callback is logged
                // as SEVERE with no message and then dropped.
                Logger.getLogger(swingCallback.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    };

    /**
     * Lets delayedData reach the base invoke directly, skipping the queuing override so the call
     * is not deferred a second time.
     */
    void invokeSuper(String errorCode, Element xmlResponse, Element xmlRequest, CallList asyncList, Session newSession) throws Exception {
        super.invoke(errorCode, xmlResponse, xmlRequest, asyncList, newSession);
    }

    // Defers the actual callback to the Swing event dispatch thread.
    @Override
    public void invoke(String errorCode, Element xmlResponse, Element xmlRequest, CallList asyncList, Session newSession) {
        delayedData x = new delayedData();
        x.xmlResponse = xmlResponse;
        x.xmlRequest = xmlRequest;
        x.errorCode = errorCode;
        x.newSession = newSession;
        x.asyncList = asyncList;
        // Returns at once, so the callback's effects are not visible to the caller until the event
        // thread processes the queued task.
        SwingUtilities.invokeLater(x);
    }
}
