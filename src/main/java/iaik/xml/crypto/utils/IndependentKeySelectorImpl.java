/*
 * Resolves the key for XML signature verification or encryption from the declarations inside a
 * KeyInfo. A KeyInfoHints object walks the KeyInfo content once, follows RetrievalMethod
 * references, and sorts what it finds into fields: an EncryptedKey, an AgreementMethod, a
 * KeyValue, a KeyName, a list of X509Data and a raw certificate. The final select(KeyInfo, ...)
 * then calls a separate protected select overload for each filled field in a fixed order, gathers
 * the answers and passes them to a combiner that by default returns the first. The X509Data path
 * records in failReason_ why it produced no key. Its certificates are rebuilt as
 * iaik.x509.X509Certificate objects through reflection when that class can be loaded.
 */
package iaik.xml.crypto.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.Data;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyName;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.keyinfo.AgreementMethod;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
  KeySelector that selects keys declared statically in a KeyInfo.
  The following KeyInfo types are supported:
  &lt;X509Data> (including X509SubjectName and X509IssuerSerial),
  &lt;KeyValue>, &lt;EncryptedKey> and raw X.509 certificates referenced
  by a &lt;RetrievalMethod>. Other RetrievalMethods are dereferenced and
  their KeyInfo content is collected. KeyName is collected but not used
  for key selection. If more than one result is found, the first one is
  returned.

  @see KeySelector
*/
@SuppressWarnings("unchecked")
public class IndependentKeySelectorImpl extends KeySelector
{
  /**
     Stores the reason for a failed key selection.
     @see #getFailReason
   */
  protected String failReason_;

  /**
     Gets the reason for the failed key selection.
     @return The reason for the failed key selection
              if failure occured during any of the
              <code>select</code> steps, <code>null</code>
              otherwise.
  */
  public String getFailReason() {
    return failReason_;
  }

  /**
   * Writes str to an OutputStream stored in the context under the debug property; when the
   * property is missing or is not an OutputStream, nothing is written. A new writer wraps the
   * stream on every call.
   */
  private void debug(XMLCryptoContext context, String str) {
    Object obj = context.getProperty("iaik.xml.crypto.debug.OutputStream");
    OutputStream output = (obj instanceof OutputStream) ?
      (OutputStream)obj : null;
    OutputStreamWriter writer = null;

    if (output != null) {
      writer = new OutputStreamWriter(output);
    }

    if (writer != null) {
      try {
        writer.write(str);
      }
      catch (IOException e) {
        // A write failure is reported on standard error instead of being thrown, so debug output
        // never interrupts key selection.
        System.err.println("Failed to write to debug output stream. " +
                           e.getMessage());
      }
    }
  }

/**
     Selects the key for an &lt;EncryptedKey> key description.
  */
  //    The EncryptedKey is decrypted using the key selector of
  //  the given context.
  protected KeySelectorResult select(EncryptedKey info,
                                     KeySelector.Purpose purpose,
                                     AlgorithmMethod method,
                                     XMLCryptoContext context) throws KeySelectorException {
    // The context's own key selector is handed to the decrypt context, so the key that wraps this
    // EncryptedKey is resolved by the same selector setup.
    KeySelector selector = context.getKeySelector();
    // The cast requires a DOM-based EncryptedKey; its element becomes the node the decrypt context
    // works on.
    Element node = (Element)((DOMStructure)info).getNode();
    DOMDecryptContext decContext = new DOMDecryptContext(selector, node);

    //  unwrap the EncryptedKey
    Key key;

    try {
      // decryptKey unwraps the key for the given algorithm method; the result is wrapped as a
      // plain Key without certificates or CRLs.
      key = info.decryptKey(decContext, method);
    }
    catch (XMLEncryptionException e) {
      throw new KeySelectorException("Failed to decrypt EncryptedKey. " +
                                     e.getMessage(), e);
    }

    return new KeySelectorResultImpl(key);
  }


