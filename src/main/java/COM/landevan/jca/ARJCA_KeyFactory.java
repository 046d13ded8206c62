/*
 * Turns RSA key material into key objects held by a PKCS#11 token, and reads such objects back as
 * Java key specs. Encoded specs (PKCS#8, X.509) are first decoded through the SunRsaSign RSA
 * KeyFactory into RSA specs. The numbers are then written as attribute templates into a session
 * that the factory's ARJCA_Context opens for its current slot, and the result is wrapped in
 * ARJCA_RSAPrivateKey or ARJCA_RSAPublicKey. The reverse path reads the modulus, public exponent
 * and primes back from the token object and derives the remaining private values with BigInteger
 * arithmetic. Most failures are logged through the context and come back as null rather than as an
 * exception.
 */
package COM.landevan.jca;

import COM.landevan.jpkcs11.AR_JPKCS11Exception;
import COM.landevan.jpkcs11.AR_JPKCS11Object;
import COM.landevan.jpkcs11.AR_JPKCS11ObjectAttribute;
import COM.landevan.jpkcs11.AR_JPKCS11Session;
import COM.landevan.jpkcs11.AR_JPKCS11Slot;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * The following implementation of KeyFactory, relies on JPKCS11 to get access
 * to external HSM in PKCS11 Compliant form.
 */
public class ARJCA_KeyFactory extends KeyFactorySpi 
{
	/**
	 * Context that supplies the slot, session, login, logging and extractable setting used by
	 * every method below.
	 */
	private ARJCA_Context Context = new ARJCA_Context ();

	public ARJCA_KeyFactory ()
  	{
		Context.Log.LogFuncStart ("ARJCA_KeyFactory", "Constructor");
	}

