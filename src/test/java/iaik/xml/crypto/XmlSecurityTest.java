/*
 * Exercises the package's XML signature and encryption classes directly. It installs the provider,
 * computes and checks a same-document reference digest, picks a verification key from KeyInfo,
 * resolves relative URIs, round-trips encryption elements through marshal and unmarshal, and
 * encrypts then decrypts parts of a document in place. The helpers build namespace-aware
 * documents, fresh 128-bit AES keys, and an inclusive canonicalization transform taken from fac,
 * the JDK's XMLDSig factory. Objects are marshalled into a DOM, read back from getNode through
 * their context constructors, and the read copies are compared with what went in.
 */
package iaik.xml.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.dsig.ReferenceImpl;
import iaik.xml.crypto.dsig.SignaturePropertyImpl;
import iaik.xml.crypto.enc.CipherReferenceImpl;
import iaik.xml.crypto.enc.EncryptedDataImpl;
import iaik.xml.crypto.enc.EncryptionMethodImpl;
import iaik.xml.crypto.enc.EncryptionPropertyImpl;
import iaik.xml.crypto.utils.IndependentKeySelectorImpl;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.spec.AlgorithmParameterSpec;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.dom.DOMEncryptContext;
import javax.xml.crypto.enc.dom.DOMToBeEncryptedXML;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import cyletix.TestSupport;

/** The fragments of the XML security library, through their own code. */
public class XmlSecurityTest {

