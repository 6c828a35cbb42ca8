/*
 * Runs a session over a raw TCP or TLS socket, where each XML stanza on the wire ends with a zero
 * byte. The constructor starts a writer thread that connects, logs in and only then starts a
 * reader thread, so login replies and later traffic never race for the shared read buffer. After
 * login the writer loops, sending collected requests or a noop keepalive once per poll period,
 * while the reader hands each parsed stanza to processXMLResponse. Both threads coordinate through
 * this object's monitor: writeLoop waits on it, and wakeupSender and interruptConnection notify
 * it.
 */
package com.dalnono.ximss;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 *
 * This is the implementation of the Session object that uses proprietary
 * protocol running over TCP or TLS channel.
 */
public class TCPSession extends Session
{
   /**
    * Each thread clears its own handle when its run method ends; interruptConnection uses
    * ReadThreadHandle to interrupt the reader.
    */
   volatile Thread WriteThreadHandle = null;
   volatile Thread ReadThreadHandle = null;

   Transformer XMLTransformer;
   DocumentBuilder XMLBuilder;
   Element WriteBody;
   BufferedOutputStream writeStream;
   InputStream inputStream;
   Socket     theSocket;
   /**
    * True from the moment a write batch is composed until the next writeLoop pass, which rechecks
    * sendCollectedNow itself, so wakeupSender does not notify during that window.
    */
   boolean    writeInProgress = false;
   /**
    * Null until login succeeds; afterwards writeLoop measures the keepalive interval from it.
    */
   Date       lastStanzaSent = null;

   /**
    * This constructor is used to open TCP Session.
    * The connection and login are done by the writer thread
    * started here.
    */
   TCPSession(HashMap<String,String>xParams, Callback theOpenCallback)
                                                                      throws TransformerConfigurationException,ParserConfigurationException
   {
      openCallback = theOpenCallback;
      params = xParams;
      XMLTransformer = createXMLTransformer();
      // The writer thread replaces this builder with a fresh one as soon as it starts.
      XMLBuilder     = createXMLBuilder();
      (WriteThreadHandle = new WriteThread()).start();
   }
   
   /**
    * The element is attached to the shared XIMSSDocument only while it is serialized, then
    * detached, so the document never holds more than one root. A null element writes nothing,
    * which lets a caller just flush what is already buffered.
    */
   private void writeXMLWithZero(Element xmlElement, int timeoutInSeconds, boolean flush) throws Exception {
      if(xmlElement != null) {
         XIMSSDocument.appendChild(xmlElement);
         XMLTransformer.transform(new DOMSource(XIMSSDocument), new StreamResult(writeStream));
         XIMSSDocument.removeChild(xmlElement);
         writeStream.write(0);
      }
      if(flush)
         writeStream.flush();
   }
   
   private final Charset UTF8Charset=Charset.forName("UTF-8");
   
   /**
    * Holds bytes already received that are not yet part of a complete stanza; a later call
    * consumes them first.
    */
   private byte [] readInput=null;
   
   /**
    * Scans the buffer for a zero byte and parses the bytes before it, keeping the rest. For
    * example, with "<a/>", a zero, then "<b" (7 bytes), the zero is at index 4, bytes 0 to 3 are
    * parsed and readInput becomes "<b"; the next call finds no zero and reads more.
    */
   private Element readXMLWithZero(int timeoutInSeconds) throws Exception {
    int searchFrom=0;
    for(;;) {
        if(readInput!=null)
            for(;searchFrom<readInput.length;searchFrom++)
              if(readInput[searchFrom]==0) {
                 Element xmlData = XMLBuilder.parse(new ByteArrayInputStream(readInput,0,searchFrom)).getDocumentElement();
                 if((++searchFrom)>=readInput.length)
                     readInput=null;
                 else
                     readInput=Arrays.copyOfRange(readInput,  searchFrom, readInput.length);
                 return xmlData;
              }
        // Asks for everything already buffered, but at least one byte, so read blocks until data
        // arrives.
        byte [] newRead=new byte[Math.max(inputStream.available(), 1)];
        int nRead=inputStream.read(newRead);
        // read returns -1 at end of stream, which ends the session with an error.
        if(nRead<=0) 
          throw new Exception("connection closed by server");
        if(readInput!=null) {
            // searchFrom is set to the old length so scanning resumes at the new bytes only; for
            // example, 6 old bytes and 3 new give 9 bytes, scanned from index 6.
            byte [] totalRead=new byte[(searchFrom=readInput.length)+nRead];
            System.arraycopy(readInput, 0, totalRead, 0, searchFrom);
            System.arraycopy(newRead, 0, totalRead, searchFrom, nRead);
            readInput=totalRead;
        }
        else
            readInput=newRead;
    }
   }
   
//--- Writer Thread -----------------------------------------------------------

