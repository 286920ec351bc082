/*
 * Stand-in for the tax office's SOAP document gateway, which cannot be reached from here. A small
 * local server (JDK HttpServer + SAAJ, bound to localhost) answering the two calls that
 * cyletix.utils.WsdlUtil makes:
 *  - sendDocument: the base64 document is decoded and its XML signature checked; a valid one gets
 *    a new reference id and status 301, an invalid or missing signature status 403, a document
 *    that does not decode or parse status 408;
 *  - requestUPO: for a reference id it issued, status 200 and a UPO naming the id and the
 *    document's digest; for any other id status 404.
 * Start: java ... gateway.DocumentGateway <port>; point the wizard at it with
 * -Dgate.url=http://localhost:<port>/uslugi/dokumenty
 */
package gateway;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.Key;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DocumentGateway {

    static final String NAMESPACE = "https://bramka.e-deklaracje.mf.gov.pl/xsd";

    /** Reference id -> base64 SHA-256 digest of the accepted document. */
    private final Map<String, String> accepted = new ConcurrentHashMap<>();
    private final HttpServer server;

    public DocumentGateway(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        DocumentGateway gateway = new DocumentGateway(Integer.parseInt(args[0]));
        gateway.start();
        System.out.println("Gateway stand-in on http://localhost:" + gateway.getPort() + "/uslugi/dokumenty");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        try {
            MimeHeaders headers = new MimeHeaders();
            headers.addHeader("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
            SOAPMessage request = MessageFactory.newInstance().createMessage(headers, exchange.getRequestBody());
            SOAPElement call = (SOAPElement) request.getSOAPBody().getChildElements().next();
            String argument = call.getTextContent().trim();
            SOAPMessage response = MessageFactory.newInstance().createMessage();
            SOAPBody body = response.getSOAPBody();
            if ("sendDocument".equals(call.getLocalName())) {
                sendDocument(argument, body.addChildElement("sendDocumentResponse", "ns", NAMESPACE));
            } else {
                requestUPO(argument, body.addChildElement("requestUPOResponse", "ns", NAMESPACE));
            }
            response.saveChanges();
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            response.writeTo(out);
            answer = out.toByteArray();
            exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
        } catch (Exception e) {
            answer = String.valueOf(e).getBytes("UTF-8");
            exchange.sendResponseHeaders(500, answer.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private void sendDocument(String base64, SOAPElement response) throws Exception {
        byte[] document;
        Document parsed;
        try {
            document = Base64.getMimeDecoder().decode(base64);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            parsed = factory.newDocumentBuilder().parse(new ByteArrayInputStream(document));
        } catch (Exception e) {
            answer(response, "refId", "", 408, "Dokument nie jest poprawnym XML");
            return;
        }
        if (!signatureValid(parsed)) {
            answer(response, "refId", "", 403, "Niepoprawny podpis dokumentu");
            return;
        }
        String refId = UUID.randomUUID().toString().replace("-", "");
        accepted.put(refId, Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(document)));
        answer(response, "refId", refId, 301, "Dokument przyjęty");
    }

    private void requestUPO(String refId, SOAPElement response) throws Exception {
        String digest = accepted.get(refId);
        if (digest == null) {
            answer(response, "upo", "", 404, "Nieznany numer referencyjny");
            return;
        }
        String upo = "<Potwierdzenie><NumerReferencyjny>" + refId + "</NumerReferencyjny>"
                + "<SkrotDokumentu algorytm=\"SHA-256\">" + digest + "</SkrotDokumentu>"
                + "<DataWydania>" + new Date() + "</DataWydania></Potwierdzenie>";
        answer(response, "upo", upo, 200, "UPO wydane");
    }

    private static void answer(SOAPElement response, String first, String value, int status, String description)
            throws Exception {
        response.addChildElement(first, "ns").addTextNode(value);
        response.addChildElement("status", "ns").addTextNode(String.valueOf(status));
        response.addChildElement("statusOpis", "ns").addTextNode(description);
    }

    /** Every ds:Signature of the document must validate with the key its KeyInfo holds. */
    public static boolean signatureValid(Document document) {
        NodeList signatures = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        if (signatures.getLength() == 0) {
            return false;
        }
        NodeList all = document.getElementsByTagName("*");
        try {
            for (int i = 0; i < signatures.getLength(); i++) {
                DOMValidateContext context = new DOMValidateContext(new KeyInfoKeySelector(), signatures.item(i));
                context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
                for (int j = 0; j < all.getLength(); j++) {
                    if (((Element) all.item(j)).hasAttributeNS(null, "Id")) {
                        context.setIdAttributeNS((Element) all.item(j), null, "Id");
                    }
                }
                if (!XMLSignatureFactory.getInstance("DOM", "XMLDSig").unmarshalXMLSignature(context).validate(context)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The public key of the first KeyValue or X.509 certificate in the KeyInfo. */
    static class KeyInfoKeySelector extends KeySelector {
        public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
                XMLCryptoContext context) throws KeySelectorException {
            if (keyInfo != null) {
                for (Object item : keyInfo.getContent()) {
                    Key key = keyOf((XMLStructure) item);
                    if (key != null) {
                        return () -> key;
                    }
                }
            }
            throw new KeySelectorException("No key in KeyInfo.");
        }

        private static Key keyOf(XMLStructure item) throws KeySelectorException {
            if (item instanceof KeyValue) {
                try {
                    return ((KeyValue) item).getPublicKey();
                } catch (java.security.KeyException e) {
                    throw new KeySelectorException(e);
                }
            }
            if (item instanceof X509Data) {
                for (Object entry : ((X509Data) item).getContent()) {
                    if (entry instanceof X509Certificate) {
                        return ((X509Certificate) entry).getPublicKey();
                    }
                }
            }
            return null;
        }
    }
}
