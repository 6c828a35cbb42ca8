package com.dalnono.ximss;

/**
 * Makes the callbacks of every session; see Session.setCallbackFactory.
 */
public class CallbackFactory
{
   public Callback createLogin(Object xxp, String mName) throws NoSuchMethodException, Exception
   {
      return new Callback(xxp, mName, Callback.callType.tLogin);
   }

   public Callback createFinal(Object xxp, String mName) throws NoSuchMethodException, Exception
   {
      return new Callback(xxp, mName, Callback.callType.tFinal);
   }

   public Callback createSyncData(Object xxp, String mName) throws NoSuchMethodException, Exception
   {
      return new Callback(xxp, mName, Callback.callType.tSyncData);
   }

   public Callback createAsyncData(Object xxp, String mName) throws NoSuchMethodException, Exception
   {
      return new Callback(xxp, mName, Callback.callType.tAsyncData);
   }
}