 	/**
	 * Generate a private key object from the provided key specification
     * (key material). 
     *
	 * @param keySpec
	 *            the specification (key material) of the private key.
	 * @return the private key.
	 * @throws InvalidKeySpecException
	 *             if the key specification is inappropriate for this
	 *             key factory to produce a private key.
	 */
  	protected PrivateKey engineGeneratePrivate (KeySpec keySpec) throws InvalidKeySpecException
    {
		Context.Log.LogFuncStart ("ARJCA_KeyFactory", "engineGeneratePrivate");
		KeyFactory KF = null;

		if (keySpec instanceof java.security.spec.PKCS8EncodedKeySpec) {

			// We try to generate this key but using the SunRsaSign
			// provider:
			KeySpec Spec = new RSAPrivateCrtKeySpec (null, null, null, null, null, null, null, null);
			try {
				KF = KeyFactory.getInstance ("RSA", "SunRsaSign");
				// The all-null spec is only used for its class, which tells getKeySpec to return
				// an RSAPrivateCrtKeySpec, so the code after this block only has to handle RSA
				// spec classes.
				Spec = KF.getKeySpec (KF.generatePrivate (keySpec), Spec.getClass());
				KF = null;
			} 
			catch (Exception E) {
				Context.Log.Log ("engineGeneratePrivate : Error generating with PKCS8EncodedKeySpec", 1);
				Context.Log.ExceptionLog (E);

				// Even if we do not support this, we will not throw an
				// "UnimplementedMethodException" because it is not the
				// provider fault, but due to lack of keyspec
				// implementation in the main provider SunRsaSign
				return null;
			}
			keySpec = Spec;
		}

		// RSAPrivateCrtKeySpec extends RSAPrivateKeySpec, so this test admits both; any other
		// spec, including an encoded one other than PKCS#8, is rejected with an exception rather
		// than null.
		if (!(keySpec instanceof RSAPrivateKeySpec) && !(keySpec instanceof RSAPrivateCrtKeySpec))
      		throw new InvalidKeySpecException ();

        BigInteger	Modulus = null;
        BigInteger	Privexp = null;
        BigInteger	Prime1 = null;
        BigInteger	Prime2 = null;
        BigInteger	Pubexp = null;

        // The CRT type must be tested first because a CRT spec would also match the plain
        // RSAPrivateKeySpec type.
        if (keySpec instanceof RSAPrivateCrtKeySpec) {
			RSAPrivateCrtKeySpec PrivateCrtSpec = (RSAPrivateCrtKeySpec)keySpec;
			Modulus = PrivateCrtSpec.getModulus ();
			Privexp = PrivateCrtSpec.getPrivateExponent();
			Prime1 = PrivateCrtSpec.getPrimeP ();
			Prime2 = PrivateCrtSpec.getPrimeQ ();
			Pubexp = PrivateCrtSpec.getPublicExponent ();
		}
		else {
			// Creation by modulus and private exponent only is not supported
			RSAPrivateKeySpec PrivateSpec = (RSAPrivateKeySpec)keySpec;
			PrivateSpec.getModulus ();
			PrivateSpec.getPrivateExponent ();
			Context.Log.Log ("engineGeneratePrivate : creation by RSAPrivateKeySpec not supported yet, create with RSAPrivateCrtKeySpec", 1);
			return null;
		}

 		// Get the current slot
		AR_JPKCS11Slot  Slot = null;
		// Slot, session and login are taken in that order because each step needs the result of
		// the previous one; a failure at any step logs and returns null before anything is
		// created.
		if ((Slot = Context.GetCurrentSlot ()) == null) {
			Context.Log.Log ("engineGeneratePrivate : ERROR on GetCurrentSlot", 1);
			return null;
		}
		AR_JPKCS11Session   Session = null;

		// Get a session for the current slot;
		if ((Session = Context.GetSessionForSlot (Slot)) == null) {
			Context.Log.Log ("engineGeneratePrivate : ERROR on GetSessionForSlot", 1);
			return null;
		}

		// Now we log into the slot/session
		if (!Context.Login (Session, null)) {
			Context.Log.Log ("engineGeneratePrivate : ERROR on Login", 1);
			return null;
		}
		// Here we initiate the array and set up all the attributes and value we need 
		// as well as values for the private :
		AR_JPKCS11ObjectAttribute   PrivAttr[] = new AR_JPKCS11ObjectAttribute[13];
        // Every object this factory creates carries these same fixed ID bytes, so the ID does not
        // tell one created key from another.
        Byte[]   Label = 
        Context.byteArrayToByteArray ("JCA TEMP OBJECT".getBytes());

        // The first constructor arguments are PKCS#11 attribute type codes, named in the trailing
        // comments; the array is sized for exactly these thirteen entries.
        PrivAttr [ 0] = new AR_JPKCS11ObjectAttribute (0, AR_JPKCS11Object.AR_JPKCS11_CLASS_PRIVATE_KEY);   // CKA_CLASS
        PrivAttr [ 1] = new AR_JPKCS11ObjectAttribute (256, AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE_RSA);      // CKA_KEY_TYPE
        // Under PKCS#11, CKA_TOKEN false makes this a session object rather than one stored
        // persistently on the token.
        PrivAttr [ 2] = new AR_JPKCS11ObjectAttribute (1, new Boolean (false));                            // CKA_TOKEN
        // Under PKCS#11, a sensitive or non-extractable key would not reveal its private
        // attributes, and GetRSAPrivateKeySpec and GetRSAPrivateCrtKeySpec read the primes back
        // from such an object.
        PrivAttr [ 3] = new AR_JPKCS11ObjectAttribute (354, new Boolean (true));                           // CKA_EXTRACTABLE
        PrivAttr [ 4] = new AR_JPKCS11ObjectAttribute (259, new Boolean (false));                          // CKA_SENSITIVE
        PrivAttr [ 5] = new AR_JPKCS11ObjectAttribute (261, new Boolean (true));                           // CKA_DECRYPT
        PrivAttr [ 6] = new AR_JPKCS11ObjectAttribute (264, new Boolean (true));                           // CKA_SIGN
        PrivAttr [ 7] = new AR_JPKCS11ObjectAttribute (258, Label);                                        // CKA_ID
        PrivAttr [ 8] = new AR_JPKCS11ObjectAttribute (288, Modulus);                                      // CKA_MODULUS

        // Only the private exponent, public exponent and primes go into the template; the spec's
        // prime exponents and coefficient are not stored, and the readers below recompute them
        // from the primes.
        PrivAttr [ 9] = new AR_JPKCS11ObjectAttribute (291, Privexp);                                      // CKA_PRIVATE_EXPONENT
        PrivAttr [10] = new AR_JPKCS11ObjectAttribute (290, Pubexp);                                       // CKA_PUBLIC_EXPONENT
        PrivAttr [11] = new AR_JPKCS11ObjectAttribute (292, Prime1);                                       // CKA_PRIME_1
        PrivAttr [12] = new AR_JPKCS11ObjectAttribute (293, Prime2);                                       // CKA_PRIME_2

		// Now we create the object on the slot given and create the private
		// key object itself !
		try
		{
			// We create the object and receive the handle
			AR_JPKCS11Object	Result = Session.createObject (PrivAttr);

			ARJCA_RSAPrivateKey	KeyObj = new ARJCA_RSAPrivateKey (Slot, Session, Result, Modulus, true);
			Context.Log.Log ("Create private OK", 1);
			return KeyObj;
		} 
		catch (AR_JPKCS11Exception AR_JPKCS11E) {
			
			// A token failure is logged and turned into null, so callers such as
			// engineTranslateKey get the same result as for an unsupported spec.
			Context.Log.ExceptionLog (AR_JPKCS11E);
			return null;
		}
  	}

