/*
 * Builds a swingCallback for each of the four call types, so every callback made through this
 * factory runs its target on the Swing event dispatch thread.
 */
package com.dalnono.ximss.swing;

import com.dalnono.ximss.Callback;
import com.dalnono.ximss.CallbackFactory;

public class swingCallbackFactory extends CallbackFactory {

    /**
     * The object and method name pass through unchanged, and failures reach the caller as the
     * constructor's exceptions.
     */
    public Callback createLogin(Object theObj, String mName) throws NoSuchMethodException, Exception {
        return new swingCallback(theObj, mName, Callback.callType.tLogin);
    }

    public Callback createFinal(Object theObj, String mName) throws NoSuchMethodException, Exception {
        return new swingCallback(theObj, mName, Callback.callType.tFinal);
    }

    public Callback createSyncData(Object theObj, String mName) throws NoSuchMethodException, Exception {
        return new swingCallback(theObj, mName, Callback.callType.tSyncData);
    }

    public Callback createAsyncData(Object theObj, String mName) throws NoSuchMethodException, Exception {
        return new swingCallback(theObj, mName, Callback.callType.tAsyncData);
    }

}
