package com.dalnono.ximss;

import java.lang.reflect.Method;

import org.w3c.dom.Element;

/**
 * Calls a public method of an object by name, with the arguments of the callback type:
 * tLogin (Session session, String errorCode), tFinal (String errorCode, Element xmlRequest),
 * tSyncData (Element xmlData, Element xmlRequest), tAsyncData (Element xmlData).
 */
public class Callback
{
   public enum callType { tLogin, tFinal, tSyncData, tAsyncData }

   private static final Class<?>[][] parameterTypes = {
      {Session.class, String.class}, {String.class, Element.class}, {Element.class, Element.class}, {Element.class}};

   final Object theObj;
   final Method method;
   final callType xt;

   public Callback(Object theObj, String mName, callType xt) throws NoSuchMethodException, Exception
   {
      this.theObj = theObj;
      this.xt = xt;
      method = theObj.getClass().getMethod(mName, parameterTypes[xt.ordinal()]);
      method.setAccessible(true);
   }

   public void invoke(String errorCode, Element xmlResponse, Element xmlRequest, CallList asyncList, Session newSession) throws Exception
   {
      switch(xt)
      {
         case tLogin: method.invoke(theObj, newSession, errorCode); break;
         case tFinal: method.invoke(theObj, errorCode, xmlRequest); break;
         case tSyncData: method.invoke(theObj, xmlResponse, xmlRequest); break;
         default:
            if(asyncList == null)
               method.invoke(theObj, xmlResponse);
            else
               for(Element xmlData : asyncList)
                  method.invoke(theObj, xmlData);
      }
   }
}
