/*
 * Builds a JCA Provider named NAME whose property table maps keys, each a service prefix such as
 * "MessageDigest.", "Signature.", "Mac.", "Cipher.", "KeyFactory.", "AlgorithmParameters." or
 * "TransformService." followed by an algorithm URI or short proxy name, to implementation class
 * names. Each instance copies a static transform table filled once at class load and adds its own
 * digest, signature, MAC, cipher and key factory entries. A static delegation map is written by
 * setDelegationProvider and read by getDelegationProvider. A static flag decides whether the
 * constructor probes for the optional XAdES classes, so it must be set before a provider is
 * constructed. addAsProvider installs a new instance, moves an installed XMLDSig provider behind
 * it and then hands over to the IAIK installer.
 */
package iaik.xml.crypto;

import iaik.security.provider.IAIK;
import iaik.xml.crypto.dom.XencDOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.URIDereferencerImpl;

import java.net.URLEncoder;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import javax.xml.crypto.URIDereferencer;

/**
 * This class represents the IAIK XML Security Toolkit (XSECT)
 * provider for the Java Cryptographic Extension (JCE).
 * It registers the implementations of the XML security
 * algorithms (digests, signatures, MACs, ciphers, key factories
 * and transforms) for the DOM mechanism.
 * <p>
 * The delegation provider for a single algorithm can be configured with
 * <code>setDelegationProvider</code> and queried with
 * <code>getDelegationProvider</code>.
 * </p>
*/
public class XSecProvider extends Provider {

    /** Default URI dereferencer of this provider. */
    private URIDereferencer defaultURIDereferencer_ = new URIDereferencerImpl();
    /** Marker for <code>setDelegationProvider</code> selecting the first provider found. */
    public static final String FirstProviderFound = "";
    /** This map contains the transform service implementations of XSECT. */
    private static final Map supportedMap_;
    /**
     * Read only in the constructor, so disableOptionalClassLoading affects only providers
     * constructed after it is called. Being static, it applies to every instance in the JVM.
     */
    private static boolean optionalClassLoading_ = true;
    /**
     * Passed to the Provider constructor as the provider name; getDelegationProvider also returns
     * it for keys found in the transform table.
     */
    public static final String NAME = "XSECT";
    static {
        // Runs once at class initialization, before delegationMap_ is created, and writes the
        // banner to standard error in every process that loads this class.
        System.err.println
        ("***                                                                       ***\n"+
         "***          Welcome to the IAIK XML Security Toolkit (XSECT)             ***\n"+
         "***                                                                       ***\n"+
         "*** This version of  XSECT  is licensed for educational and research use  ***\n"+
         "*** and evaluation only.  Commercial use of this software is prohibited.  ***\n"+
         "*** For more details please see http://vendor.example/products/.          ***\n"+
         "*** This message  does not appear in the registered  commercial version.  ***\n"+
         "***                                                                       ***\n");
    }
    /** Map for mapping algorithm names to specific delegation providers. */
    private static final Map delegationMap_ = new HashMap();
    /**
     * Used both as the Provider version number and inside the info string that the constructor
     * builds.
     */
    private static final double VERSION = 1.15;
    /**
     * Provider inherits Serializable from Properties, so the serial version is pinned here.
     */
    private static final long serialVersionUID = 792297497718779359L;

