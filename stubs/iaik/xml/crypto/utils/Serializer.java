/*
 * Stand-in for the vendor library's XML serializer (its other parts are not available), handing
 * on to the JDK's identity Transformer.
 */
package iaik.xml.crypto.utils;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.NodeList;

public class Serializer {

    private final NodeList nodes_;
    private final OutputStream out_;

    public Serializer(NodeList nodes, OutputStream out) {
        nodes_ = nodes;
        out_ = out;
    }

    /** Writes the nodes one after the other, UTF-8, without XML declaration. */
    public void serialize() throws IOException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            for (int i = 0; i < nodes_.getLength(); i++) {
                transformer.transform(new DOMSource(nodes_.item(i)), new StreamResult(out_));
            }
            out_.flush();
        } catch (TransformerException e) {
            throw new IOException("Failed to serialize. " + e.getMessage(), e);
        }
    }
}