	/**
	 * Generate a public key object from the provided key specification
     * (key material). 
     *
	 * @param keySpec
	 *            the specification (key material) of the public key.
	 * @return the public key.
	 * @throws InvalidKeySpecException
	 *             if the key specification is inappropriate for this
	 *             key factory to produce a public key.
	 */
  	protected PublicKey engineGeneratePublic (KeySpec keySpec) throws java.security.spec.InvalidKeySpecException
    {
		Context.Log.LogFuncStart ("ARJCA_KeyFactory", "engineGeneratePublic");
		KeyFactory KF = null;

		// An X.509 encoding is decoded by SunRsaSign into an RSAPublicKeySpec; a decoding failure
		// yields null rather than an exception.
		if (keySpec instanceof java.security.spec.X509EncodedKeySpec) {

			// We try to generate this key but using the SunRsaSign
			// provider:
			KeySpec Spec = new RSAPublicKeySpec (null, null);
			try {
				KF = KeyFactory.getInstance ("RSA", "SunRsaSign");
				Spec = KF.getKeySpec (KF.generatePublic (keySpec), Spec.getClass());
				KF = null;
			} 
			catch (Exception E) {
				Context.Log.Log ("engineGeneratePublic : Error generating with X509EncodedKeySpec", 1);
				Context.Log.ExceptionLog (E);

				// Even if we do not support this, we will not throw an
				// "UnimplementedMethodException" because it is not the
				// provider fault, but due to lack of keyspec
				// implementation in the main provider SunRsaSign
				return null;
			}
			keySpec = Spec;
		}

		// Anything other than an RSAPublicKeySpec at this point throws, including encoded formats
		// other than X.509.
		if (!(keySpec instanceof java.security.spec.RSAPublicKeySpec))
      		throw new InvalidKeySpecException ();

		java.security.spec.RSAPublicKeySpec PublicSpec = (java.security.spec.RSAPublicKeySpec)keySpec;

        BigInteger	Modulus = PublicSpec.getModulus ();
        BigInteger	Pubexp = PublicSpec.getPublicExponent ();

 		// Get the current slot
		AR_JPKCS11Slot  Slot = null;
		// Unlike the private path, no login is done here before the session is used.
		if ((Slot = Context.GetCurrentSlot ()) == null) {

			Context.Log.Log ("engineGeneratePrivate : ERROR on GetCurrentSlot", 1);
			return null;
		}
		AR_JPKCS11Session   Session = null;

		// Get a session for the current slot;
		if ((Session = Context.GetSessionForSlot (Slot)) == null) {

			Context.Log.Log ("engineGeneratePrivate : ERROR on GetSessionForSlot", 1);
			return null;
		}

		// Here we initiate the array and set up all the attributes and value we need 
		// as well as values for the public :
		AR_JPKCS11ObjectAttribute   PubAttr[] = new AR_JPKCS11ObjectAttribute[9];
        Byte[]   Label = 
        Context.byteArrayToByteArray ("JCA TEMP OBJECT".getBytes());

        PubAttr [ 0] = new AR_JPKCS11ObjectAttribute (0, AR_JPKCS11Object.AR_JPKCS11_CLASS_PUBLIC_KEY);     // CKA_CLASS
        PubAttr [ 1] = new AR_JPKCS11ObjectAttribute (256, AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE_RSA);       // CKA_KEY_TYPE
        // CKA_TOKEN and CKA_PRIVATE are both false, so under PKCS#11 this is a session object that
        // can be accessed without a login.
        PubAttr [ 2] = new AR_JPKCS11ObjectAttribute (1, new Boolean (false));                             // CKA_TOKEN
        PubAttr [ 3] = new AR_JPKCS11ObjectAttribute (2, new Boolean (false));                             // CKA_PRIVATE
        PubAttr [ 4] = new AR_JPKCS11ObjectAttribute (260, new Boolean (true));                            // CKA_ENCRYPT
        PubAttr [ 5] = new AR_JPKCS11ObjectAttribute (266, new Boolean (true));                            // CKA_VERIFY
        PubAttr [ 6] = new AR_JPKCS11ObjectAttribute (258, Label);                                         // CKA_ID
        PubAttr [ 7] = new AR_JPKCS11ObjectAttribute (288, Modulus);                                       // CKA_MODULUS
        PubAttr [ 8] = new AR_JPKCS11ObjectAttribute (290, Pubexp);                                        // CKA_PUBLIC_EXPONENT

		// The search template holds only class, key type, modulus and exponent, so any existing
		// public key with these four values matches, whatever its ID or usage flags.
		AR_JPKCS11ObjectAttribute   FindAttr[] = new AR_JPKCS11ObjectAttribute[4];
 
        FindAttr [ 0] = new AR_JPKCS11ObjectAttribute (0, AR_JPKCS11Object.AR_JPKCS11_CLASS_PUBLIC_KEY);
        FindAttr [ 1] = new AR_JPKCS11ObjectAttribute (256, AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE_RSA);
        FindAttr [ 2] = new AR_JPKCS11ObjectAttribute (288, Modulus);
        FindAttr [ 3] = new AR_JPKCS11ObjectAttribute (290, Pubexp);

		// Reuse an existing matching public key object, otherwise create one
		try
		{
			AR_JPKCS11Object   Result;

			// Reusing the first match means that generating the same public key twice wraps one
			// token object in two key objects instead of creating a duplicate.
			AR_JPKCS11Object   Objs[] = Session.findAllObjects (FindAttr);
			if (Objs == null || Objs.length <= 0)
				Result = Session.createObject (PubAttr);
			else 
				Result = Objs [0];

			ARJCA_RSAPublicKey	KeyObj = new ARJCA_RSAPublicKey (Slot, Session, Result, Modulus, Pubexp, true);
			Context.Log.Log ("Create public OK", 1);
			return KeyObj;
		} 
		catch (java.lang.Exception E) {
			
			// Unlike the private path, any exception here, not only a token error, is logged and
			// turned into null.
			Context.Log.ExceptionLog (E);
			return null;
		}
  	}