  private class WriteThread extends Thread
   {
      @Override
      public void run()
      {
         try
         {
            XMLBuilder = Session.createXMLBuilder();
            // The reader thread starts only after a successful login, because login reads from the
            // same buffer.
            if(processLogin()) {
               (ReadThreadHandle=new ReadThread()).start();
               while(!isDead)
                  writeLoop();
            }
         }
         catch(Exception err)
         {
            err.printStackTrace();
            // Any failure in connecting, logging in or writing ends up here.
            reportNetworkError(true, 0L);
         }
         WriteThreadHandle = null;
      }

      boolean processLogin() throws Exception
      {
         String errorCode = null;
         try
         {
            String
               serverName = params.get("serverName"),
               userName = params.get("userName"),
               password = params.get("password"),
               loginMethod = params.get("loginMethod"),
               secureMode = params.get("secureMode");

            String x;
            // Clamped to 1 to 3600 seconds; "7200" becomes 3600 and "0" becomes 1.
            if((x = params.get("pollPeriod")) != null) pollPeriod = Math.max(Math.min(intValueOf(x), 3600), 1);
                                     
            Element xmlFeatures = null;
            boolean useTLS = "YES".equalsIgnoreCase(secureMode);
            // A suffix after the last colon overrides the default port; "host:11024" gives host
            // "host" and port 11024. A colon at index 0 is not treated as a separator.
            int portNumber = useTLS ? 443 : 80;
            Element loginXML;
            // With TLS, auto login falls back to plain, so the features query happens only on
            // unencrypted connections.
            if(useTLS && "auto".equals(loginMethod)) loginMethod = "plain";
            if(serverName == null) throw new Exception("no serverName parameter specified");
            int xColon = serverName.lastIndexOf(':');
            if(xColon > 0)
            {
               portNumber = Integer.parseInt(serverName.substring(xColon + 1));
               serverName = serverName.substring(0, xColon);
            }

            theSocket = useTLS ? SSLSocketFactory.getDefault().createSocket(serverName, portNumber)
                               : new Socket(serverName, portNumber);
            if(useTLS)
            {
               SSLParameters sslParameters = ((SSLSocket)theSocket).getSSLParameters();
               // Setting the HTTPS algorithm makes the handshake check the server certificate
               // against the host name.
               sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
               ((SSLSocket)theSocket).setSSLParameters(sslParameters);
            }
            inputStream = theSocket.getInputStream();
            writeStream = new BufferedOutputStream(theSocket.getOutputStream(), 10240);
            if("auto".equals(loginMethod))
            {
               // ask the server for its features
               Element xmlListFeatures = XIMSSDocument.createElement("listFeatures");
               xmlListFeatures.setAttribute("id", "noop");
               // Two stanzas come back: the features list is kept, and the response that closes
               // the request is read and dropped.
               writeXMLWithZero(xmlListFeatures, 15, true);
               // all good so far, process the response
               xmlFeatures = readXMLWithZero(15);
               // get past the response
               readXMLWithZero(15);
               // find an auto login method?
               if("auto".equals(loginMethod)) loginMethod = Session.findAutoLoginMethod(xmlFeatures);
            }

            // build the login XML object
            loginXML = XIMSSDocument.createElement("login");
            loginXML.setAttribute("id", "login");
            if("plain".equals(loginMethod))
            {
               // Plain login rejects an empty user name, while cram-md5 below checks only for
               // null.
               if(((userName == null) || userName.isEmpty()) || (password == null))
                  throw new Exception("missing credentials");
               loginXML.setAttribute("authData", userName);
               loginXML.setAttribute("password", password);
            }
            else if("cram-md5".equals(loginMethod))
            {
               loginXML.setAttribute("method", "CRAM-MD5");
               if((userName == null) || (password == null)) throw new Exception("missing credentials");
               // Cram-md5 takes two round trips: this login names the method, the server replies
               // with a base64 nonce, and an auth stanza then carries base64 of "user digest".
               writeXMLWithZero(loginXML, 15, true);
               Element xmlChallenge = readXMLWithZero(10);
               String theNonce = xmlChallenge.getAttribute("value");
               if((theNonce == null) || theNonce.isEmpty()) throw new Exception("CRAM-MD5 nonce is missing");
               String decodedNonce = new String(Security.decodeBase64(theNonce));
               loginXML = XIMSSDocument.createElement("auth");
               loginXML.setAttribute("id", "login");
               loginXML.setAttribute("value", Security.encodeBase64((userName + ' ' + new String(Security.buildCRAMMD5(password, decodedNonce))).getBytes()));
            }
            else if("sessionid".equals(loginMethod))
            {
               String sessionId = params.get("sessionId");

               if(sessionId == null) throw new Exception("no 'sessionid' parameter specified");
               loginXML.setAttribute("method", "SESSIONID");
               loginXML.setAttribute("authData", userName + ' ' + sessionId);
            }
            else
               throw new Exception("unknown loginMethod");

            writeXMLWithZero(loginXML, 15, true);
            Element responseXML;
            // Stanzas that arrive before the login response are queued in initialXMLs with their
            // id removed.
            while(!(responseXML = readXMLWithZero(15)).getTagName().equals("response"))
            {
               responseXML.removeAttribute("id");
               initialXMLs.add(responseXML);
            }
            // A missing or empty errorText both count as success.
            errorCode = responseXML.getAttribute("errorText");
            if(errorCode != null)
               if(errorCode.isEmpty()) errorCode = null;
            lastStanzaSent = new Date();
         }
         catch(Exception err)
         {
            // The exception message becomes the error text passed to the open callback.
            errorCode = err.getMessage();
         }

         // On failure the socket is closed, and the callback receives the session object only on
         // success.
         if(errorCode != null) interruptConnection();
         openCallback.invoke(errorCode, null, null, null, (errorCode != null) ? null : TCPSession.this);
         return errorCode == null;
      }
   }

