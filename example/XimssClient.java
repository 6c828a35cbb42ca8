/*
 * Command-line client that turns each key=value argument into a login parameter, maps an argument
 * without "=" to an empty value, and opens a session whose login result goes to loggedIn. After a
 * successful login, loggedIn registers async for stanzas that carry no request id and sends
 * listFeatures at once. The reply stanzas go to data. The final response goes to done, which
 * prints the outcome and then closes the session, so the only request this client makes is the
 * feature query.
 */
import java.io.StringWriter;
import java.util.HashMap;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

import com.dalnono.ximss.Session;
import com.dalnono.ximss.swing.swingCallbackFactory;

/**
 * Logs in with the key=value arguments as params, prints async stanzas, asks for the server's
 * features and closes the session.
 */
public class XimssClient {

    Session session;

    public static void main(String[] args) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        for (String arg : args) {
            // The limit of 2 keeps any further "=" in the value, so "password=a=b" gives key
            // password and value "a=b".
            String[] keyValue = arg.split("=", 2);
            params.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        // This has to come before Session.open, because each session copies the static factory
        // into its own field when it is constructed.
        if ("YES".equals(params.get("swing"))) {
            Session.setCallbackFactory(new swingCallbackFactory());
        }
        Session.open(params, new XimssClient(), "loggedIn");
    }

    /**
     * Serializes the element to markup without an XML declaration, and builds a new Transformer on
     * every call.
     */
    static String text(Element xml) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(xml), new StreamResult(out));
        return out.toString();
    }

    public void loggedIn(Session session, String errorCode) throws Exception {
        // A null session is how a failed login is reported, and errorCode then holds the reason.
        if (session == null) {
            System.out.println("login failed: " + errorCode);
            return;
        }
        System.out.println("logged in, on thread " + Thread.currentThread().getName());
        this.session = session;
        session.setAsyncProcessor(this, "async");
        // sendNow is true so that the request is written at once instead of waiting for a later
        // request.
        session.sendRequest(session.createXMLNode("listFeatures"), this, "data", this, "done", true);
    }

    public void async(Element xmlData) throws Exception {
        System.out.println("async: " + text(xmlData));
    }

    public void data(Element xmlData, Element xmlRequest) throws Exception {
        System.out.println("data: " + text(xmlData));
    }

    public void done(String errorCode, Element xmlRequest) throws Exception {
        System.out.println("done: " + (errorCode == null ? "ok" : errorCode));
        // close sends a "bye" request, so the session ends after the listFeatures response has
        // come in.
        session.close();
    }
}
