package com.dalnono.ximss;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A XIMSS session: sends requests and hands the server's replies and async data to callbacks.
 */
public abstract class Session
{
   static CallbackFactory callbackFactory = new CallbackFactory();

   static class PendingRequest
   {
      Element xmlRequest;
      Callback dataCallback, finalCallback;
   }

   final CallbackFactory factory = callbackFactory;
   Callback openCallback, asyncCallback;
   HashMap<String,String> params;
   Document XIMSSDocument;
   volatile boolean isDead = false;
   int pollPeriod = 30;
   CallList initialXMLs = new CallList();
   volatile boolean sendCollectedNow = false;
   List<String> collectedReqIds = new ArrayList<String>();
   Map<String, PendingRequest> pendingRequests = new HashMap<String, PendingRequest>();
   int lastRequestId = 0;

   Session() throws ParserConfigurationException
   {
      XIMSSDocument = createXMLBuilder().newDocument();
   }

   /**
    * Sets the factory that sessions opened later use to make their callbacks.
    */
   public static void setCallbackFactory(CallbackFactory theFactory)
   {
      callbackFactory = theFactory;
   }

   /**
    * Opens a session; methodName of theObj is called as (Session session, String errorCode), with a
    * null session when login failed. Params: serverName ("host" or "host:port"), userName,
    * password, loginMethod (plain, cram-md5, sessionid, auto), sessionId, secureMode (YES = TLS),
    * pollPeriod (seconds).
    */
   public static void open(HashMap<String,String> params, Object theObj, String methodName) throws Exception
   {
      new TCPSession(params, callbackFactory.createLogin(theObj, methodName)).startConnection();
   }

   public synchronized Element createXMLNode(String name)
   {
      return XIMSSDocument.createElement(name);
   }

   /**
    * Queues a request. Its data stanzas go to dataMethod (Element xmlData, Element xmlRequest), its
    * response to finalMethod (String errorCode, Element xmlRequest); a null name calls nothing.
    * Without sendNow it is written with the next request sent now.
    */
   public void sendRequest(Element xmlRequest, Object dataObj, String dataMethod, Object finalObj, String finalMethod, boolean sendNow) throws Exception
   {
      PendingRequest pending = new PendingRequest();
      pending.xmlRequest = xmlRequest;
      if(dataMethod != null) pending.dataCallback = factory.createSyncData(dataObj, dataMethod);
      if(finalMethod != null) pending.finalCallback = factory.createFinal(finalObj, finalMethod);
      synchronized(this)
      {
         String id = String.valueOf(++lastRequestId);
         xmlRequest.setAttribute("id", id);
         pendingRequests.put(id, pending);
         collectedReqIds.add(id);
         if(sendNow)
         {
            sendCollectedNow = true;
            wakeupSender();
         }
      }
   }

   /**
    * Async stanzas go to method (Element xmlData) of obj, those that came before at once.
    */
   public void setAsyncProcessor(Object obj, String method) throws Exception
   {
      Callback callback = factory.createAsyncData(obj, method);
      CallList waiting = new CallList();
      synchronized(this)
      {
         asyncCallback = callback;
         waiting.addAll(initialXMLs);
         initialXMLs.clear();
      }
      if(!waiting.isEmpty()) callback.invoke(null, null, null, waiting, this);
   }

   public void close() throws Exception
   {
      sendRequest(createXMLNode("bye"), null, null, null, null, true);
   }

   static DocumentBuilder createXMLBuilder() throws ParserConfigurationException
   {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder();
   }

   static Transformer createXMLTransformer() throws TransformerConfigurationException
   {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      return transformer;
   }

   static int intValueOf(String text)
   {
      try
      {
         return Integer.parseInt(text.trim());
      }
      catch(NumberFormatException err)
      {
         return 0;
      }
   }

   static String findAutoLoginMethod(Element xmlFeatures)
   {
      NodeList sasl = xmlFeatures.getElementsByTagName("sasl");
      for(int i = 0; i < sasl.getLength(); i++)
         if("CRAM-MD5".equalsIgnoreCase(sasl.item(i).getTextContent().trim())) return "cram-md5";
      return "plain";
   }

   void clearCollectedRequestsUnderLock()
   {
      collectedReqIds.clear();
      sendCollectedNow = false;
   }

   protected abstract void wakeupSender();

   protected abstract void startConnection();

   protected abstract void interruptConnection();

   /**
    * Called on the reader thread for each stanza the server sends.
    */
   void processXMLResponse(Element xml) throws Exception
   {
      String id = xml.getAttribute("id");
      boolean isResponse = xml.getTagName().equals("response");
      PendingRequest pending = null;
      Callback async = null;
      synchronized(this)
      {
         if(id.isEmpty())
         {
            if((async = asyncCallback) == null) initialXMLs.add(xml);
         }
         else if((pending = pendingRequests.get(id)) != null && isResponse)
            pendingRequests.remove(id);
      }
      if(async != null)
         async.invoke(null, xml, null, null, this);
      else if(pending == null)
         return;
      else if(isResponse)
      {
         String errorCode = xml.getAttribute("errorText");
         if(pending.finalCallback != null) pending.finalCallback.invoke(errorCode.isEmpty() ? null : errorCode, null, pending.xmlRequest, null, this);
      }
      else if(pending.dataCallback != null)
         pending.dataCallback.invoke(null, xml, pending.xmlRequest, null, this);
   }

   /**
    * A fatal error ends the session: each pending request gets "network error".
    */
   void reportNetworkError(boolean isFatal, long delay)
   {
      List<PendingRequest> dropped;
      synchronized(this)
      {
         if(!isFatal || isDead) return;
         isDead = true;
         dropped = new ArrayList<PendingRequest>(pendingRequests.values());
         pendingRequests.clear();
         clearCollectedRequestsUnderLock();
      }
      interruptConnection();
      for(PendingRequest pending : dropped)
         if(pending.finalCallback != null)
            try
            {
               pending.finalCallback.invoke("network error", null, pending.xmlRequest, null, this);
            }
            catch(Exception err)
            {
               err.printStackTrace();
            }
   }
}