  	/**
  	 * Reads the token object behind one of this provider's keys and builds the requested spec;
  	 * keys from other providers give null.
  	 */
  	protected KeySpec engineGetKeySpec (Key key, Class keySpec) throws InvalidKeySpecException
    {
		Context.Log.LogFuncStart ("ARJCA_KeyFactory", "engineGetKeySpec");

		if (key instanceof ARJCA_RSAPrivateKey) {

			Context.Log.Log ("Trying to extract info from private key ..", 1);

			// Private values are handed out only when the context's RSA extractable flag is set;
			// otherwise the result is null, not an exception.
			if (!Context.GetRSAExtractableFlag ()) {

				Context.Log.Log ("Private keys are not extractable, change the ini file!" + keySpec.getName (), 
					1);
				return null;
			}

			// Class names are compared exactly, so a subclass or any other spec type is refused
			// with InvalidKeySpecException.
			if ("java.security.spec.RSAPrivateKeySpec".equals (keySpec.getName ()))
				return GetRSAPrivateKeySpec ((ARJCA_RSAPrivateKey)key);
			else if ("java.security.spec.RSAPrivateCrtKeySpec".equals (keySpec.getName ()))
				return GetRSAPrivateCrtKeySpec ((ARJCA_RSAPrivateKey)key);
			else {
				Context.Log.Log ("Error keySpec Class is not java.security.spec.RSAPrivateKeySpec nor " +
								 "java.security.spec.RSAPrivateCrtKeySpec is " + keySpec.getName (), 
								1);
				throw new InvalidKeySpecException ();
			}
		}
		else if (key instanceof ARJCA_RSAPublicKey) {

			Context.Log.Log ("Trying to extract info from public key ..", 1);
			// For public keys the requested spec class is not checked: an RSAPublicKeySpec is
			// returned whatever was asked for.
			return GetRSAPublicKeySpec ((ARJCA_RSAPublicKey)key);
		} 
		else {
			Context.Log.Log ("Error, the key given is not ARJCA RSA private nor ARJCA RSA public.", 1);
			return null;
		}
	}