    static {
        // Entries are collected in a local map and published to supportedMap_ only at the end. The
        // constructor copies them into each instance, and getDelegationProvider looks up keys in
        // them.
        Map tmp = new HashMap();
        tmp.put("TransformService."+"http://www.w3.org/2000/09/xmldsig#base64",
                "iaik.xml.crypto.alg.transform.Base64TransformService");
        tmp.put("TransformService."+"http://www.w3.org/2000/09/xmldsig#enveloped-signature",
                "iaik.xml.crypto.alg.transform.EnvelopedSignatureTransformService");
        tmp.put("TransformService."+"http://www.w3.org/TR/1999/REC-xpath-19991116",
                "iaik.xml.crypto.alg.transform.XPathTransformService");
        tmp.put("TransformService."+"http://www.w3.org/2002/06/xmldsig-filter2",
                "iaik.xml.crypto.alg.transform.XPath2FilterTransformService");
        tmp.put("TransformService."+"http://www.w3.org/TR/1999/REC-xslt-19991116",
                "iaik.xml.crypto.alg.transform.XSLTTransformService");
        // The same C14NTransformService class is registered under all six canonicalization URIs
        // (inclusive, exclusive and 1.1, each with and without comments), so one class serves
        // every variant.
        tmp.put("TransformService."+"http://www.w3.org/TR/2001/REC-xml-c14n-20010315",
                "iaik.xml.crypto.alg.transform.C14NTransformService");
        tmp.put("TransformService."+"http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments",
                "iaik.xml.crypto.alg.transform.C14NTransformService");
        tmp.put("TransformService."+"http://www.w3.org/2001/10/xml-exc-c14n#",
                "iaik.xml.crypto.alg.transform.C14NTransformService");
        tmp.put("TransformService."+"http://www.w3.org/2001/10/xml-exc-c14n#WithComments",
                "iaik.xml.crypto.alg.transform.C14NTransformService");
        tmp.put("TransformService."+"http://www.w3.org/2006/12/xml-c14n11",
        "iaik.xml.crypto.alg.transform.C14NTransformService");
        tmp.put("TransformService."+"http://www.w3.org/2006/12/xml-c14n11#WithComments",
        "iaik.xml.crypto.alg.transform.C14NTransformService");
        supportedMap_ = tmp;
    }

    /**
     * Switches the implementation registered for <code>Cipher.ARCFourProxy</code>.
     * 
     * @param undo true to register the DESede proxy cipher implementation,
     * false to register the ARCFour proxy cipher implementation
     */
    public void undoARCFourBugFix(final boolean undo) {
        // Provider.put runs inside doPrivileged because, under a security manager, changing
        // provider properties requires a putProviderProperty permission that the calling code may
        // not hold.
        AccessController.doPrivileged(
            new PrivilegedAction() {
                public Object run() {
                    // Only the class behind the short name ARCFourProxy is replaced. The alias
                    // from the encoded ARCFOUR URI still points at ARCFourProxy, so with undo true
                    // that URI resolves to the DESede proxy class.
                    if (undo) {
                        XSecProvider.this.put("Cipher.ARCFourProxy", "iaik.xml.crypto.alg.cipher.DESedeProxyCipher"); //$NON-NLS-1$
                    } else {
                        XSecProvider.this.put("Cipher.ARCFourProxy", "iaik.xml.crypto.alg.cipher.ARCFourProxyCipher"); //$NON-NLS-1$
                    }
                    return null;
                }
            }
        );
    }
    
    /**
     * Add a delegation provider name for a given algorithm URI.
     * 
     * @param uriOrActualName the algorithm URI
     * @param providerOrActual the new provider for the delegation table
     * or null to remove it completely from the delegation table or
     * <code>FirstProviderFound</code> to indicate the very first declared algorithm
     * should be used for this delegation algorithms uri
     */
    public static void setDelegationProvider(String uriOrActualName, String providerOrActual) {
        // A null provider removes the entry, so lookups fall back to the transform table. The
        // marker stores a null value, which keeps the key present but makes getDelegationProvider
        // return null for it. Any other string is stored as the provider name. The marker is
        // compared by reference, so an equal string held in a different object is stored as a
        // name. The map is a static, unsynchronized HashMap shared by all threads.
        if (providerOrActual == null) // just remove whatever's set
            delegationMap_.remove(uriOrActualName);
        else if (providerOrActual == FirstProviderFound) // just replace with the first declared provider
            delegationMap_.put(uriOrActualName, null);
        else
            delegationMap_.put(uriOrActualName, providerOrActual);
    }

