/*
 * Tests Session against a local XimssServer that is started once for the class, on a free port,
 * with account alice/secret. Every handler method records a Session, a string or an element into a
 * blocking queue, and next() takes them one at a time, so the tests check the order in which
 * callbacks arrive. onDispatchThread notes whether each callback ran on the Swing event thread.
 * JUnit makes a new instance per test, so both collections start empty in each test. A few tests
 * call Security, findAutoLoginMethod and CallbackFactory directly without a server.
 */
package com.dalnono.ximss;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import com.dalnono.ximss.swing.swingCallbackFactory;

import stubs.XimssServer;

/**
 * Runs Session against the stand-in server of stubs/.
 */
public class SessionTest
{
   static XimssServer server;
   final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
   final Set<Boolean> onDispatchThread = new HashSet<Boolean>();

   @BeforeClass
   public static void startServer() throws Exception
   {
      // Port 0 lets the system pick a free port, which the tests read back from server.port.
      server = new XimssServer(0, "alice", "secret", false);
   }

   void record(Object event)
   {
      onDispatchThread.add(SwingUtilities.isEventDispatchThread());
      events.add(event);
   }

   /**
    * On success the Session itself is recorded, otherwise "error " plus the code, so open()
    * returns one or the other.
    */
   public void onLogin(Session session, String errorCode) { record(session != null ? session : "error " + errorCode); }
   public void onData(Element xmlData, Element xmlRequest) { record(xmlRequest.getTagName() + " data " + xmlData.getTagName()); }
   public void onFinal(String errorCode, Element xmlRequest) { record(xmlRequest.getTagName() + " done " + errorCode); }
   public void onAsync(Element xmlData) { record(xmlData); }

   Object next() throws Exception
   {
      // The timeout makes a callback that never comes fail the test instead of hanging it.
      Object event = events.poll(10, TimeUnit.SECONDS);
      assertNotNull("no callback", event);
      return event;
   }

   Object open(String... keyValues) throws Exception
   {
      HashMap<String,String> params = new HashMap<String,String>();
      params.put("serverName", "localhost:" + server.port);
      for(String keyValue : keyValues)
      {
         String[] parts = keyValue.split("=", 2);
         // A key without "=" removes the parameter, so "serverName" drops the default and leads to
         // the missing-serverName error.
         if(parts.length < 2) params.remove(parts[0]); else params.put(parts[0], parts[1]);
      }
      Session.open(params, this, "onLogin");
      return next();
   }

   Session login(String... keyValues) throws Exception
   {
      Object result = open(keyValues);
      assertTrue(String.valueOf(result), result instanceof Session);
      return (Session)result;
   }

   @Test
   public void cramMD5IsRfc2195Example() throws Exception
   {
      // The challenge, password and expected digest are the worked example of RFC 2195.
      assertEquals("b913a602c7eda7a495b4e6e7334d3890", new String(Security.buildCRAMMD5("tanstaaftanstaaf", "<1896.697170952@postoffice.reston.mci.net>")));
   }

   @Test
   public void autoLoginMethodPrefersCramMD5() throws Exception
   {
      Element features = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("features");
      // No sasl gives plain, PLAIN alone gives plain, and once CRAM-MD5 appears anywhere the
      // result is cram-md5.
      assertEquals("plain", Session.findAutoLoginMethod(features));
      features.appendChild(features.getOwnerDocument().createElement("sasl")).setTextContent("PLAIN");
      assertEquals("plain", Session.findAutoLoginMethod(features));
      features.appendChild(features.getOwnerDocument().createElement("sasl")).setTextContent("CRAM-MD5");
      assertEquals("cram-md5", Session.findAutoLoginMethod(features));
   }

   @Test(expected = NoSuchMethodException.class)
   public void callbackWithUnknownMethodFails() throws Exception
   {
      // onLogin takes (Session, String), not tFinal's (String, Element), so getMethod finds no
      // match.
      new CallbackFactory().createFinal(this, "onLogin");
   }

   @Test
   public void plainLogin() throws Exception
   {
      login("userName=alice", "password=secret", "loginMethod=plain").close();
      assertEquals("error incorrect credentials", open("userName=alice", "password=wrong", "loginMethod=plain"));
      // After the failed login the server keeps reading, and it drops a connection only at end of
      // stream, so this waits up to 50 × 100 ms for the client to close that socket.
      for(int wait = 0; !server.connections.isEmpty(); wait++)
      {
         assertTrue("connection left open", wait < 50);
         Thread.sleep(100);
      }
      assertEquals("error missing credentials", open("userName=alice", "loginMethod=plain"));
      assertEquals("error unknown loginMethod", open("userName=alice", "password=secret", "loginMethod=other"));
      assertEquals("error no serverName parameter specified", open("serverName", "loginMethod=plain"));
   }