  	/**
  	 * Returns this provider's own keys unchanged and copies other RSA keys onto the token through
  	 * the generate methods; non-RSA keys throw InvalidKeyException, while a failure during copying
  	 * gives null.
  	 */
  	protected Key engineTranslateKey(Key key) throws InvalidKeyException
    {
		Context.Log.LogFuncStart ("ARJCA_KeyFactory", "engineTranslateKey");

		// If we get a key from another provider, we take its CRT key spec
		// to recreate the private key.
		if (key instanceof RSAPrivateKey) {

			if (key instanceof ARJCA_RSAPrivateKey)
				return key;

			try {
				KeyFactory KF = KeyFactory.getInstance ("RSA", "SunRsaSign");
				KeySpec Spec = new RSAPrivateCrtKeySpec (null, null, null, null, null, null, null, null);
				// A foreign private key can only be copied if SunRsaSign can export it as a CRT spec,
				// because engineGeneratePrivate refuses plain RSAPrivateKeySpec input.
				Spec = KF.getKeySpec (key, Spec.getClass());
				if (Spec == null) {

					Context.Log.Log ("engineTranslateKey : Error getting the key spec for RSA private", 1);
					return null;
				}
				Key KeyS = null;
				if ((KeyS = engineGeneratePrivate (Spec)) == null) {
					return null;
				}
				return KeyS;
			}	
			catch (java.lang.Exception E) {
				Context.Log.ExceptionLog (E);
				return null;
			}
		}
		else if (key instanceof RSAPublicKey) {

			if (key instanceof ARJCA_RSAPublicKey)
				return key;

			// We do the same for public keys, using the modulus and public exponent
			java.security.interfaces.RSAPublicKey	PubKey = (java.security.interfaces.RSAPublicKey)key;

			BigInteger	Modulus = PubKey.getModulus ();
			BigInteger	PublicE = PubKey.getPublicExponent ();

			// Public keys need only the modulus and public exponent, so no provider round trip is
			// needed, and an existing matching token object may be reused.
			java.security.spec.KeySpec KSpec = new java.security.spec.RSAPublicKeySpec (Modulus, PublicE);
           	try {
				return engineGeneratePublic (KSpec);
        	} 
			catch (InvalidKeySpecException IKSE) {

				return null;
			}
		}
		else {

			Context.Log.Log ("engineTranslateKey : key is not RSA private nor RSA public", 1);
			throw new InvalidKeyException ();
		}
  	}

