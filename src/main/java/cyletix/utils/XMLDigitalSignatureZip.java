/*
 * Builds an enveloping XML signature with XAdES qualifying properties over a file read from disk,
 * carries the file inside the signature as Base64, and writes the signed document to an output
 * path. createXml first sets up two SHA-256 references, an RSA-SHA256 SignedInfo and a KeyInfo
 * holding the certificate and public key. It then builds the QualifyingProperties tree and the
 * Base64 content object in a fresh DOM. Signing places the Signature into that empty document, and
 * a plain transform serializes it. The Ids passed to the factory calls and set as DOM attributes
 * must agree, because the references and Target point at them by fragment.
 */
package cyletix.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLDigitalSignatureZip {

    private static final Logger log = LogManager.getLogger(XMLDigitalSignatureZip.class);

    /**
     * The input file is read fully into memory, and only its name, not its directory, appears in
     * the Description; an existing output file is overwritten. Each exception type caught below is
     * logged and rethrown. Other types, such as a CertificateEncodingException from
     * cert.getEncoded(), propagate without being logged.
     */
    public static void createXml(String in, String out, String providerName, X509Certificate cert, PublicKey pubKey, PrivateKey privKey) throws Exception {
        try {
            File f = new File(in);
            // The JDK's own provider: XSECT, installed ahead of it, names a factory class that is not here.
            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", java.security.Security.getProvider("XMLDSig"));
            Transform transform = fac.newTransform(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS, (TransformParameterSpec) null);
            // Points at the ds:Object with Id Object1, which holds the Base64 content. Its own Id,
            // Reference1, is what DataObjectFormat's ObjectReference names. The content is
            // canonicalized inclusively, comments kept, before the SHA-256 digest.
            Reference fileRef = fac.newReference("#Object1", fac.newDigestMethod(DigestMethod.SHA256, null), Collections.singletonList(transform), null, "Reference1");
            // Resolves the SignedProperties element by its Id, which works only because
            // setIdAttributeNS registers that attribute as an ID before signing. The Type URI
            // marks the target as XAdES signed properties.
            Reference propertiesRef = fac.newReference("#SignedProperties", fac.newDigestMethod(DigestMethod.SHA256, null), null, "http://uri.etsi.org/01903#SignedProperties", "SignedProperties-Reference");

            List refList = new ArrayList();
            refList.add(fileRef);
            refList.add(propertiesRef);
            CanonicalizationMethod canonicalizationMethod = fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null);
            SignatureMethod signatureMethod = fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null);
            // SignedInfo is canonicalized inclusively without comments before RSA-SHA256 signing;
            // the list order fixes the order of the Reference elements.
            SignedInfo signedInfo = fac.newSignedInfo(canonicalizationMethod, signatureMethod, Collections.unmodifiableList(refList), "SignedInfo");

            KeyInfoFactory keyInfoFactory = fac.getKeyInfoFactory();
            List x509list = new ArrayList();
            x509list.add(cert);
            X509Data x509data = keyInfoFactory.newX509Data(x509list);

            List keyInfoItems = new ArrayList();
            keyInfoItems.add(x509data);

            KeyValue keyValue = keyInfoFactory.newKeyValue(pubKey);
            keyInfoItems.add(keyValue);
            // KeyInfo carries both the certificate and the raw public key value, so a verifier can
            // use either.
            KeyInfo keyInfo = keyInfoFactory.newKeyInfo(keyInfoItems, "KeyInfo");


            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // The document starts empty; sign() later makes the Signature element its root.
            Document doc = dbf.newDocumentBuilder().newDocument();


            List objects = new ArrayList();

            // xades:QualifyingProperties
            Element elQualifProp = doc.createElement("xades:QualifyingProperties");
            // Target must match the Id "Signature" given to newXMLSignature below, binding these
            // properties to that signature.
            elQualifProp.setAttribute("Target", "#Signature");
            elQualifProp.setAttribute("Id", "QualifyingProperties");
            // Only the xades prefix is bound here through the xmlns namespace. The ds: elements
            // built below rely on the enclosing Signature element, whose prefix the sign context
            // sets to ds.
            elQualifProp.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", "http://uri.etsi.org/01903/v1.3.2#");
            Element elSignedProperties = doc.createElement("xades:SignedProperties");
            elSignedProperties.setAttribute("Id", "SignedProperties");

            Element elSignedSignatureProperties = doc.createElement("xades:SignedSignatureProperties");
            elSignedSignatureProperties.setAttribute("Id", "SignedSignatureProperties");

            Element elTime = doc.createElement("xades:SigningTime");
            // The pattern has no zone offset, so this is the JVM default zone's local time. A new
            // SimpleDateFormat per call avoids sharing that non-thread-safe class.
            elTime.appendChild(doc.createTextNode(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date())));

            Element elSigningCertificate = doc.createElement("xades:SigningCertificate");

            Element elCertificate = doc.createElement("xades:Cert");

            Element elCertDigest = doc.createElement("xades:CertDigest");
            Element elDigestMethod = doc.createElement("ds:DigestMethod");
            elDigestMethod.setAttribute("Algorithm", DigestMethod.SHA256);
            elCertDigest.appendChild(elDigestMethod);
            Element elDigestValue = doc.createElement("ds:DigestValue");
            // SHA-256 over the certificate's DER encoding gives 32 bytes, which Base64 turns into
            // 44 characters ending in one '=' pad.
            elDigestValue.appendChild(doc.createTextNode(Base64.encodeBase64String(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()))));
            elCertDigest.appendChild(elDigestValue);

            elCertificate.appendChild(elCertDigest);

			Element elIssuerSerial = doc.createElement("xades:IssuerSerial");
            elCertificate.appendChild(elIssuerSerial);

            Element elX509IssuerName = doc.createElement("ds:X509IssuerName");
            elIssuerSerial.appendChild(elX509IssuerName);
            // The issuer name is the string from getIssuerDN().getName(). The serial number is
            // written in decimal by BigInteger.toString().
            elX509IssuerName.appendChild(doc.createTextNode(cert.getIssuerDN().getName()));

            Element elX509SerialNumber = doc.createElement("ds:X509SerialNumber");
            elIssuerSerial.appendChild(elX509SerialNumber);
            elX509SerialNumber.appendChild(doc.createTextNode(cert.getSerialNumber().toString()));

            elSigningCertificate.appendChild(elCertificate);

            elSignedSignatureProperties.appendChild(elTime);
			elSignedSignatureProperties.appendChild(elSigningCertificate);

			Element elSignedDataObjectProperties = doc.createElement("xades:SignedDataObjectProperties");
			elSignedDataObjectProperties.setAttribute("Id", "SignedDataObjectProperties");

            Element elDataObjectFormat = doc.createElement("xades:DataObjectFormat");
			elDataObjectFormat.setAttribute("ObjectReference", "#Reference1");

            Element elDescription = doc.createElement("xades:Description");
            // f.getName() drops directories: an input path of data/pack.zip yields
            // filename="pack.zip".
            elDescription.appendChild(doc.createTextNode("MIME-Version: 1.0 Content-Type: application/zip Content-Transfer-Encoding: binary Content-Disposition: filename=\"" + f.getName() + "\""));
            elDataObjectFormat.appendChild(elDescription);

			Element elObjectIdentifier = doc.createElement("xades:ObjectIdentifier");

            Element elIdentifier2 = doc.createElement("xades:Identifier");
			elIdentifier2.setAttribute("Qualifier", "OIDAsURI");
            elIdentifier2.appendChild(doc.createTextNode("http://www.certum.pl/OIDAsURI/signedFile/1.2.616.1.113527.3.1.1.3.1"));

            Element elDescription2 = doc.createElement("xades:Description");
            elDescription2.appendChild(doc.createTextNode("Dokument zip wysłany przez aplikacje ExampleSoft TaxApp"));

            Element elDocumentationReferences = doc.createElement("xades:DocumentationReferences");

			Element elDocumentationReference  = doc.createElement("xades:DocumentationReference");
            elDocumentationReference.appendChild(doc.createTextNode("http://www.certum.pl/OIDAsURI/signedFile.pdf"));

			elDocumentationReferences.appendChild(elDocumentationReference);

			elObjectIdentifier.appendChild(elIdentifier2);
			elObjectIdentifier.appendChild(elDescription2);
			elObjectIdentifier.appendChild(elDocumentationReferences);

            elDataObjectFormat.appendChild(elObjectIdentifier);

            Element elMimeType = doc.createElement("xades:MimeType");
            elMimeType.appendChild(doc.createTextNode("application/zip"));
            elDataObjectFormat.appendChild(elMimeType);

			elSignedDataObjectProperties.appendChild(elDataObjectFormat);

            Element elCommitmentTypeIndication = doc.createElement("xades:CommitmentTypeIndication");
			elSignedDataObjectProperties.appendChild(elCommitmentTypeIndication);

			Element elCommitmentTypeId = doc.createElement("xades:CommitmentTypeId");
			elCommitmentTypeIndication.appendChild(elCommitmentTypeId);

            Element elIdentifier = doc.createElement("xades:Identifier");
            elIdentifier.appendChild(doc.createTextNode("http://uri.etsi.org/01903/v1.2.2#ProofOfApproval"));
			elCommitmentTypeId.appendChild(elIdentifier);

            Element elAllSignedDataObjects = doc.createElement("xades:AllSignedDataObjects");
			elCommitmentTypeIndication.appendChild(elAllSignedDataObjects);

            // UnsignedProperties lies outside SignedProperties, so no reference covers it; it
            // stays empty here.
            Element elUnsignedProperties = doc.createElement("xades:UnsignedProperties");
			elUnsignedProperties.setAttribute("Id", "UnsignedProperties");

            elSignedProperties.appendChild(elSignedSignatureProperties);
			elSignedProperties.appendChild(elSignedDataObjectProperties);

            elQualifProp.appendChild(elSignedProperties);
			elQualifProp.appendChild(elUnsignedProperties);


            // The first ds:Object has no Id, MIME type or encoding of its own; the reference
            // reaches into it through the SignedProperties Id instead.
            XMLObject object = fac.newXMLObject(Collections.singletonList(new DOMStructure(elQualifProp)), null, null, null);
			objects.add(object);

            //zip
            byte[] encodedBytes = Base64.encodeBase64(FileUtils.readFileToByteArray(f));
            String outXml = new String(encodedBytes);
            Node text = doc.createTextNode(outXml);
            XMLStructure content = new DOMStructure(text);
            // Id Object1 is the first reference's target. The Encoding attribute declares that the
            // text content is Base64.
            XMLObject obj = fac.newXMLObject(Collections.singletonList(content), "Object1", null, "http://www.w3.org/2000/09/xmldsig#base64");

            objects.add(obj);

            // Create a DOMSignContext with the private signing key; the signature is placed into doc
            DOMSignContext dsc = new DOMSignContext(privKey, doc);
            // Without a prefix, the signature elements would use an unprefixed default namespace,
            // and nothing would bind the ds: prefix used in the properties.
            dsc.setDefaultNamespacePrefix("ds");
            // DOM does not treat a plain "Id" attribute as an ID. This call must come before
            // sign(), or "#SignedProperties" cannot be dereferenced.
            dsc.setIdAttributeNS(elSignedProperties, null, "Id");

            // Create the XMLSignature and sign it with dsc
            XMLSignature signature = fac.newXMLSignature(signedInfo, keyInfo, objects, "Signature", "SignatureValue");

            // sign() marshals the Signature into doc, fills in both reference digests and computes
            // the signature value with privKey.
            signature.sign(dsc);

            //writer to file
			TransformerFactory tf = TransformerFactory.newInstance();
			// The default Transformer adds no indentation. Any whitespace added after signing
			// would change the SignedProperties content and break its digest.
			Transformer transformer = tf.newTransformer();

			// try-with-resources closes the stream even when transform throws, though a partly
			// written file may remain.
			try (FileOutputStream outStream = new FileOutputStream(out)) {
				transformer.transform(new DOMSource(doc), new StreamResult(outStream));
			}

        } catch (NoSuchAlgorithmException e) {
            // Every catch rethrows the same exception object, so callers still see its original
            // type and stack.
            log.error(e);
            throw e;
        } catch (InvalidAlgorithmParameterException e) {
            log.error(e);
            throw e;
        } catch (FileNotFoundException e) {
            log.error(e);
            throw e;
        } catch (TransformerException e) {
            log.error(e);
            throw e;
        } catch (IOException e) {
            log.error(e);
            throw e;
        } catch (ParserConfigurationException e) {
            log.error(e);
            throw e;
        } catch (MarshalException e) {
            log.error(e);
            throw e;
        } catch (XMLSignatureException e) {
            log.error(e);
            throw e;
        } catch (KeyException e) {
            log.error(e);
            throw e;
        }
    }
}