   /**
    * Composes one batch under the lock, either the collected requests or a noop, then flushes
    * outside the lock so a slow socket does not block threads queuing requests.
    */
   private void writeLoop() throws Exception {
      synchronized(this) {
         writeInProgress=false;
         //
         // wait here, if neccessary
         // first, wait till "noop" is needed
         long delta;
         // Waits until an explicit send is requested or pollPeriod seconds have passed since the
         // last stanza. With pollPeriod 30 and the last stanza 10 seconds ago, delta is -20000 and
         // the wait lasts up to 20 seconds.
         while(!sendCollectedNow && (delta = new Date().getTime() - (lastStanzaSent.getTime() + pollPeriod * 1000)) < 0) {
            if(isDead)
               throw new InterruptedException();
            // The InterruptedException thrown above is caught in WriteThread.run, which ends the
            // writer.
            wait(-delta);
         }
         //
         // now build the request body
         if(sendCollectedNow) {
            // we had an explicit request to send the collected requests
            for(String seqId : collectedReqIds)
               writeXMLWithZero(pendingRequests.get(seqId).xmlRequest, 10, false);
            // the collected requests are written, clear the list
            clearCollectedRequestsUnderLock();
         }
         else {
            // "noop" just for the keepalive
            Element noopReq = XIMSSDocument.createElement("noop");
            noopReq.setAttribute("id", "noop");
            writeXMLWithZero(noopReq, 20, false);
         }
         lastStanzaSent = new Date();
         // Marks the batch as composed so wakeupSender skips notifying until the next writeLoop
         // pass.
         writeInProgress=true;
      }
      // now we're ready. Flush data out, possibly blocking until the socket stores it
      writeXMLWithZero(null, 20, true);
   }
                                     
   @Override
   protected void wakeupSender() {
        // Notifies only when the writer may be waiting and there is something to send.
        if (!writeInProgress && sendCollectedNow) {
           notifyAll();
        }
   }
   
   @Override
   protected void startConnection() {
   }
   
   @Override
   protected void interruptConnection() {
    // Wakes a waiting writer and interrupts the reader; closing the socket below also makes a
    // blocked read fail, which ends the reader.
    synchronized(this) {
      notifyAll();
      if(ReadThreadHandle!=null)
        ReadThreadHandle.interrupt();
    }
    try {
      if(theSocket!=null)
        theSocket.close();
    }
    catch(IOException err) {
    }
   }
//--- Reader Thread -----------------------------------------------------------

   private class ReadThread extends Thread
   {
      @Override
      public void run()
      {
         try
         {
            while(!isDead)
               readLoop();
         }
         catch(Exception err)
         {
            err.printStackTrace();
            reportNetworkError(true, 0L);
         }
         ReadThreadHandle = null;
      }
      
      private void readLoop() throws Exception
      {
            // Each pass blocks until one complete zero-terminated stanza has been read.
            processXMLResponse(readXMLWithZero(120));
      }
   }
}