	/**
	 * Reads public exponent, prime1, prime2 and modulus from the token object in that order, and
	 * stops with null at the first missing value; the private exponent is not read but recomputed
	 * from the primes.
	 */
	private RSAPrivateKeySpec GetRSAPrivateKeySpec (ARJCA_RSAPrivateKey Key) throws InvalidKeySpecException
	{
		AR_JPKCS11Object Object = Key.GetObject ();
		if (Object == null) {
			Context.Log.Log ("Error getting the private key object", 1);
			return null;
		}

		BigInteger	PublicExponent = null;
		BigInteger	Modulus = null;
		BigInteger	PrivateExponent = null;
		BigInteger	Prime1 = null;
		BigInteger	Prime2 = null;

		// Here we check for proper and possible attributes.

		try 
		{
			// The codes match the template in engineGeneratePrivate: 290 is the public exponent,
			// 292 and 293 the primes, 288 the modulus; a value of another type throws
			// ClassCastException, which is caught below.
			if ((PublicExponent = (BigInteger)Object.getAttributeValue (290)) == null)
			{
				Context.Log.Log ("Error getting the public exponent", 1);
				return null;
			}
			if ((Prime1 = (BigInteger)Object.getAttributeValue (292)) == null)
			{
				Context.Log.Log ("Error getting the prime1", 1);
				return null;
			}
			if ((Prime2 = (BigInteger)Object.getAttributeValue (293)) == null)
			{
				Context.Log.Log ("Error getting the prime2", 1);
				return null;
			}
			if ((Modulus = (BigInteger)Object.getAttributeValue (288)) == null)
			{
				Context.Log.Log ("Error getting the modulus", 1);
				return null;
			}

			PrivateExponent = CalculatePrivExpByPrimes (ForceUnsigned (Prime1), ForceUnsigned (Prime2), PublicExponent);
		}
		catch (java.lang.Exception E) {

			// An ArithmeticException from modInverse, thrown when the exponent has no inverse,
			// also ends here as null.
			Context.Log.ExceptionLog (E);
			return null;
		}

		return new RSAPrivateKeySpec (Modulus, PrivateExponent);
	}

	/**
	 * Builds the full CRT spec from the same four attributes as GetRSAPrivateKeySpec, deriving
	 * every private value instead of reading it from the token.
	 */
	private RSAPrivateCrtKeySpec GetRSAPrivateCrtKeySpec (ARJCA_RSAPrivateKey Key) throws InvalidKeySpecException
	{
		AR_JPKCS11Object Object = Key.GetObject ();
		if (Object == null) {
			Context.Log.Log ("Error getting the private key object", 1);
			return null;
		}

		BigInteger	PublicExponent = null;
		BigInteger	Modulus = null;
		BigInteger	PrivateExponent = null;
		BigInteger	Exponent1 = null;
		BigInteger	Exponent2 = null;
		BigInteger	Prime1 = null;
        BigInteger	Prime2 = null;
		BigInteger	Coefficient = null;

		// Here we check for proper and possible attributes.

		try 
		{
			if ((PublicExponent = (BigInteger)Object.getAttributeValue (290)) == null)
			{
				Context.Log.Log ("Error getting the public exponent", 1);
				return null;
			}
			if ((Prime1 = (BigInteger)Object.getAttributeValue (292)) == null)
			{
				Context.Log.Log ("Error getting the prime1", 1);
				return null;
			}
			if ((Prime2 = (BigInteger)Object.getAttributeValue (293)) == null)
			{
				Context.Log.Log ("Error getting the prime2", 1);
				return null;
			}
			if ((Modulus = (BigInteger)Object.getAttributeValue (288)) == null)
			{
				Context.Log.Log ("Error getting the modulus", 1);
				return null;
			}

			Prime1 = ForceUnsigned (Prime1);
			Prime2 = ForceUnsigned (Prime2);

			PrivateExponent = CalculatePrivExpByPrimes (Prime1, Prime2, PublicExponent);
			// Each prime exponent is the private exponent reduced modulo that prime minus one;
			// with primes 5 and 11 and exponent 3 the private exponent is 27, giving 27 mod 4 = 3
			// and 27 mod 10 = 7.
			Exponent1 = PrivateExponent.mod (Prime1.subtract (BigInteger.ONE));
			Exponent2 = PrivateExponent.mod (Prime2.subtract (BigInteger.ONE));
			// The CRT coefficient is the inverse of the second prime modulo the first.
			Coefficient = Prime2.modInverse (Prime1);
		}
		catch (java.lang.Exception E) {

			Context.Log.ExceptionLog (E);
			return null;
		}

 		// The argument order follows the RSAPrivateCrtKeySpec constructor: modulus, public
 		// exponent, private exponent, the two primes, the two prime exponents, then the
 		// coefficient.
 		return new java.security.spec.RSAPrivateCrtKeySpec (Modulus, PublicExponent, PrivateExponent, Prime1, Prime2, Exponent1, Exponent2, Coefficient);
	}

