/*
 * Builds one Callback per handler type, and each resolves the named public method with that type's
 * fixed parameter list, so a wrong name or signature throws NoSuchMethodException when the handler
 * is registered, not when it would fire. Session makes all its callbacks through these methods, so
 * a subclass set with setCallbackFactory changes every callback of later sessions.
 */
package com.dalnono.ximss;

/**
 * Makes the callbacks of every session; see Session.setCallbackFactory.
 */
public class CallbackFactory
{
   public Callback createLogin(Object theObj, String mName) throws NoSuchMethodException, Exception
   {
      return new Callback(theObj, mName, Callback.callType.tLogin);
   }

   public Callback createFinal(Object theObj, String mName) throws NoSuchMethodException, Exception
   {
      return new Callback(theObj, mName, Callback.callType.tFinal);
   }

   public Callback createSyncData(Object theObj, String mName) throws NoSuchMethodException, Exception
   {
      return new Callback(theObj, mName, Callback.callType.tSyncData);
   }

   public Callback createAsyncData(Object theObj, String mName) throws NoSuchMethodException, Exception
   {
      return new Callback(theObj, mName, Callback.callType.tAsyncData);
   }
}