    /**
     * Has optional dependency class loading been disabled for this XSECT configuration?
     * @return true if optional dependency class loading is not disabled<br>
     * false if optional dependency class loading has been disabled.
     */
    public static boolean optionalClassLoading() {
        return optionalClassLoading_;
    }
    
    /**
     * Returns the same URIDereferencerImpl created along with this provider instance on every
     * call; each instance owns its own.
     */
    public URIDereferencer getURIDereferencer() {
        return defaultURIDereferencer_;
    }
    
    /**
     * Get the property value for a specific &lt;key, value&gt; pair
     * from the default algorithm and parameter table managed by
     * this provider.
     * 
     * @param key the key for the property
     * @param defaultValue the value returned if the property is not found
     * @return the provider's default value for this property
     * or <code>defaultValue</code> if not found
     */
    public String getProperty(String key, String defaultValue) {
        // Delegates unchanged to Provider, so it sees the entries put by the constructor and by
        // undoARCFourBugFix.
        return (super.getProperty(key, defaultValue));
    }

    /**
     * Get the property value for a specific &lt;key, value&gt; pair
     * from the default algorithm and parameter table managed by
     * this provider.
     * 
     * @param key the key for the property
     * @return the provider's default value for this property
     * or <code>null</code> if not found
     */
    public String getProperty(String key) {
        // Same plain delegation as the two-argument form, yielding null instead of a caller
        // default.
        return (super.getProperty(key));
    }

    /**
     * Get the declared or registered provider name
     * for a specific algorithm or algorithm URI.
     * 
     * @param uriOrActualName the algorithm URI
     * or the actual algorithm implementation's name
     * @return the provider to use for this algorithm
     * or <code>null</code> if not found
     */
    public static String getDelegationProvider(String uriOrActualName) {
        // Delegation entries take precedence over the transform table. A key registered with
        // FirstProviderFound maps to null, so the method returns null for it, exactly as for an
        // unknown key.
        if (delegationMap_.containsKey(uriOrActualName))
            return (String)delegationMap_.get(uriOrActualName);
        // Example: "TransformService." followed by the base64 transform URI is a key of
        // supportedMap_, so the result is NAME. The argument is tried as given and with an
        // "Alg.Alias." prefix, and the non-short-circuit | evaluates both lookups.
        if (supportedMap_.containsKey(uriOrActualName)
        | supportedMap_.containsKey("Alg.Alias." + uriOrActualName))
            return NAME;
        // Reached when there is neither a delegation entry nor a matching transform key.
        return (null);
    }
    
    /**
     * Disable optional class loading for this XSECT configuration.
     * @param disable true if optional dependency class loading should be disabled.
     */
    public static void disableOptionalClassLoading(boolean disable) {
        // Stored inverted: passing true makes optionalClassLoading() return false.
        optionalClassLoading_ = !disable;
    }

    /**
     * Security.addProvider appends to the end of the provider list and returns the 1-based
     * position. If a provider with this name is already installed, it returns -1 and that value is
     * printed.
     */
    public static void addAsProvider(boolean printProgressInformation, boolean isJDK14) {
        Provider p0 = new XSecProvider();
        int pos = java.security.Security.addProvider(p0);
        if (printProgressInformation)
            System.out.println("Provider " + p0.getName() + " registered at position " + pos);
        // move an installed XMLDSig provider behind this provider
        Provider p1 = Security.getProvider("XMLDSig");
        // Removing and re-adding the XMLDSig provider places it at the end of the list, after this
        // provider, so lookups that walk providers in order reach this one first.
        if (p1 != null) {
            Security.removeProvider(p1.getName());
            pos = java.security.Security.addProvider(p1);
            if (printProgressInformation)
                System.out.println("Provider " + p1.getName() + " moved to position " + pos);
        }
        // The flag only selects which IAIK installer runs; both receive the progress flag.
        if (isJDK14)
            IAIK.addAsJDK14Provider(printProgressInformation);
        else
            IAIK.addAsProvider(printProgressInformation);
    }
    public static void addAsProvider(boolean printProgressInformation) {
        // The version strings are compared lexicographically. "1.3.1" sorts below "1.4" and gives
        // false, while "1.8.0_292" and "11" sort after it and give true. A missing java.version
        // property would throw NullPointerException here.
        addAsProvider(printProgressInformation, System.getProperty("java.version").compareTo("1.4") >= 0);
    }

