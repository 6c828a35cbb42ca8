// Stand-in for the XIMSS messaging server, which can't be had here: serves one account on this
// machine, for the tests and the example. Start: java stubs/XimssServer.java PORT USER PASSWORD [tls]
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocketFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class XimssServer
{
   public final int port;
   final ServerSocket listener;
   final String user, password;
   final Map<String,String> sessions = new ConcurrentHashMap<String,String>();
   final SecureRandom random = new SecureRandom();
   public final Set<Socket> connections = ConcurrentHashMap.newKeySet();

   public static void main(String[] args) throws Exception
   {
      new XimssServer(Integer.parseInt(args[0]), args[1], args[2], args.length > 3 && args[3].equals("tls"));
   }

   public XimssServer(int port, String user, String password, boolean tls) throws IOException
   {
      this.user = user;
      this.password = password;
      // The stub listens only on the loopback address, unlike a real XIMSS server, which accepts
      // remote clients.
      listener = (tls ? SSLServerSocketFactory.getDefault() : ServerSocketFactory.getDefault())
                    .createServerSocket(port, 50, InetAddress.getLoopbackAddress());
      this.port = listener.getLocalPort();
      System.out.println("listening on port " + this.port);
      new Thread(() -> {
         try
         {
            for(;;)
            {
               Socket connection = listener.accept();
               connections.add(connection);
               new Thread(() -> serve(connection)).start();
            }
         }
         catch(IOException err)
         {
            System.out.println(err);
         }
      }).start();
   }

   void serve(Socket connection)
   {
      try(connection)
      {
         InputStream in = new BufferedInputStream(connection.getInputStream());
         OutputStream out = connection.getOutputStream();
         Element xml;
         while((xml = read(in)) != null)
         {
            String id = xml.getAttribute("id"), tag = xml.getTagName(), error = null;
            if(tag.equals("listFeatures"))
               send(out, "<features id=\"" + id + "\"><sasl>CRAM-MD5</sasl><sasl>PLAIN</sasl></features>");
            else if(tag.equals("login"))
               error = login(xml, in, out);
            else if(!tag.equals("noop") && !tag.equals("bye"))
               error = "unknown request";
            send(out, "<response id=\"" + id + "\"" + (error == null ? "" : " errorText=\"" + error + "\"") + "/>");
            if(tag.equals("bye")) break;
         }
      }
      catch(Exception err)
      {
         System.out.println(err);
      }
      connections.remove(connection);
   }

   /**
    * Checks the credentials; on success issues a session id in a "session" stanza, else returns the error.
    */
   String login(Element xml, InputStream in, OutputStream out) throws Exception
   {
      String method = xml.getAttribute("method"), name = xml.getAttribute("authData");
      boolean ok;
      if(method.equals("CRAM-MD5"))
      {
         String nonce = "<" + Long.toHexString(random.nextLong()) + "@localhost>";
         send(out, "<challenge value=\"" + Base64.getEncoder().encodeToString(nonce.getBytes()) + "\"/>");
         String[] answer = new String(Base64.getDecoder().decode(read(in).getAttribute("value"))).split(" ");
         Mac mac = Mac.getInstance("HmacMD5");
         mac.init(new SecretKeySpec(password.getBytes(), "HmacMD5"));
         name = answer[0];
         ok = answer.length == 2 && HexFormat.of().formatHex(mac.doFinal(nonce.getBytes())).equals(answer[1]);
      }
      else if(method.equals("SESSIONID"))
      {
         String[] authData = name.split(" ");
         name = authData[0];
         ok = authData.length == 2 && name.equals(sessions.get(authData[1]));
      }
      else
         ok = xml.getAttribute("password").equals(password);
      if(!ok || !name.equals(user)) return "incorrect credentials";
      String sessionId = Long.toHexString(random.nextLong());
      sessions.put(sessionId, user);
      send(out, "<session id=\"" + xml.getAttribute("id") + "\" sessionId=\"" + sessionId + "\" userName=\"" + user + "\"/>");
      return null;
   }

   static Element read(InputStream in) throws Exception
   {
      ByteArrayOutputStream stanza = new ByteArrayOutputStream();
      for(int b; (b = in.read()) != 0; stanza.write(b))
         if(b < 0) return null;
      System.out.println("received: " + stanza);
      return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(stanza.toByteArray())).getDocumentElement();
   }

   static void send(OutputStream out, String stanza) throws IOException
   {
      out.write((stanza + "\0").getBytes());
      out.flush();
   }
}
