/*
 * Holds String constants for algorithm identifier URIs, each formed by appending a fragment name
 * to one of two namespace constants. The class is final with a private constructor, so it serves
 * only as a holder of static fields, which XSecProvider uses as keys and aliases for digest,
 * signature, MAC, key factory and cipher entries.
 */
package iaik.xml.crypto;

/**
 * Algorithm identifier URIs of the xmldsig-more namespaces.
 */

public final class XmldsigMore {  
  ////////////////////////////////
  // Namespace URIs 
  /** the xmldsig-more namespaces */
  public static final String XMLDSIG_MORE_NS_2001 = "http://www.w3.org/2001/04/xmldsig-more#";
  /**
   * Among these constants only SIGNATURE_ECDSA_RIPEMD160 uses this newer namespace.
   * SIGNATURE_RSA_RIPEMD160 is built from XMLDSIG_MORE_NS_2001 by dropping its last character, the
   * '#', and appending "/rsa-ripemd160", so it differs from the errata constant only in that
   * separator.
   */
  public static final String XMLDSIG_MORE_NS_2007 = "http://www.w3.org/2007/05/xmldsig-more#"; //$NON-NLS-1$

  /** Message digest algorithm MD5 */
  public static final String DIGEST_MD5 = XMLDSIG_MORE_NS_2001 + "md5";
  /** Message digest algorithm sha224 */
  public static final String DIGEST_SHA224 = XMLDSIG_MORE_NS_2001 + "sha224";
  /** Message digest algorithm sha384 */
  public static final String DIGEST_SHA384 = XMLDSIG_MORE_NS_2001 + "sha384";

  /** Signature algorithm RSA with message digest MD5 */
  public static final String SIGNATURE_RSA_MD5 = XMLDSIG_MORE_NS_2001 + "rsa-md5";
  /** Signature algorithm RSA with message digest SHA256 */
  public static final String SIGNATURE_RSA_SHA256 = XMLDSIG_MORE_NS_2001 + "rsa-sha256";
  /** Signature algorithm RSA with message digest SHA384 */
  public static final String SIGNATURE_RSA_SHA384 = XMLDSIG_MORE_NS_2001 + "rsa-sha384";
  /** Signature algorithm RSA with message digest SHA512 */
  public static final String SIGNATURE_RSA_SHA512 = XMLDSIG_MORE_NS_2001 + "rsa-sha512";
  /** Signature algorithm RSA with message digest RIPEMD160 (errata URI with '#') */
  public static final String SIGNATURE_RSA_RIPEMD160_ERRATA = XMLDSIG_MORE_NS_2001 + "rsa-ripemd160";
  /** Signature algorithm RSA with message digest RIPEMD160 (URI with '/' instead of '#') */
  public static final String SIGNATURE_RSA_RIPEMD160 = XMLDSIG_MORE_NS_2001.substring(0, 
      XMLDSIG_MORE_NS_2001.length() - 1) + 
      "/rsa-ripemd160"; //$NON-NLS-1$
  /** Signature algorithm HMAC SHA224*/
  public static final String SIGNATURE_HMAC_SHA224 = XMLDSIG_MORE_NS_2001 + "hmac-sha224";
  /** Signature algorithm HMAC SHA256*/
  public static final String SIGNATURE_HMAC_SHA256 = XMLDSIG_MORE_NS_2001 + "hmac-sha256";
  /** Signature algorithm HMAC SHA384*/
  public static final String SIGNATURE_HMAC_SHA384 = XMLDSIG_MORE_NS_2001 + "hmac-sha384";
  /** Signature algorithm HMAC SHA512*/
  public static final String SIGNATURE_HMAC_SHA512 = XMLDSIG_MORE_NS_2001 + "hmac-sha512";
  /** Signature algorithm HMAC RIPEMD160*/
  public static final String SIGNATURE_HMAC_RIPEMD160 = XMLDSIG_MORE_NS_2001 + "hmac-ripemd160";
  /** Signature algorithm HMAC MD5*/
  public static final String SIGNATURE_HMAC_MD5 = XMLDSIG_MORE_NS_2001 + "hmac-md5";
  /** Signature algorithm ECDSA with message digest SHA1 */
  public static final String SIGNATURE_ECDSA_SHA1 = XMLDSIG_MORE_NS_2001 + "ecdsa-sha1";
  /**
   * Same 2001 namespace with an ecdsa-plus-digest suffix; XSecProvider maps each of these to its
   * own ECDSA proxy signature class and aliases all of them to the ECDSAProxy key factory.
   */
  public static final String SIGNATURE_ECDSA_SHA224 = XMLDSIG_MORE_NS_2001 + "ecdsa-sha224";
  public static final String SIGNATURE_ECDSA_SHA256 = XMLDSIG_MORE_NS_2001 + "ecdsa-sha256";
  public static final String SIGNATURE_ECDSA_SHA384 = XMLDSIG_MORE_NS_2001 + "ecdsa-sha384";
  public static final String SIGNATURE_ECDSA_SHA512 = XMLDSIG_MORE_NS_2001 + "ecdsa-sha512";
  /**
   * The only ECDSA URI under the 2007 namespace, so its prefix differs from the other ECDSA
   * constants.
   */
  public static final String SIGNATURE_ECDSA_RIPEMD160 = XMLDSIG_MORE_NS_2007 + "ecdsa-ripemd160";

  /** Encryption algorithm ARCFOUR */
  public static final String ENCRYPTION_ARCFOUR = XMLDSIG_MORE_NS_2001 + "arcfour";
  
  /**
   * Private and never called, so the class cannot be instantiated from outside; every member is
   * static.
   */
  private XmldsigMore() { /* private constructor to avoid instantiation */ }
}