   @Test
   public void cramMD5AndAutoLogin() throws Exception
   {
      login("userName=alice", "password=secret", "loginMethod=cram-md5").close();
      login("userName=alice", "password=secret", "loginMethod=auto").close();
   }

   @Test
   public void sessionIdLoginWithIdFromAsyncSessionStanza() throws Exception
   {
      Session session = login("userName=alice", "password=secret", "loginMethod=plain");
      session.setAsyncProcessor(this, "onAsync");
      Element stanza = (Element)next();
      assertEquals("session", stanza.getTagName());
      session.close();
      // The sessionId from the async "session" stanza is sent as "user id", and the server accepts
      // it only if that id maps to the user.
      login("userName=alice", "sessionId=" + stanza.getAttribute("sessionId"), "loginMethod=sessionid").close();
   }

   @Test
   public void tlsLoginOnHostAndPort() throws Exception
   {
      File keyStore = new File(Files.createTempDirectory("ximss").toFile(), "keys.p12");
      // keytool writes an RSA key for CN=localhost into one PKCS12 file, which then serves as the
      // server's key store and the client's trust store.
      assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
         "-dname", "CN=localhost", "-storepass", "secret", "-keystore", keyStore.getPath()).inheritIO().start().waitFor());
      for(String store : new String[] {"keyStore", "trustStore"})
      {
         // These properties are read when the default SSL context is first made, so they have to
         // be set before any TLS socket in this JVM.
         System.setProperty("javax.net.ssl." + store, keyStore.getPath());
         System.setProperty("javax.net.ssl." + store + "Password", "secret");
      }
      XimssServer tlsServer = new XimssServer(0, "bob", "secret2", true);
      login("serverName=localhost:" + tlsServer.port, "secureMode=YES", "userName=bob", "password=secret2", "loginMethod=auto").close();
      // The certificate names only localhost, and reaching the same server by IP address must end
      // in a login error.
      assertTrue(open("serverName=127.0.0.1:" + tlsServer.port, "secureMode=YES", "userName=bob", "password=secret2", "loginMethod=auto").toString().startsWith("error "));
   }

   @Test
   public void requestsGetDataAndFinalCallbacks() throws Exception
   {
      Session session = login("userName=alice", "password=secret", "loginMethod=plain");
      // With sendNow false the request only waits in the queue, so no callback arrives. The next
      // request, sent with sendNow true, carries both, and the replies come in order: features
      // data, the listFeatures response, then the unknown request's error.
      session.sendRequest(session.createXMLNode("listFeatures"), this, "onData", this, "onFinal", false);
      Thread.sleep(300);
      assertTrue(events.isEmpty());
      session.sendRequest(session.createXMLNode("unknown"), this, "onData", this, "onFinal", true);
      assertEquals("listFeatures data features", next());
      // A response without errorText reaches the final handler as a null error code.
      assertEquals("listFeatures done null", next());
      assertEquals("unknown done unknown request", next());
      session.close();
   }

   @Test
   public void closeEndsPendingRequestsWithNetworkError() throws Exception
   {
      Session session = login("userName=alice", "password=secret", "loginMethod=plain");
      // Both requests are queued under one hold of the session lock, so noop stands behind bye.
      // The server ends the connection after bye, noop never gets a response, and the pending
      // request is ended with "network error".
      synchronized(session)
      {
         session.close();
         session.sendRequest(session.createXMLNode("noop"), null, null, this, "onFinal", true);
      }
      assertEquals("noop done network error", next());
      assertTrue(session.isDead);
   }

   @Test
   public void swingFactoryRunsHandlersOnDispatchThread() throws Exception
   {
      // This is set before login because a session copies the factory when it is created. The
      // finally block restores the default so that later tests get plain callbacks.
      Session.setCallbackFactory(new swingCallbackFactory());
      try
      {
         Session session = login("userName=alice", "password=secret", "loginMethod=plain");
         session.sendRequest(session.createXMLNode("listFeatures"), this, "onData", this, "onFinal", true);
         assertEquals("listFeatures data features", next());
         assertEquals("listFeatures done null", next());
         session.close();
         // The set holds only true: every recorded callback, including the login callback, ran on
         // the Swing event thread.
         assertEquals(Set.of(true), onDispatchThread);
      }
      finally
      {
         Session.setCallbackFactory(new CallbackFactory());
      }
   }
}