  /**
     Selects the key for an &lt;AgreementMethod> key description.
     &lt;AgreementMethod> is not supported.
  */
  protected KeySelectorResult select(AgreementMethod key, KeySelector.Purpose purpose,
                                     AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {
    // Returning null means the main select adds no entry for an AgreementMethod.
    return null;
  }


  /**
     Selects the key for an &lt;X509Data> key description. Here X509SubjectName
     and X509IssuerSerial elements are checked if provided.
  */

  //    Get the public key to return from a certificate in this data.
  //  Multiple certificates in X509Data must contain the same public key.
  protected KeySelectorResult select(X509Data key, KeySelector.Purpose purpose,
                                     AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {
    //  This selector only returns public keys from certificates, so
    //  only verification and encryption are supported.
    if (purpose != null &&
        purpose != KeySelector.Purpose.VERIFY &&
        purpose != KeySelector.Purpose.ENCRYPT) {
      // A null purpose passes this check; SIGN and DECRYPT are refused because a certificate only
      // holds a public key.
      failReason_ =  "This KeySelector only supports " +
                      KeySelector.Purpose.VERIFY + " and " +
                      KeySelector.Purpose.ENCRYPT + ".";
      return null;
    }

    if (null == key) {
      failReason_ =  "No X509Data included in KeyInfo.";
      return null;
    }

    // Certificates and CRLs are kept separately so both can go into the X509KeySelectorResultImpl.
    // For subject name, issuer serial and key identifier, only the last occurrence in the X509Data
    // is kept.
    List certList = new ArrayList();
    List crlList =  new ArrayList();
    //**    Objects that we could use to verify the certificates
    String subjectName = null;
    X509IssuerSerial issuerSerial = null;
    byte[] subjectKeyIdentifier = null;

    //  X509Data is a list of objects: certificates, CRLs, subject names,
    //  subject key identifiers and issuer serials.
    Iterator iter = key.getContent().iterator();
    Object nextItem;
    // Items are sorted by runtime type, as X509Data.getContent delivers them: a String is an
    // X509SubjectName and a byte array is an X509SKI.
    while (iter.hasNext()) {
      nextItem = iter.next();
      if (nextItem instanceof X509Certificate) {
        certList.add(nextItem);
        continue;
      }
      if (nextItem instanceof X509CRL) {
        crlList.add(nextItem);
        continue;
      }
      if (nextItem instanceof String) {
        subjectName = (String)nextItem;
        continue;
      }
      if (nextItem instanceof byte[]) {
        //  Subject key identifiers are not checked.
        subjectKeyIdentifier = (byte[])nextItem;
        continue;
      }
      // Content of any other type is skipped.
      if (nextItem instanceof X509IssuerSerial) {
        issuerSerial = (X509IssuerSerial)nextItem;
      }
    }

    //  Verify each certificate and its associated subtags.
    if (!certList.isEmpty()) {
      // The list is copied to an array and emptied so that the converted certificates can replace
      // the originals in the same list object.
      X509Certificate[] certs = new X509Certificate[certList.size()];
      certList.toArray(certs);
      certList.clear();

      try {
        //**   Convert the certificates to the IAIK implementation if available.
        certList.addAll(Arrays.asList(convertCertificateChain(certs)));
      }
      catch (Exception e) {
        // When the exception class name contains CertificateException, only the reason is
        // recorded. The list then stays empty, the loop below does nothing and the method returns
        // null. Any other failure aborts selection with a KeySelectorException.
        if (e.getClass().getName().indexOf("CertificateException") != -1) {
          failReason_ = "Error parsing certificate(s) in KeyInfo.";
        }
        else {
          throw new KeySelectorException(e);
        }
      }
    }
    else {
      // Without certificates no public key can be offered, even when a subject name or an issuer
      // serial is present.
      failReason_ = "No certificate included in X509Data.";
      return null;
    }

    //** we now have a list of certificates: either separate certificates
    //**   or a certification chain.
    iter = certList.iterator();
    // Remembers the key of the first certificate examined, so it can be compared with any later
    // one.
    PublicKey retPubKey = null;

    // Each pass either returns null on a failed check or returns a result when all checks succeed,
    // so in the usual flow the first certificate decides the outcome.
    while (iter.hasNext()) {
      nextItem = iter.next();
      X509Certificate cert = (X509Certificate)nextItem;

      //**    Only if all matches succeed we will return a public key.
      boolean success = true;

      PublicKey publicKey = cert.getPublicKey();
      // The reason is cleared per certificate so that text from an earlier pass does not leak into
      // the messages built below.
      failReason_ = "";
      //  Assure the public key in the case is actually useable
      try {
        // translateKey serves only as a check that the certificate key fits the algorithm of
        // method. Its return value is dropped, and the certificate's own key object is what gets
        // returned.
        KeyFactory keyFac = KeyFactory.getInstance(method.
                                                   getAlgorithm());
        keyFac.translateKey(publicKey);
      }
      catch (NoSuchAlgorithmException nsae) {
        // A missing factory for the algorithm name ends the whole selection, not just the check of
        // this certificate.
        failReason_ =  "Public key in certificate does not match " +
                        "signature method \"" +
                        method.getAlgorithm() + "\".";
        return null;
      }
      catch (InvalidKeyException ike) {
        failReason_ =  "Invalid key for signature method \"" +
                        method.getAlgorithm() + "\".";
        return null;
      }
      //  Check that this certificate's public key is the same as
      //    the previously retrieved one.
      if (retPubKey != null) {
        //**    They key is not the same, abort.
        if (!publicKey.equals(retPubKey)) {
          // All certificates in one X509Data are treated as describing one key, so a second,
          // different key makes the whole X509Data unusable.
          success = false;
          failReason_ =  "Two different certificates in KeyInfo neither belong" +
                          " to the same chain, nor contain the same public key.";
          return null;
        }
      }
      else {
        retPubKey = publicKey;
      }

      //**    Now perform subelement tests for each certificate.
      if (subjectName != null) {
        try {
          // Any subject name in the X509Data is compared with the subject of the certificate under
          // test; a mismatch returns null with the reason below.
          success &= matchSubjectDN(cert, subjectName);
          if (!success) {
            failReason_ =  "KeyInfo X509SubjectName does not match SubjectDN " +
                            "of KeyInfo X509Certificate.";
            return null;
          }
        }
        catch (Exception e) {
          // Only a name-parser failure is tolerated here: the reason is recorded and the checks
          // continue with the issuer serial. Any other exception aborts with a
          // KeySelectorException.
          if (e.getClass().getName().indexOf("RFC2253NameParserException") != -1) {
            failReason_ = "Error parsing SubjectDN of certificate in KeyInfo.";
          }
          else {
            throw new KeySelectorException(e);
          }
        }
      }

      if (issuerSerial != null) {
        try {
          // The issuer result is stored before the serial check so both mismatches can be reported
          // together. With a wrong issuer and a wrong serial, failReason_ holds the issuer message
          // followed by the serial message.
          boolean issuerMatch = matchIssuerDN(cert, issuerSerial);
          if (!issuerMatch) {
            failReason_ =  "KeyInfo X509IssuerName does not match IssuerDN of " +
                            "KeyInfo X509Certificate. ";
          }
          success &= issuerMatch;

          // A serial mismatch returns at once. A matching serial with a wrong issuer falls through
          // to the success test and returns null carrying only the issuer message.
          if (!matchIssuerSN(cert, issuerSerial)) {
            failReason_ = failReason_ +
                           "KeyInfo X509SerialNumber does not match serial number " +
                           "of KeyInfo X509Certificate.";
            return null;
          }

          if (!success) {
            return null;
          }
        }
        catch (Exception e) {
          if (e.getClass().getName().indexOf("RFC2253NameParserException") != -1) {
            failReason_ = "Error parsing IssuerDN of certificate " +
              "in KeyInfo.";
          }
          else {
            throw new KeySelectorException(e);
          }
        }
      }

      if (success) {
        // The reason is cleared on success, so getFailReason returns null after a key has been
        // selected.
        failReason_ = null;
        // The result carries the whole converted certificate list and every CRL of this X509Data,
        // not only the certificate that matched.
        return new X509KeySelectorResultImpl(publicKey, certList, crlList);
      }
    } //while (certificates)

    return null;
  }


  /**
   * Selects the key for a KeyValue. Unlike the X509Data path, a null purpose is rejected here, and
   * every null return leaves failReason_ unchanged.
   */
  protected KeySelectorResult select(KeyValue key, KeySelector.Purpose purpose,
                                     AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {

    // only public keys for verification or encryption are returned
    if ((key == null) || (purpose != KeySelector.Purpose.VERIFY && purpose != KeySelector.Purpose.ENCRYPT)) {
      return null;
    }

    PublicKey publicKey;
    try {
      // A KeyException from getPublicKey becomes a KeySelectorException, while algorithm problems
      // below only yield null.
      publicKey = key.getPublicKey();
    }
    catch (KeyException e) {
      throw new KeySelectorException("Failed to get public key from KeyValue. " +
                                     e.getMessage(), e);
    }

    Key realKey;
    try {
      KeyFactory kfactory = KeyFactory.getInstance(method.getAlgorithm());
      // Unlike the X509Data path, the translated key and not the original goes into the result, so
      // the returned key comes from the KeyFactory's provider.
      realKey = kfactory.translateKey(publicKey);
    }
    catch (InvalidKeyException e) {
      return null;
    }
    catch (NoSuchAlgorithmException e) {
      return null;
    }

    return new KeySelectorResultImpl(realKey);
  }


  /**
     Selects the key for an &lt;X509Certificate> key description.
     @param certificate the X509Certificate to get the public key from.
  */
  protected KeySelectorResult select(X509Certificate certificate,
                                     KeySelector.Purpose purpose, AlgorithmMethod method,
                                     XMLCryptoContext context) throws KeySelectorException {
    //  This selector only returns PublicKeys so this expects
    //  either verification or encryption
    if ((purpose != KeySelector.Purpose.VERIFY) && (purpose != KeySelector.Purpose.ENCRYPT)) {
      // A null purpose fails this test too, since it equals neither constant.
      return null;
    }

    if (certificate == null) {
      return null;
    }

    PublicKey publicKey;
    //  Get the Key required
    try {
      KeyFactory keyFactory = KeyFactory.getInstance(method.getAlgorithm());
      // The translated key is returned; the cast relies on a translated public key being a
      // PublicKey.
      publicKey = (PublicKey)keyFactory.translateKey(certificate.
                                                     getPublicKey());
    }
    catch (InvalidKeyException e) {
      return null;
    }
    catch (NoSuchAlgorithmException e) {
      return null;
    }

    // nCopies yields an immutable one-element list holding the certificate. The null CRL list is
    // reported as an empty list by getCRLs.
    return new X509KeySelectorResultImpl(publicKey,
                                         Collections.nCopies(1, certificate), null);
  }

  /**
     Create a KeySelectorResult combining the results of all
     <code>select...</code> methods applied. This implementation returns
     the first result.<br>
     Overwrite to handle the results of all KeySelectorResult as
     returned of the corresponding <code>select...</code> methods.
     @param keyInfoHints The KeyInfoHints containing the KeyInfo's definition.
     @param results the results.
     @return The combined result. In this implementation, the first result,
              or <code>null</code> if there is none.
  */
  protected KeySelectorResult select(KeyInfoHints keyInfoHints,
                                     KeySelectorResult[] results) {
    // An empty array gives null. Entries inside the array may themselves be null, and results[0]
    // is returned as it is.
    if (results.length == 0) {
      return null;
    }

    return results[0];
  }


  /**
     Selects an algorithm independent key from the given KeyInfoHints.
     This implementation returns <code>null</code>.
  */
  protected KeySelectorResult select(KeyInfoHints keyInfoHints,
                                     KeySelector.Purpose purpose, AlgorithmMethod method,
                                     XMLCryptoContext context) throws KeySelectorException {
    // A non-null result from an override is placed first in the main select's list and so wins
    // under the default combiner.
    return null;
  }


  /**
     Main function of this class. Determines the key described by the
     given &lt;KeyInfo> element.

     This implementation tries to find
     an &lt;EncryptedKey>, &lt;AgreementMethod>, &lt;KeyValue>, &lt;X509Data>
     element or a raw X.509 certificate referenced by a &lt;RetrievalMethod>.

     @see #select(EncryptedKey, KeySelector.Purpose, AlgorithmMethod, XMLCryptoContext)
     @see #select(X509Data, KeySelector.Purpose, AlgorithmMethod, XMLCryptoContext)
     @see #select(KeyValue, KeySelector.Purpose, AlgorithmMethod, XMLCryptoContext)

     @param info The retrieved &lt;KeyInfo> element selected by the application.
     @param method the algorithm the key is used for.
     @return the selected Key according to the given parameters.
     @throws KeySelectorException if the specified KeyInfo cannot be
       processed.
  */
  public final KeySelectorResult select(KeyInfo info,
                                        KeySelector.Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
    throws KeySelectorException {

    // Results are gathered in priority order, and the combiner receives them in that order, so
    // with the default combiner the earliest entry wins.
    List results = new ArrayList();
    // Building the hints walks the whole KeyInfo and dereferences RetrievalMethods before any key
    // is chosen, so dereferencing errors surface here as KeySelectorException.
    KeyInfoHints keyInfoHints = newKeyInfoHints(info, context);

    //  Check if we have an algorithm independent key.
    KeySelectorResult result = select(keyInfoHints, purpose, method,
                                      context);
    if (result != null) {
      results.add(result);
    }

    KeyFactory keyFactory = null;

    // if a method is defined, try to get a key factory for its algorithm.
    if (method != null) {
      String algorithm = method.getAlgorithm();

      if (algorithm != null) {
        try {
          // A missing factory is not an error here. A null keyFactory enables the EncryptedKey and
          // AgreementMethod paths below; the factory itself is used only for this test.
          keyFactory = KeyFactory.getInstance(algorithm);
        }
        catch (NoSuchAlgorithmException nsae) {
        }
      }
    }

    //  If no key factory is available, try to handle the KeyInfo.
    if (keyFactory == null) {
      // EncryptedKey and AgreementMethod are consulted only when method or its algorithm is null
      // or no KeyFactory exists for that algorithm.
      if (keyInfoHints.encryptedKey_ != null) {
        result = select(keyInfoHints.encryptedKey_, purpose, method,
                        context);
        if (result != null) {
          results.add(result);
        }
      }

      if (keyInfoHints.agreementMethod_ != null) {
        result = select(keyInfoHints.agreementMethod_, purpose, method,
                        context);
        if (result != null) {
          results.add(result);
        }
      }
    }

    if (keyInfoHints.keyValue_ != null) {
      // As for the other hints, a KeyValue that yields no key adds no entry, so a certificate
      // below can still supply the key.
      result = select(keyInfoHints.keyValue_, purpose, method,
                      context);
      if (result != null) {
        results.add(result);
      }
    }

    if (!keyInfoHints.x509Data_.isEmpty()) {
      result = null;
      Iterator it = keyInfoHints.x509Data_.iterator();
      // X509Data elements are tried in document order. The loop stops at the first one that yields
      // a result, and later ones are never examined.
      while (it.hasNext() && result == null) {
        result = select( (X509Data)it.next(), purpose, method, context);
        if (result != null) {
          results.add(result);
        }
      }
    }

    // A raw certificate obtained through a RetrievalMethod is tried in addition to, and after, any
    // X509Data.
    if (keyInfoHints.rawCert_ != null) {
      result = select(keyInfoHints.rawCert_, purpose, method, context);
      if (result != null) {
        results.add(result);
      }
    }

    if (results.isEmpty()) {
      // The KeyInfo-independent overload is asked only when every lookup above produced nothing;
      // its result, even null, then becomes the single entry.
      results.add(select(purpose, method, context));
    }

    return
      select(keyInfoHints,
             (KeySelectorResult[])results.toArray(new KeySelectorResult[results.size()]));
  }


  /**
     Selects a key independent of any KeyInfo.
     This implementation returns <code>null</code>.
  */
  protected KeySelectorResult select(KeySelector.Purpose purpose,
                                     AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {
    // Used by the main select as the last resort when its result list is empty.
    return null;
  }

  /**
     Creates the KeyInfoHints for the given KeyInfo.
  */
  protected KeyInfoHints newKeyInfoHints(KeyInfo info,
                                         XMLCryptoContext context) throws KeySelectorException {
    // Subclasses can return their own KeyInfoHints here to collect further KeyInfo types before
    // selection.
    return new KeyInfoHints(info, context);
  }

  /**
     Checks that subjectName matches the subject distinguished name
     of the provided certificate.
   */
  protected static boolean matchSubjectDN(X509Certificate certificate,
                                          String subjectName)
  {
    // The comparison of the certificate's subject DN with the X509SubjectName string is delegated
    // to MatchDistinguishedName.
    return MatchDistinguishedName.equals(certificate.getSubjectDN(),
                                               subjectName);
  }

  /**
   * Both serial numbers are BigInteger values, so equals compares the numbers themselves.
   */
  protected boolean matchIssuerSN(X509Certificate cert,
                                  X509IssuerSerial x509SIssuerSerial)
  {

    //  Check if the serial numbers match.
    return (x509SIssuerSerial.getSerialNumber().
            equals(cert.getSerialNumber()));
  }

  /**
   * The certificate's issuer DN is compared with the X509IssuerName string through
   * MatchDistinguishedName.
   */
  protected static boolean matchIssuerDN(X509Certificate cert,
                                         X509IssuerSerial x509SIssuerSerial)
      throws KeySelectorException {

    return MatchDistinguishedName.equals(cert.getIssuerDN(),
                                               x509SIssuerSerial.getIssuerName());
  }

  /**
     Stores the informations to resolve the key to use.
   */
  public static class KeyInfoHints implements KeyInfo
  {

    /**
     * The encrypted keys.
     */
    protected EncryptedKey encryptedKey_ = null;

    /**
     * The agreement method.
     */
    protected AgreementMethod agreementMethod_ = null;

    /**
     * The key value.
     */
    protected KeyValue keyValue_ = null;

    /**
     * The Key name.
     */
    protected KeyName keyName_ = null;

    /**
     * The X509 data.
     */
    protected List x509Data_ = new ArrayList();

    /**
     * The certificate associated wwith the key.
     */
    protected X509Certificate rawCert_ = null;

    /**
     * The wrapped KeyInfo that marshal, isFeatureSupported, getId and getContent delegate to; it
     * stays null when the constructor receives null.
     */
    private KeyInfo keyInfo_;

    /**
     * RetrievalMethod Type value marking a reference to a binary X.509 certificate instead of to a
     * KeyInfo child element.
     */
    private static final String TYPE_RAW_X509_CERTIFICATE =
      "http://www.w3.org/2000/09/xmldsig#rawX509Certificate";

    /**
     * How deep RetrievalMethods are followed into one another, so that one that leads back to
     * itself ends with a KeySelectorException.
     */
    private static final int MAX_RETRIEVAL_DEPTH = 10;

    private int retrievalDepth_ = 0;


    /**
     * Marshals this key to the given structure.
     * @param parent The parent XML node to add this key into.
     * @param context The XML context.
     * @throws MarshalException When an error occurs while marshalling the key.
     */
    public void marshal(XMLStructure parent, XMLCryptoContext context)
        throws MarshalException
    {
      // Marshalling writes the original KeyInfo, not the collected hints.
      keyInfo_.marshal(parent, context);
    }

    public boolean isFeatureSupported(String feature)
    {
      return keyInfo_.isFeatureSupported(feature);
    }

    protected KeyName getKeyName()
    {
      // The KeyName is only collected; no select overload in this class uses it.
      return keyName_;
    }

    /**
     * Returns the ID of this key.
     * @return The ID of this key.
     */
    public String getId()
    {
      return keyInfo_.getId();
    }

    /**
     * Returns the content belonging to this key.
     * @return The content belonging to this key.
     */
    public List getContent()
    {
      return keyInfo_.getContent();
    }

    /**
     * Follows one RetrievalMethod and stores what it points to. A raw certificate goes into
     * rawCert_, and any other type is read as KeyInfo content and passed to collectKeyInfo, which
     * may recurse into further RetrievalMethods.
     */
    protected void dereferenceRetrievalMethod(RetrievalMethod retrievalMethod,
                                              XMLCryptoContext context)
        throws KeySelectorException {
      if (TYPE_RAW_X509_CERTIFICATE.equals(retrievalMethod.getType())) {
        /**
         * If the type is TYPE_RAW_X509_CERTIFICATE,
         * the dereferenced data must be a valid X.509 certificate.
         */

        Data data;
        try {
          // The reference is resolved through the context, so the context's URI dereferencer
          // decides what data comes back.
          data = retrievalMethod.dereference(context);
        }
        catch (URIReferenceException e) {
          throw new KeySelectorException("Failed to get certificate from RetrievalMethod, " +
                                            e.getMessage(), e);
        }

        // Only an octet stream can carry the certificate bytes; a node set or any other data is
        // rejected below.
        if (data instanceof OctetStreamData) {
          InputStream stream = ((OctetStreamData)data).getOctetStream();
          try {

            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            // A later raw-certificate RetrievalMethod replaces an earlier rawCert_.
            rawCert_ =
              (X509Certificate)factory.generateCertificate(stream);

          }
          catch (CertificateException e) {
            throw new KeySelectorException("The RetrievalMethod is of " +
                                           "Type='" +
                                           TYPE_RAW_X509_CERTIFICATE +
                                           "'. Therefore, the dereferenced " +
                                           "data must be a valid certificate. " +
                                            e.getMessage(), e);
          }
        } //if type==tag_Cert

        else {
          throw new KeySelectorException("The RetrievalMethod is of " +
                                           "Type='" + TYPE_RAW_X509_CERTIFICATE +
                                           "'. Therefore, the dereferenced " +
                                           "data must be a valid certificate.");
        }
      }
      /**
       * Else dereference to get a KeyInfo structure, create the structure
       * then recursively collect the information.
       */
      else {
        Document retrievalDoc;

        Data data;
        try {
          data = retrievalMethod.dereference(context);
        }
        catch (URIReferenceException use) {
          throw new KeySelectorException("Failed to dereference " +
                                         "RetrievalMethod." +
                                          use.getMessage(), use);
        }

        // A node-set result is turned into a new document that holds just its first element.
        if (data instanceof NodeSetData) {

          // Getting the first element of the node set
          Element base = null;
          Iterator nodeSet = ((NodeSetData)data).iterator();
          // Nodes other than elements, such as text and comments, are skipped until the first
          // element appears.
          while (nodeSet.hasNext() && base == null) {
            Node node = (Node)nodeSet.next();
            if (node.getNodeType() == Node.ELEMENT_NODE) {
              base = (Element)node;
            }
          }

          if (base == null) {
            throw new KeySelectorException("Dereferencing " +
                                           "RetrievalMethod did not return an XML " +
                                           "element.");
          }

          try {
            // A fresh document lets the element be placed under a synthetic KeyInfo root without
            // touching the source document.
            retrievalDoc = DOMUtils.newDocument(Boolean.valueOf(true),
                                                null, null);
          }
          catch (ParserConfigurationException pce) {
            throw new KeySelectorException("Failed to dereference RetrievalMethod." +
                                            pce.getMessage(), pce);
          }

          Node keyInfoNode =
            retrievalDoc.createElementNS(XMLSignature.XMLNS, "KeyInfo");
          retrievalDoc.appendChild(keyInfoNode);
          // importNode with deep set to true copies the element and its subtree into the new
          // document, because appending a node owned by another document is refused by DOM.
          Node importedBase = retrievalDoc.importNode(base, true);
          keyInfoNode.appendChild(importedBase);
        } //if nodeset
        else {
          try {
            // Data that is not a node set is read as an octet stream and parsed as an XML
            // document.
            retrievalDoc = DOMUtils.parse(((OctetStreamData)data).getOctetStream(),
                                          Boolean.valueOf(true), null, null, null, null);
          }
          catch (SAXException saxe) {
            throw new KeySelectorException("Failed to parse Document dereferenced " +
                                           "from RetrievalMethod." +
                                            saxe.getMessage(), saxe);
          }
          catch (IOException ioe) {
            throw new KeySelectorException("Failed to parse Document dereferenced " +
                                           "from RetrievalMethod." +
                                            ioe.getMessage(), ioe);
          }
          catch (ParserConfigurationException pce) {
            throw new KeySelectorException("Failed to dereference RetrievalMethod." +
                                            pce.getMessage(), pce);
          }

          //  Wrap the document element of the retrieved document
          //  into a new KeyInfo node.
          Node keyInfoNode = retrievalDoc.createElementNS(XMLSignature.XMLNS,
                                                     "KeyInfo");
          Element keyInfoEl = retrievalDoc.getDocumentElement();
          // replaceChild detaches the old root before appendChild puts it under the new KeyInfo,
          // which keeps the single document element that DOM requires.
          retrievalDoc.replaceChild(keyInfoNode, keyInfoEl);
          keyInfoNode.appendChild(keyInfoEl);
        } //else NodeSet

        KeyInfoFactory kiFactory = KeyInfoFactory.getInstance("DOM");
        KeyInfo ki = null;
        try {
          DOMStructure domStruct = new DOMStructure(retrievalDoc.
              getDocumentElement());
          // Wrapping the fetched element in KeyInfo lets the DOM KeyInfoFactory unmarshal it with
          // the standard KeyInfo rules, so the fetched element appears as a KeyInfo content item.
          ki = kiFactory.unmarshalKeyInfo(domStruct);
        }
        catch (MarshalException me) {
          throw new KeySelectorException("Failed to unmarshal KeyInfo type from " +
                                         "dereferenced RetrievalMethod." +
                                          me.getMessage(), me);
        }

        // collect key information recursively
        List contents = ki.getContent();
        if (contents.isEmpty()) {
          throw new KeySelectorException("Dereferencing RetrievalMethod " +
                                         "did not return an KeyInfo element.");
        }
        // Only the first content item is collected. For example, fetched XML whose root is an
        // X509Data gives one item, which is appended to x509Data_.
        collectKeyInfo((XMLStructure)contents.get(0), context);
      } //else KeyInfo
    }

    /**
     * Files one KeyInfo child into the matching field. Single-valued fields keep the last
     * occurrence, X509Data entries pile up in order, and unknown types are ignored.
     */
    protected void collectKeyInfo(XMLStructure structure,
                                  XMLCryptoContext context)
      throws KeySelectorException {

      if(structure instanceof EncryptedKey) {
        //**    Found an encrypted key.
        encryptedKey_ = (EncryptedKey)structure;
      } //if encryptedKey
      else if(structure instanceof AgreementMethod) {
        //**    Found a key agreement, as Diffie-Hellman
        agreementMethod_ = (AgreementMethod)structure;
      } //if agreementMethod
      else if (structure instanceof KeyValue) {
        keyValue_ = (KeyValue)structure;
      } //if keyValue
      else if (structure instanceof KeyName) {
      //** Keynames alone are unsupported.
        keyName_ = (KeyName)structure;
      } //if keyName
      else if (structure instanceof X509Data) {
        //**    Found some X509Data
        x509Data_.add(structure);
      } //if x509Data
      else if ((structure instanceof RetrievalMethod)) {
        //**    Found a RetrievalMethod.
        //**    Recursive retrieval of data, at most MAX_RETRIEVAL_DEPTH deep.
        if (++retrievalDepth_ > MAX_RETRIEVAL_DEPTH) {
          throw new KeySelectorException("RetrievalMethods nested deeper than " +
                                         MAX_RETRIEVAL_DEPTH + ".");
        }
        dereferenceRetrievalMethod( (RetrievalMethod)structure, context);
        retrievalDepth_--;
      } //if retrievalMethod
    }

    /**
       Prepare the information to resolve the key. Collect and process the
       KeyInfo.
       @param keyInfo The KeyInfo of the client data.
    */
    public KeyInfoHints(KeyInfo keyInfo, XMLCryptoContext context)
        throws KeySelectorException
    {
      // A null KeyInfo leaves every field at its default, so the main select finds no hints.
      if (keyInfo == null) {
        return;
      }

      keyInfo_ = keyInfo;

      // check each key information we currently support.
      List listElements = getContent();

      Iterator iter = listElements.iterator();
      XMLStructure nextItem;
      while (iter.hasNext()) {
        nextItem = (XMLStructure)iter.next();
        // Items are collected in document order, which decides which occurrence fills each
        // single-valued field and the order in which X509Data entries are later tried.
        collectKeyInfo(nextItem, context);
      }
    }
  }

  /**
     This class is just a wrapper for a Key object.
  */
  public static class KeySelectorResultImpl implements KeySelectorResult
  {
    /**
       Stores the Key associated to this result.
    */
    protected Key key_;

    /**
       Sets the Key associated to this result.
       @param key The new key.
    */
    public void setKey(Key key) {
      this.key_ = key;
    }

    /**
       Returns the Key associated to this result.
       @return the Key associated to this result.
    */
    public Key getKey() {
      return key_;
    }

    /**
       Constructs a KeySelectorResultImpl with the given Key key.
       @param key The Key to be embedded.
    */
    public KeySelectorResultImpl(Key key) {
      key_ = key;
    }

    /**
       Constructs a KeySelectorResultImpl with no Key.
    */
    public KeySelectorResultImpl() {
      super();
    }

  }

  /**
     X509KeySelectorResult implementation.
  */
  public static class X509KeySelectorResultImpl
    implements X509KeySelectorResult
  {
    /**
       Stores the Key associated to this result.
    */
    protected Key key_;

    /**
       List of X509CRLS that were retrieved as a result of the key selection.
    */
    protected List crls_;

    /**
       List of X509Certificates that were retrieved as a result of the key selection.
    */
    protected List certificates_;

    /**
       Returns the Key associated to this result.
       @return the Key associated to this result.
    */
    public Key getKey() {
      return key_;
    }

    /**
       Returns the X509 certificates found in the KeyInfo structure.
    */
    public List getCertificates() {
      // A null list is reported as the shared empty list. Otherwise callers get a read-only view:
      // changes through it are refused, while later changes to the stored list still show through.
      return certificates_ == null ?
        Collections.EMPTY_LIST :
        Collections.unmodifiableList(certificates_);
    }

    /**
       Returns the X509 CRLs found in the KeyInfo structure.
    */
    public List getCRLs() {
      return crls_ == null ?
        Collections.EMPTY_LIST : Collections.unmodifiableList(crls_);
    }

    /**
       Constructs a X509KeySelectorResultImpl with the given key,
       certificates and CRLs.
       @param key The Key to be embedded.
    */
    public X509KeySelectorResultImpl(Key key, List certificates, List crls) {
      // The lists are stored as given, not copied.
      key_ = key;
      certificates_ = certificates;
      crls_ = crls;
    }
  }

    /** Converts the given certificates into instances of
     * iaik.x509.X509Certificate if that class is available.
     * X509Certificates returned from javax.xml.crypto.KeyInfo depend
     * on the actually used JDK/JAXP implementation.
     * @throws KeySelectorException when the conversion failed. 
     */
    public static X509Certificate[] convertCertificateChain(Certificate[] result)
        throws KeySelectorException
    {
      // A null array is returned as null.
      if (result == null) {
        return null;
      }

      X509Certificate[] converted = new X509Certificate[result.length];
      for (int i = 0; i < result.length; i++) {
        // A certificate already of the loaded class is kept as it is; any other is rebuilt from
        // its encoded bytes through the byte-array constructor. A chain of three certificates from
        // another provider thus yields three new objects in the same order.
        if (x509CertificateClass != null &&
            x509CertificateClass.isInstance(result[i])) {
          converted[i] = (X509Certificate)result[i];
        }
        else if (x509CertificateConstructor != null) {
          try {
            converted[i] = (X509Certificate)x509CertificateConstructor.
                newInstance(new Object[] { result[i].getEncoded() });
          }
          catch (Exception e) {
            // Encoding or construction failures are wrapped in KeySelectorException, which
            // select(X509Data) passes on.
            throw new KeySelectorException(e);
          }
        }
        else {
          converted[i] = (X509Certificate)result[i];
        }
      }
      return converted;
    }

    /**
     * Set once by the static initializer below, together with the constructor.
     */
    private static Class x509CertificateClass;
    private static Constructor x509CertificateConstructor;
    static {
            try {
              // The class is looked up by name so that this code also loads when that library is
              // absent.
              x509CertificateClass = Class.forName("iaik.x509.X509Certificate");
              // This selects the constructor that takes an encoded certificate.
              Class[] constrParamClasses = new Class[] { byte[].class };

              x509CertificateConstructor = x509CertificateClass.
                  getConstructor(constrParamClasses);
      }
      catch (Throwable e) {
        // Any failure, including a missing class or constructor, clears both fields and so turns
        // off conversion.
        x509CertificateClass = null;
        x509CertificateConstructor = null;
      }
  }
}