    public XSecProvider() {
        // After the super call, the two DOM structure classes are loaded. The getClass() calls
        // just turn each class literal into a statement, and a missing class aborts construction
        // with NoClassDefFoundError.
        super(NAME, VERSION, "IAIK XML Security Toolkit "+ VERSION + ", supported mechanism: DOM");
        XmldsigDOMStructure.class.getClass();
        XencDOMStructure.class.getClass();
        // XAdES support is detected only by whether its DOM structure class loads. Any Exception
        // from the attempt leaves adesLoaded false, but an Error still propagates.
        boolean adesLoaded = false;
        if (optionalClassLoading_) {
            try {
                Class.forName("iaik.xml.crypto.xades.dom.XadesDOMStructure");
                adesLoaded = true;
            } catch (Exception e) {
            }
        }
        Map tmp = new HashMap();
        // With XAdES present, the DOM signature factory key points at the XAdES factory instead of
        // the plain one, and a qualifying properties factory is added. Without XAdES, only the
        // plain factory is registered.
        if (adesLoaded) {
            tmp.put("XMLSignatureFactory.DOM", "iaik.xml.crypto.xades.impl.dom.XAdESSignatureFactory"); //$NON-NLS-1$
            tmp.put("QualifyingPropertiesFactory.DOM", "iaik.xml.crypto.xades.impl.dom.QualifyingPropertiesFactory"); //$NON-NLS-1$
        } else {
            tmp.put("XMLSignatureFactory.DOM", "iaik.xml.crypto.dsig.XMLSignatureFactory"); //$NON-NLS-1$
        }
        tmp.put("KeyInfoFactory.DOM", "iaik.xml.crypto.dsig.keyinfo.KeyInfoFactory"); //$NON-NLS-1$
        tmp.put("XMLEncryptionFactory.DOM", "iaik.xml.crypto.enc.XMLEncryptionFactory"); //$NON-NLS-1$

        // Copies every transform entry from the static table into this instance's map.
        tmp.putAll(supportedMap_);

        // Digest keys append the raw algorithm URI to the prefix; the SHA-224, SHA-384 and MD5
        // URIs come from XmldsigMore.
        tmp.put("MessageDigest."+"http://www.w3.org/2000/09/xmldsig#sha1",
                "iaik.xml.crypto.alg.digest.SHA1ProxyMessageDigest"); //$NON-NLS-1$
        tmp.put("MessageDigest."+XmldsigMore.DIGEST_SHA224,
                "iaik.xml.crypto.alg.digest.SHA224ProxyMessageDigest"); //$NON-NLS-1$
        tmp.put("MessageDigest."+"http://www.w3.org/2001/04/xmlenc#sha256",
                "iaik.xml.crypto.alg.digest.SHA256ProxyMessageDigest"); //$NON-NLS-1$
        tmp.put("MessageDigest."+XmldsigMore.DIGEST_SHA384,
                "iaik.xml.crypto.alg.digest.SHA384ProxyMessageDigest"); //$NON-NLS-1$
        tmp.put("MessageDigest."+"http://www.w3.org/2001/04/xmlenc#sha512",
                "iaik.xml.crypto.alg.digest.SHA512ProxyMessageDigest"); //$NON-NLS-1$
        tmp.put("MessageDigest."+"http://www.w3.org/2001/04/xmlenc#ripemd160",
                "iaik.xml.crypto.alg.digest.RipeMD160ProxyMessageDigest"); //$NON-NLS-1$
        tmp.put("MessageDigest."+XmldsigMore.DIGEST_MD5,
                "iaik.xml.crypto.alg.digest.MD5ProxyMessageDigest"); //$NON-NLS-1$

        // Each signature URI maps straight to its proxy class, and the two RSA-RIPEMD160 URIs
        // share one class.
        tmp.put("Signature."+"http://www.w3.org/2000/09/xmldsig#rsa-sha1",
                "iaik.xml.crypto.alg.signature.RSASHA1ProxySignature"); //$NON-NLS-1$
        tmp.put("Signature."+XmldsigMore.SIGNATURE_RSA_RIPEMD160,
                "iaik.xml.crypto.alg.signature.RSARipeMD160ProxySignature"); //$NON-NLS-1$
        tmp.put("Signature."+XmldsigMore.SIGNATURE_RSA_RIPEMD160_ERRATA,
                "iaik.xml.crypto.alg.signature.RSARipeMD160ProxySignature"); //$NON-NLS-1$
        tmp.put("Signature."+XmldsigMore.SIGNATURE_RSA_SHA256,
                "iaik.xml.crypto.alg.signature.RSASHA256ProxySignature"); //$NON-NLS-1$
        tmp.put("Signature."+XmldsigMore.SIGNATURE_RSA_SHA384,
                "iaik.xml.crypto.alg.signature.RSASHA384ProxySignature"); //$NON-NLS-1$
        tmp.put("Signature."+XmldsigMore.SIGNATURE_RSA_SHA512,
                "iaik.xml.crypto.alg.signature.RSASHA512ProxySignature"); //$NON-NLS-1$
        tmp.put("Signature."+XmldsigMore.SIGNATURE_RSA_MD5,
                "iaik.xml.crypto.alg.signature.RSAMD5ProxySignature"); //$NON-NLS-1$
        tmp.put("Signature."+"http://www.w3.org/2000/09/xmldsig#dsa-sha1",
                "iaik.xml.crypto.alg.signature.DSASHA1ProxySignature"); //$NON-NLS-1$

        // One parameter class is registered under the name HMACOutputLength. Each Mac URI below
        // adds an AlgorithmParameters alias to that name, so parameters for every HMAC URI resolve
        // to the same class.
        tmp.put("AlgorithmParameters.HMACOutputLength",
                "iaik.xml.crypto.alg.mac.HMACAlgorithmParameter");

        tmp.put("Mac."+"http://www.w3.org/2000/09/xmldsig#hmac-sha1",
                "iaik.xml.crypto.alg.mac.HMACSHA1ProxyMac");
        tmp.put("Alg.Alias.AlgorithmParameters."+"http://www.w3.org/2000/09/xmldsig#hmac-sha1",
                "HMACOutputLength");
        tmp.put("Mac."+XmldsigMore.SIGNATURE_HMAC_SHA224,
                "iaik.xml.crypto.alg.mac.HMACSHA224ProxyMac");
        tmp.put("Alg.Alias.AlgorithmParameters."+XmldsigMore.SIGNATURE_HMAC_SHA224,
                "HMACOutputLength");
        tmp.put("Mac."+XmldsigMore.SIGNATURE_HMAC_SHA256,
                "iaik.xml.crypto.alg.mac.HMACSHA256ProxyMac");
        tmp.put("Alg.Alias.AlgorithmParameters."+XmldsigMore.SIGNATURE_HMAC_SHA256,
                "HMACOutputLength");
        tmp.put("Mac."+XmldsigMore.SIGNATURE_HMAC_SHA384,
                "iaik.xml.crypto.alg.mac.HMACSHA384ProxyMac");
        tmp.put("Alg.Alias.AlgorithmParameters."+XmldsigMore.SIGNATURE_HMAC_SHA384,
                "HMACOutputLength");
        tmp.put("Mac."+XmldsigMore.SIGNATURE_HMAC_SHA512,
                "iaik.xml.crypto.alg.mac.HMACSHA512ProxyMac");
        tmp.put("Alg.Alias.AlgorithmParameters."+XmldsigMore.SIGNATURE_HMAC_SHA512,
                "HMACOutputLength");
        tmp.put("Mac."+XmldsigMore.SIGNATURE_HMAC_RIPEMD160,
                "iaik.xml.crypto.alg.mac.HMACRipeMD160ProxyMac");
        tmp.put("Alg.Alias.AlgorithmParameters."+XmldsigMore.SIGNATURE_HMAC_RIPEMD160,
                "HMACOutputLength");
        tmp.put("Mac."+XmldsigMore.SIGNATURE_HMAC_MD5,
                "iaik.xml.crypto.alg.mac.HMACMD5ProxyMac");
        tmp.put("Alg.Alias.AlgorithmParameters."+XmldsigMore.SIGNATURE_HMAC_MD5,
                "HMACOutputLength");

        tmp.put("Signature."+XmldsigMore.SIGNATURE_ECDSA_SHA1,
                "iaik.xml.crypto.alg.signature.ECDSAProxySignature"); //$NON-NLS-1$
        // An alias value is the target algorithm name, here the xmldsig-more ecdsa-sha1 URI, so
        // lookups under this second URI reach ECDSAProxySignature.
        tmp.put("Alg.Alias.Signature."+"http://www.buergerkarte.at/namespaces/ecdsa/200206030#ecdsa-sha1",
                XmldsigMore.SIGNATURE_ECDSA_SHA1);
        tmp.put("Signature."+XmldsigMore.SIGNATURE_ECDSA_RIPEMD160,
                "iaik.xml.crypto.alg.signature.RIPEMD160withECDSAProxySignature"); //$NON-NLS-1$
        tmp.put("Signature."+XmldsigMore.SIGNATURE_ECDSA_SHA224,
                "iaik.xml.crypto.alg.signature.SHA224withECDSAProxySignature"); //$NON-NLS-1$
        tmp.put("Signature."+XmldsigMore.SIGNATURE_ECDSA_SHA256,
                "iaik.xml.crypto.alg.signature.SHA256withECDSAProxySignature"); //$NON-NLS-1$
        tmp.put("Signature."+XmldsigMore.SIGNATURE_ECDSA_SHA384,
                "iaik.xml.crypto.alg.signature.SHA384withECDSAProxySignature"); //$NON-NLS-1$
        tmp.put("Signature."+XmldsigMore.SIGNATURE_ECDSA_SHA512,
                "iaik.xml.crypto.alg.signature.SHA512withECDSAProxySignature"); //$NON-NLS-1$

        // Ciphers are registered under short proxy names and reached from their URIs through
        // aliases. The alias keys pass the URI through URLEncoder.encode, so reserved characters
        // are percent-encoded (':' becomes %3A, '#' becomes %23), and an alias lookup must use
        // that encoded form.
        tmp.put("Cipher.DESedeProxy", //$NON-NLS-1$
                "iaik.xml.crypto.alg.cipher.DESedeProxyCipher"); //$NON-NLS-1$
        tmp.put("Alg.Alias.Cipher."+URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#tripledes-cbc"), //$NON-NLS-1$
                "DESedeProxy"); //$NON-NLS-1$
        tmp.put("Cipher.AESProxy", //$NON-NLS-1$
                "iaik.xml.crypto.alg.cipher.AESProxyCipher"); //$NON-NLS-1$
        // All three AES key sizes alias the same AESProxy name, so this table does not distinguish
        // them.
        tmp.put("Alg.Alias.Cipher."+URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#aes128-cbc"), //$NON-NLS-1$
                "AESProxy"); //$NON-NLS-1$
        tmp.put("Alg.Alias.Cipher."+URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#aes256-cbc"), //$NON-NLS-1$
                "AESProxy"); //$NON-NLS-1$
        tmp.put("Alg.Alias.Cipher."+URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#aes192-cbc"), //$NON-NLS-1$
                "AESProxy"); //$NON-NLS-1$
        // undoARCFourBugFix can later replace this class name without touching the alias below.
        tmp.put("Cipher.ARCFourProxy", //$NON-NLS-1$
                "iaik.xml.crypto.alg.cipher.ARCFourProxyCipher"); //$NON-NLS-1$
        tmp.put("Alg.Alias.Cipher."+URLEncoder.encode(XmldsigMore.ENCRYPTION_ARCFOUR), //$NON-NLS-1$
                "ARCFourProxy"); //$NON-NLS-1$
        tmp.put("Cipher.RSAProxy", //$NON-NLS-1$
                "iaik.xml.crypto.alg.cipher.RSAv15ProxyCipher"); //$NON-NLS-1$
        tmp.put("Alg.Alias.Cipher."+URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#rsa-1_5"), //$NON-NLS-1$
                "RSAProxy"); //$NON-NLS-1$
        tmp.put("Cipher.RSAOAEPProxy", //$NON-NLS-1$
                "iaik.xml.crypto.alg.cipher.RSAOAEPProxyCipher"); //$NON-NLS-1$
        tmp.put("Alg.Alias.Cipher."+URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p"), //$NON-NLS-1$
                "RSAOAEPProxy"); //$NON-NLS-1$
        // The OAEP parameter class is keyed by the plain, unencoded URI, unlike the cipher
        // aliases.
        tmp.put("AlgorithmParameters."+"http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p", //$NON-NLS-1$
                "iaik.xml.crypto.alg.cipher.RSAOAEPAlgorithmParameter"); //$NON-NLS-1$
        // Key-wrap ciphers follow the same short name and encoded alias pattern.
        tmp.put("Cipher.DESedeKW", //$NON-NLS-1$
                "iaik.xml.crypto.alg.cipher.DESedeKWProxyCipher"); //$NON-NLS-1$
        tmp.put("Alg.Alias.Cipher."+URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#kw-tripledes"), //$NON-NLS-1$
                "DESedeKW"); //$NON-NLS-1$
        tmp.put("Cipher.AESKW", //$NON-NLS-1$
                "iaik.xml.crypto.alg.cipher.AESKWProxyCipher"); //$NON-NLS-1$
        tmp.put("Alg.Alias.Cipher."+URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#kw-aes128"), //$NON-NLS-1$
                "AESKW"); //$NON-NLS-1$
        tmp.put("Alg.Alias.Cipher."+URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#kw-aes192"), //$NON-NLS-1$
                "AESKW"); //$NON-NLS-1$
        tmp.put("Alg.Alias.Cipher."+URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#kw-aes256"), //$NON-NLS-1$
                "AESKW"); //$NON-NLS-1$

        // Key factories are keyed by proxy name. Every RSA signature and RSA encryption URI
        // becomes an unencoded alias of RSAProxy, so a key factory can be requested by the URI of
        // the algorithm that uses the key.
        tmp.put("KeyFactory.RSAProxy", //$NON-NLS-1$
                "iaik.xml.crypto.alg.keyfactory.RSAProxyKeyFactory"); //$NON-NLS-1$
        tmp.put("Alg.Alias.KeyFactory."+"http://www.w3.org/2000/09/xmldsig#rsa-sha1", //$NON-NLS-1$
                "RSAProxy"); //$NON-NLS-1$
        tmp.put("Alg.Alias.KeyFactory."+XmldsigMore.SIGNATURE_RSA_MD5, //$NON-NLS-1$
                "RSAProxy"); //$NON-NLS-1$
        tmp.put("Alg.Alias.KeyFactory."+XmldsigMore.SIGNATURE_RSA_RIPEMD160, //$NON-NLS-1$
                "RSAProxy"); //$NON-NLS-1$
        tmp.put("Alg.Alias.KeyFactory."+XmldsigMore.SIGNATURE_RSA_RIPEMD160_ERRATA, //$NON-NLS-1$
                "RSAProxy"); //$NON-NLS-1$
        tmp.put("Alg.Alias.KeyFactory."+XmldsigMore.SIGNATURE_RSA_SHA256, //$NON-NLS-1$
                "RSAProxy"); //$NON-NLS-1$
        tmp.put("Alg.Alias.KeyFactory."+XmldsigMore.SIGNATURE_RSA_SHA384, //$NON-NLS-1$
                "RSAProxy"); //$NON-NLS-1$
        tmp.put("Alg.Alias.KeyFactory."+XmldsigMore.SIGNATURE_RSA_SHA512, //$NON-NLS-1$
                "RSAProxy"); //$NON-NLS-1$
        tmp.put("Alg.Alias.KeyFactory."+"http://www.w3.org/2001/04/xmlenc#rsa-1_5", //$NON-NLS-1$
                "RSAProxy"); //$NON-NLS-1$
        tmp.put("Alg.Alias.KeyFactory."+"http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p", //$NON-NLS-1$
                "RSAProxy"); //$NON-NLS-1$
        // DSA has a single URI alias, the dsa-sha1 signature URI.
        tmp.put("KeyFactory.DSAProxy", //$NON-NLS-1$
                "iaik.xml.crypto.alg.keyfactory.DSAProxyKeyFactory"); //$NON-NLS-1$
        tmp.put("Alg.Alias.KeyFactory."+"http://www.w3.org/2000/09/xmldsig#dsa-sha1", //$NON-NLS-1$
                "DSAProxy"); //$NON-NLS-1$
        // ECDSAProxy collects every ECDSA signature URI registered above, including the second
        // ecdsa-sha1 URI.
        tmp.put("KeyFactory.ECDSAProxy", //$NON-NLS-1$
                "iaik.xml.crypto.alg.keyfactory.ECDSAProxyKeyFactory"); //$NON-NLS-1$
        tmp.put("Alg.Alias.KeyFactory."+XmldsigMore.SIGNATURE_ECDSA_SHA1, //$NON-NLS-1$
                "ECDSAProxy"); //$NON-NLS-1$
        tmp.put("Alg.Alias.KeyFactory."+"http://www.buergerkarte.at/namespaces/ecdsa/200206030#ecdsa-sha1", //$NON-NLS-1$
                "ECDSAProxy"); //$NON-NLS-1$
        tmp.put("Alg.Alias.KeyFactory."+XmldsigMore.SIGNATURE_ECDSA_RIPEMD160, //$NON-NLS-1$
                "ECDSAProxy"); //$NON-NLS-1$
        tmp.put("Alg.Alias.KeyFactory."+XmldsigMore.SIGNATURE_ECDSA_SHA224, //$NON-NLS-1$
                "ECDSAProxy"); //$NON-NLS-1$
        tmp.put("Alg.Alias.KeyFactory."+XmldsigMore.SIGNATURE_ECDSA_SHA256, //$NON-NLS-1$
                "ECDSAProxy"); //$NON-NLS-1$
        tmp.put("Alg.Alias.KeyFactory."+XmldsigMore.SIGNATURE_ECDSA_SHA384, //$NON-NLS-1$
                "ECDSAProxy"); //$NON-NLS-1$
        tmp.put("Alg.Alias.KeyFactory."+XmldsigMore.SIGNATURE_ECDSA_SHA512, //$NON-NLS-1$
                "ECDSAProxy"); //$NON-NLS-1$

        // register all collected entries with this provider
        AccessController.doPrivileged(
                new PrivilegedAction() {
                    // Entries reach the provider in HashMap iteration order, not in the order of
                    // the put calls above. Every value placed in tmp is a String, so the cast
                    // holds.
                    public Object run() {
                        java.util.Iterator keys = tmp.keySet().iterator();
                        while (keys.hasNext()) {
                            String name = (String)keys.next();
                            XSecProvider.this.put(name, (String)tmp.get(name));
                        }
                        return null;
                    }
                }
        );
    }
}