    /**
     * The encryption namespace; the algorithm and type URIs below are formed by appending a name
     * after its '#'.
     */
    static final String XENC = "http://www.w3.org/2001/04/xmlenc#";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Built for each test instance from the JDK's XMLDSig provider, and used for transforms and
     * for the KeyInfoFactory.
     */
    private final XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", java.security.Security.getProvider("XMLDSig"));

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, the getElementsByTagNameNS and getAttributeNodeNS lookups
        // below would find nothing.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static SecretKey aesKey() throws Exception {
        // Each call makes a new random key, so a test must keep the same SecretKey object for
        // encrypting and for decrypting.
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        return generator.generateKey();
    }

    private Transform c14n() throws Exception {
        // The null is cast to select the TransformParameterSpec overload of newTransform;
        // inclusive canonicalization takes no parameters.
        return fac.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null);
    }

    @Test
    public void providerInstallsAndSigningStillValidates() throws Exception {
        // Position 3 is one-based. If XSECT is already installed, insertProviderAt returns -1 and
        // leaves it where it was, so the name check still holds.
        java.security.Security.insertProviderAt(new XSecProvider(), 3);
        assertEquals("XSECT", java.security.Security.getProvider("XSECT").getName());
        // Signing now runs with the provider in place, and the first signed declaration must still
        // validate.
        File sig = new File(TestSupport.signedDeclarations(tmp.getRoot(),
                TestSupport.readCard(TestSupport.makeToken(tmp.getRoot()), TestSupport.PIN)).get(0));
        assertTrue(TestSupport.signatureValid(sig));
    }

    @Test
    public void referenceValidatesUntilTheReferencedElementChanges() throws Exception {
        // The empty Signature element serves only as the parent that the Reference is marshalled
        // into.
        Document doc = parse("<root xmlns='urn:t'><data Id='d1'><v>value</v></data><Signature/></root>");
        Element data = (Element) doc.getDocumentElement().getFirstChild();
        DOMValidateContext context = new DOMValidateContext(aesKey(), doc.getDocumentElement());
        // Marking Id as an ID attribute lets "#d1" resolve to the data element; without it the
        // same-document reference could not be dereferenced.
        context.setIdAttributeNS(data, null, "Id");
        // The reference points at #d1 with SHA-256 and one inclusive canonicalization transform;
        // its type and id are null.
        ReferenceImpl reference = new ReferenceImpl("#d1", new DigestMethodImpl(DigestMethod.SHA256), List.of(c14n()),
                null, null);
        // marshal writes the Reference element under Signature, and generateReference computes its
        // digest. getNode then hands back that element, which is unmarshalled afresh for each
        // check.
        reference.marshal(context, doc.getDocumentElement().getLastChild(), null);
        reference.generateReference(context);
        Node node = reference.getNode();

        // A reference unmarshalled from the node recomputes the digest of #d1 and compares it with
        // the stored value.
        assertTrue(new ReferenceImpl(context, node).validate(context));
        // the subtree fix, applied to the node-set class of the JDK dereferencer, digests the same nodes
        context.setProperty("iaik.xml.crypto.fixSubTreeNodeSet", "org.jcp.xml.dsig.internal.dom.ApacheNodeSetData");
        assertTrue(new ReferenceImpl(context, node).validate(context));
        // The new text changes the canonical bytes of data, so the recomputed digest no longer
        // matches.
        data.setTextContent("changed");
        assertFalse(new ReferenceImpl(context, node).validate(context));
    }

    @Test
    public void keySelectorFindsTheKeyOfAKeyValueOrACertificate() throws Exception {
        // The token is loaded as a PKCS12 key store with the test PIN, and its certificate is read
        // under the alias "podpis".
        KeyStore token = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(TestSupport.makeToken(tmp.getRoot()))) {
            token.load(in, TestSupport.PIN.toCharArray());
        }
        X509Certificate cert = (X509Certificate) token.getCertificate("podpis");
        KeyInfoFactory kif = fac.getKeyInfoFactory();
        DOMValidateContext context = new DOMValidateContext(aesKey(), parse("<a/>").getDocumentElement());
        IndependentKeySelectorImpl selector = new IndependentKeySelectorImpl();
        // The method reports "RSA" and no parameters, so the selector is asked for an RSA
        // verification key.
        AlgorithmMethod rsa = new AlgorithmMethod() {
            public String getAlgorithm() {
                return "RSA";
            }

            public AlgorithmParameterSpec getParameterSpec() {
                return null;
            }
        };

        // A KeyInfo holding only the key's KeyValue yields that key.
        assertEquals(cert.getPublicKey(), selector.select(kif.newKeyInfo(List.of(kif.newKeyValue(cert.getPublicKey()))),
                KeySelector.Purpose.VERIFY, rsa, context).getKey());
        // A KeyInfo holding only the certificate in X509Data yields the certificate's public key.
        assertEquals(cert.getPublicKey(), selector.select(kif.newKeyInfo(List.of(kif.newX509Data(List.of(cert)))),
                KeySelector.Purpose.VERIFY, rsa, context).getKey());
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        // An EC KeyValue comes first here, yet the certificate's RSA key is expected. The selector
        // must therefore skip a key that does not fit the algorithm rather than take the first one
        // it finds.
        assertEquals(cert.getPublicKey(), selector.select(kif.newKeyInfo(List.of(kif.newKeyValue(ec.generateKeyPair().getPublic()),
                kif.newX509Data(List.of(cert)))), KeySelector.Purpose.VERIFY, rsa, context).getKey());
    }

    @Test
    public void uriParsesAndResolvesRelativeReferences() throws Exception {
        URI base = new URI("http://a/b/c/d;p?q");
        assertEquals("http://a/b/c/g", base.joinUriReference(new URI("g")).toString());
        assertEquals("http://a/b/g", base.joinUriReference(new URI("../g")).toString());
        assertEquals("http://a/b/c/d;p?y", base.joinUriReference(new URI("?y")).toString());
        // A reference made of a fragment alone points into the same document.
        assertTrue(new URI("#id").isSameDocument());
        // Escapes such as %20 are kept as written, in both the base and the result, while the last
        // segment d is replaced.
        assertEquals("http://a/b%20c/e%20f", new URI("http://a/b%20c/d").joinUriReference(new URI("e%20f")).toString());
        // A base with an authority but no path resolves "g" to "/g" under that authority.
        assertEquals("http://a/g", new URI("http://a").joinUriReference(new URI("g")).toString());
        // absolutizeURI leaves a fragment-only reference as "#f" instead of joining it to the
        // base.
        assertEquals("#f", URI.absolutizeURI(new URI("http://a/b/c"), new URI("#f")).toString());
        URI ipv6 = new URI("http://[::1]:8080/x");
        // For an IPv6 host, the brackets and the port stay in the authority, and the path starts
        // after them.
        assertEquals("[::1]:8080", ipv6.getAuthority());
        assertEquals("/x", ipv6.getPath());
        try {
            // An IPv6 address with two "::" groups must be rejected with URIException.
            new URI("http://[1::2::3]/");
            fail();
        } catch (URIException expected) {
        }
    }

    @Test
    public void encryptionElementsMarshalAndUnmarshal() throws Exception {
        // xml:lang on the root supplies an attribute in the XML namespace; declaring that prefix
        // with its fixed URI is allowed.
        Document doc = parse("<root xmlns:xml='http://www.w3.org/XML/1998/namespace' xml:lang='pl'><info/></root>");
        Element root = doc.getDocumentElement();
        DOMEncryptContext context = new DOMEncryptContext(aesKey());
        Attr lang = root.getAttributeNodeNS("http://www.w3.org/XML/1998/namespace", "lang");

        // The attribute map holds a detached clone, since DOM refuses to attach an Attr that
        // another element still owns.
        EncryptionPropertyImpl property = new EncryptionPropertyImpl(List.of(new DOMStructure(root.getFirstChild())),
                "#ed1", "p1", Map.of("lang", lang.cloneNode(false)));
        property.marshal(context, root, null);
        // Reading back from the marshalled node must restore the target, the id, the single
        // content item and the lang attribute.
        EncryptionPropertyImpl readProperty = new EncryptionPropertyImpl(context, property.getNode());
        assertEquals("#ed1", readProperty.getTarget());
        assertEquals("p1", readProperty.getId());
        assertEquals(1, readProperty.getContent().size());
        assertEquals("pl", ((Attr) readProperty.getAttributes().get("lang")).getValue());
        // Marshalling the read copy again must write xml:lang onto the new element, so the
        // attribute survives a full round trip.
        readProperty.marshal(context, root, null);
        assertEquals("pl", ((Element) readProperty.getNode()).getAttributeNS("http://www.w3.org/XML/1998/namespace", "lang"));

        // The URI carries a query, which must come back unchanged along with the base64 transform.
        CipherReferenceImpl reference = new CipherReferenceImpl("http://example.org/cipher?x=1",
                List.of(fac.newTransform(Transform.BASE64, (TransformParameterSpec) null)));
        reference.marshal(context, root, null);
        CipherReferenceImpl readReference = new CipherReferenceImpl(context, reference.getNode());
        assertEquals("http://example.org/cipher?x=1", readReference.getURI());
        assertEquals(Transform.BASE64, ((Transform) readReference.getTransforms().get(0)).getAlgorithm());

        // "#sig" is passed as the third argument, and it must be the target the unmarshalled copy
        // reports.
        SignaturePropertyImpl signatureProperty = new SignaturePropertyImpl(List.of(new DOMStructure(root.getFirstChild())),
                null, "#sig");
        signatureProperty.marshal(context, root, null);
        assertEquals("#sig", new SignaturePropertyImpl(context, signatureProperty.getNode()).getTarget());
        try {
            // A CipherReference element without a URI attribute must be rejected with
            // MarshalException.
            new CipherReferenceImpl(context, doc.createElementNS(XENC, "CipherReference"));
            fail();
        } catch (javax.xml.crypto.MarshalException expected) {
        }
    }

    @Test
    public void encryptedDataReplacesAndRestoresThePlainText() throws Exception {
        SecretKey key = aesKey();
        Document doc = parse("<root xmlns:p='urn:p'><p:secret>42</p:secret><other>7</other></root>");
        // Element-type encryption of p:secret with AES-128-CBC and the id ed1; no transform is
        // given.
        EncryptedDataImpl element = new EncryptedDataImpl(
                new DOMToBeEncryptedXML(doc.getElementsByTagNameNS("urn:p", "secret"), null, XENC + "Element"),
                new EncryptionMethodImpl(XENC + "aes128-cbc"), null, null, "ed1", null);
        element.encrypt(new DOMEncryptContext(key));
        // kw-aes128 names AES key wrap, and using it on content data must throw
        // XMLEncryptionException.
        EncryptedDataImpl content = new EncryptedDataImpl(
                new DOMToBeEncryptedXML(doc.getElementsByTagName("other").item(0).getChildNodes(), c14n(), XENC + "Content"),
                new EncryptionMethodImpl(XENC + "kw-aes128"), null, null, null, null);
        try {
            content.encrypt(new DOMEncryptContext(key));
            fail();
        } catch (XMLEncryptionException expected) {
        }
        // The same content is then encrypted with AES-128-CBC, and this time it succeeds.
        content = new EncryptedDataImpl(
                new DOMToBeEncryptedXML(doc.getElementsByTagName("other").item(0).getChildNodes(), c14n(), XENC + "Content"),
                new EncryptionMethodImpl(XENC + "aes128-cbc"), null, null, null, null);
        content.encrypt(new DOMEncryptContext(key));
        // Element encryption puts EncryptedData where p:secret was, as root's first child. Content
        // encryption puts it as the first child of other.
        assertEquals(0, doc.getElementsByTagNameNS("urn:p", "secret").getLength());
        assertEquals("EncryptedData", doc.getDocumentElement().getFirstChild().getLocalName());
        assertEquals("EncryptedData", doc.getElementsByTagName("other").item(0).getFirstChild().getLocalName());

        EncryptedDataImpl read = null;
        // getElementsByTagNameNS returns a live list, so each pass takes the first EncryptedData
        // still present. The first pass takes the element one and the second the one inside other,
        // so two passes cover both.
        for (int i = 0; i < 2; i++) {
            Node node = doc.getElementsByTagNameNS(XENC, "EncryptedData").item(0);
            read = new EncryptedDataImpl(new DOMDecryptContext(key, node), node);
            read.decryptAndReplace(new DOMDecryptContext(key, node));
        }
        assertEquals("42", doc.getElementsByTagNameNS("urn:p", "secret").item(0).getTextContent());
        assertEquals("7", doc.getElementsByTagName("other").item(0).getTextContent());
        // After decryptAndReplace, the last object read has no node left.
        assertNull(read.getNode());
        try {
            // Decrypting that same object a second time must throw XMLEncryptionException.
            read.decryptAndReplace(new DOMDecryptContext(key, doc));
            fail();
        } catch (XMLEncryptionException expected) {
        }
    }
}
