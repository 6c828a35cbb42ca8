package com.dalnono.ximss.swing;

import com.dalnono.ximss.Callback;
import com.dalnono.ximss.CallbackFactory;

/**
 * Every callback type is built as a swingCallback, so all handlers made by this factory run on the
 * Swing dispatch thread.
 */
public class swingCallbackFactory extends CallbackFactory {

    /**
     * The four methods differ only in the call type passed on.
     */
    public Callback createLogin(Object xxp, String mName) throws NoSuchMethodException, Exception {
        return new swingCallback(xxp, mName, Callback.callType.tLogin);
    }

    public Callback createFinal(Object xxp, String mName) throws NoSuchMethodException, Exception {
        return new swingCallback(xxp, mName, Callback.callType.tFinal);
    }

    public Callback createSyncData(Object xxp, String mName) throws NoSuchMethodException, Exception {
        return new swingCallback(xxp, mName, Callback.callType.tSyncData);
    }

    public Callback createAsyncData(Object xxp, String mName) throws NoSuchMethodException, Exception {
        return new swingCallback(xxp, mName, Callback.callType.tAsyncData);
    }

}
