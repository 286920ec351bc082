/*
 * Builds one SOAP request to the document gateway, posts it to the given URL and returns the body
 * of the answer. Mode 0 wraps the whole file, Base64-encoded, in a sendDocument element; any other
 * mode puts the reference id in a requestUPO element. Before the body is returned, whitespace-only
 * text nodes are removed at every depth, so callers such as ReportsFrame.requestUpo can take the
 * response's children by position. Each call opens its own connection and closes it in a finally
 * block, and every failure reaches the caller as an exception.
 */
package cyletix.utils;

import java.io.File;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Calls the document gateway: mode 0 sends the file fileOrReferenceId (sendDocument), mode 1 asks
 * for the UPO of the reference id fileOrReferenceId (requestUPO). The answer's body holds the
 * response element first, its children without whitespace between them.
 */
public class WsdlUtil
{
    public static final String NAMESPACE = "https://bramka.e-deklaracje.mf.gov.pl/xsd";

    private final static Logger log = LogManager.getLogger(WsdlUtil.class);

    public static SOAPBody sendSoap(String fileOrReferenceId, int mode, String url) throws Exception
    {
        SOAPMessage request = MessageFactory.newInstance().createMessage();
        SOAPBody body = request.getSOAPBody();
        // Only mode 0 sends a file; every other value is treated as a UPO request.
        if (mode == 0)
        {
            byte[] document = FileUtils.readFileToByteArray(new File(fileOrReferenceId));
            body.addChildElement("sendDocument", "ns", NAMESPACE).addChildElement("document", "ns").addTextNode(Base64.encodeBase64String(document));
        }
        else
        {
            body.addChildElement("requestUPO", "ns", NAMESPACE).addChildElement("refId", "ns").addTextNode(fileOrReferenceId);
        }
        // Saves the changes to the message before it is sent.
        request.saveChanges();
        log.info("sendSoap mode " + mode + " to " + url);
        SOAPConnection connection = SOAPConnectionFactory.newInstance().createConnection();
        try
        {
            SOAPBody answer = connection.call(request, url).getSOAPBody();
            removeWhitespace(answer);
            return answer;
        }
        finally
        {
            // Runs on both success and failure; the exception, if any, still reaches the caller.
            connection.close();
        }
    }

    private static void removeWhitespace(Node parent)
    {
        Node child = parent.getFirstChild();
        while (child != null)
        {
            // The sibling is taken before any removal, because a removed node no longer leads to
            // the rest of the list.
            Node next = child.getNextSibling();
            // Only text that is all whitespace goes; text with content stays, and elements are
            // searched in turn.
            if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty())
            {
                parent.removeChild(child);
            }
            else if (child.getNodeType() == Node.ELEMENT_NODE)
            {
                removeWhitespace(child);
            }
            child = next;
        }
    }
}