	/**
	 * Reads public exponent then modulus from the token object, with no unsigned conversion, and
	 * returns null if either is missing or unreadable.
	 */
	private RSAPublicKeySpec GetRSAPublicKeySpec (ARJCA_RSAPublicKey Key) throws InvalidKeySpecException
	{
		AR_JPKCS11Object Object = null;
		if ((Object = Key.GetObject ()) == null) {
			Context.Log.Log ("Error getting the public key object", 1);
			return null;
		}

		BigInteger	Modulus = null;
		BigInteger	PublicExponent = null;

		// Here we check for proper and possible attributes.

		try 
		{
			if ((PublicExponent = (BigInteger)Object.getAttributeValue (290)) == null)
			{
				Context.Log.Log ("Error getting the public exponent", 1);
				return null;
			}
			if ((Modulus = (BigInteger)Object.getAttributeValue (288)) == null)
			{
				Context.Log.Log ("Error getting the modulus", 1);
				return null;
			}
		}
		catch (java.lang.Exception E) {

			Context.Log.ExceptionLog (E);
			return null;
		}
		return new RSAPublicKeySpec (Modulus, PublicExponent);
	}

	/**
	 * Returns the inverse of the exponent modulo (prime1 − 1)(prime2 − 1); for primes 5 and 11
	 * with exponent 3 the modulus is 4 × 10 = 40 and the result is 27, since 3 × 27 = 81 = 2 × 40
	 * + 1. modInverse throws ArithmeticException when no inverse exists.
	 */
	static BigInteger CalculatePrivExpByPrimes (BigInteger Prime1, BigInteger Prime2, BigInteger Exponent)
	{
		BigInteger	Temp1 = Prime1.subtract (BigInteger.ONE);
		BigInteger	Temp2 = Prime2.subtract (BigInteger.ONE);
		BigInteger	Temp = Temp1.multiply (Temp2);

		return Exponent.modInverse (Temp);
	}

	/*
	 * Values read from the token must be treated as unsigned. Prepending a 00 byte as the
	 * most significant byte makes sure the resulting BigInteger is never negative.
	 */
	static BigInteger ForceUnsigned (BigInteger SrcBI)
	{
		// toByteArray gives the two's-complement form; a leading zero byte leaves a positive value
		// unchanged, so 5 ({05}) stays 5 ({00 05}), and gives the unsigned reading of a negative
		// one, so −1 ({FF}) becomes 255 ({00 FF}).
		byte[]		SrcBA  = SrcBI.toByteArray ();
		byte[]		DestBA = new byte [SrcBA.length + 1];

		AddLeadingZero (DestBA, SrcBA);

		return new BigInteger (DestBA);
	}

	/**
	 * Copies Src into Dest shifted one byte after a leading zero; if Dest is not longer than Src
	 * it returns without writing, which cannot happen from ForceUnsigned, where Dest is one byte
	 * longer.
	 */
	static void AddLeadingZero (byte Dest[], byte Src[])
	{
		if (Dest.length <= Src.length)
			return;
		Dest [0] = 0;
		for (int loop=0;loop<Src.length;loop++)
			Dest [loop + 1] = Src [loop];
	}
}
