/*
 * Exposes the RSA keys and certificates held on token slots as a java.security KeyStore. Each
 * query lists the visible objects of every slot through FindVisibleObjectsOnSlots, turns their
 * labels into aliases with ConvertLabelsToAliases, and finds the requested alias by its position
 * in the resulting parallel vectors of objects, labels, slots and aliases. Labels that start with
 * "AR PKCS 11 CSP (JCA):" carry the alias directly, other "AR PKCS 11 CSP" labels get a CAPI-style
 * alias built from object attributes, and any other label gets a type prefix plus modulus digits.
 * FindKeyByAlias turns these alias shapes back into attribute templates for a token search. Each
 * slot search here first logs in with the password that engineLoad keeps, which is null until
 * then.
 */
package COM.landevan.jca;

import COM.landevan.jpkcs11.AR_JPKCS11Exception;
import COM.landevan.jpkcs11.AR_JPKCS11Object;
import COM.landevan.jpkcs11.AR_JPKCS11ObjectAttribute;
import COM.landevan.jpkcs11.AR_JPKCS11Session;
import COM.landevan.jpkcs11.AR_JPKCS11Slot;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class ARJCA_KeyStore extends KeyStoreSpi 
{
	/**
	 * Shared helper that supplies the log, the visible slots, the sessions and logins, and every
	 * attribute read, write and copy on token objects used below.
	 */
	private  ARJCA_Context Context;
	/**
	 * Password saved by engineLoad and used for every slot login in FindKeyByAlias and
	 * FindVisibleObjectsOnSlot. The char[] passwords passed to engineGetKey and engineSetKeyEntry
	 * are never used for logging in.
	 */
	private  String Password;

	public ARJCA_KeyStore()
	{
		// The context is created before the first log call, because the log is reached through it.
		Context = new ARJCA_Context();

		Context.Log.LogFuncStart("ARJCA_KeyStore", "Constructor");
	}

	protected void finalize() throws Throwable
	{
		super.finalize();
	}


	// Builds a CAPI style alias from the object class, key spec and ID
	private String GetCAPIObjectAlias(AR_JPKCS11Object Object)
	{
		String OutputString;
		int Class;
		boolean Exchange;
		AR_JPKCS11ObjectAttribute[] Attributes;


		OutputString = null;

		// Read the object class
		Attributes = new AR_JPKCS11ObjectAttribute[1];
		// The one-element array is reused for every read that follows: attribute 0 gives the
		// class, 263 or 262 gives the flag that picks Exchange or Sign, and 258 gives the ID
		// bytes. A failure in any of these reads is logged and makes the whole method return null.
		Attributes[0] = new AR_JPKCS11ObjectAttribute(0);

		try
		{
			Object.getAttributeValues(Attributes);

			Class = Attributes[0].getIntAttributeValue();
		}
		catch (AR_JPKCS11Exception CryptExcept)
		{
			Context.Log.ExceptionLog(CryptExcept);

			return(null);
		}


		// For a private key the flag is read from attribute 263. True gives the "CAPI Private,
		// Exchange, " prefix and false gives "CAPI Private, Sign, ".
		if (Class == AR_JPKCS11Object.AR_JPKCS11_CLASS_PRIVATE_KEY.intValue())
		{
			// Extract the Keyspec
			Attributes[0] = new AR_JPKCS11ObjectAttribute(263);

			try
			{
				Object.getAttributeValues(Attributes);

				Exchange = Attributes[0].getBoolAttributeValue();
			}
			catch (AR_JPKCS11Exception CryptExcept)
			{
				Context.Log.ExceptionLog(CryptExcept);

				return(null);
			}


			if (Exchange == true)
			{
				OutputString = "CAPI Private, Exchange, ";
			}
			else
			{
				OutputString = "CAPI Private, Sign, ";
			}
		}


		// Public keys take the same Exchange or Sign decision, but from attribute 262 instead of
		// 263.
		if (Class == AR_JPKCS11Object.AR_JPKCS11_CLASS_PUBLIC_KEY.intValue())
		{
			// Extract the Keyspec
			Attributes[0] = new AR_JPKCS11ObjectAttribute(262);

			try
			{
				Object.getAttributeValues(Attributes);

				Exchange = Attributes[0].getBoolAttributeValue();
			}
			catch (AR_JPKCS11Exception CryptExcept)
			{
				Context.Log.ExceptionLog(CryptExcept);

				return(null);
			}


			if (Exchange == true)
			{
				OutputString = "CAPI Public, Exchange, ";
			}
			else
			{
				OutputString = "CAPI Public, Sign, ";
			}
		}

		if (Class == AR_JPKCS11Object.AR_JPKCS11_CLASS_CERTIFICATE.intValue())
		{
			OutputString = "CAPI Certificate, ";
		}


		// Every class reaches this point, so each CAPI-style alias ends with the text of the 258
		// bytes.
		Attributes[0] = new AR_JPKCS11ObjectAttribute(258);

		try
		{
			Object.getAttributeValues(Attributes);

			// The bytes are decoded with the platform default charset, and one trailing NUL
			// character is dropped. For example, ID bytes "ab\0" on a private key whose flag is
			// false give the alias "CAPI Private, Sign, ab", and FindKeyByAlias strips the
			// 20-character prefix to get "ab" back.
			String IDString = new String(Attributes[0].getByteArrayAttributeValue());

			if (IDString.endsWith("\0"))
			{
				IDString = IDString.substring(0, IDString.length() - 1);
			}

			OutputString = OutputString + IDString;
		}
		catch (AR_JPKCS11Exception CryptExcept)
		{
			Context.Log.ExceptionLog(CryptExcept);

			return(null);
		}


		return(OutputString);
	}


	// Builds the alias of a PKCS11 object from its type and label
	private String GetPKCS11ObjectAlias(AR_JPKCS11Object Object, String Label)
	{
		String OutputString;
		BigInteger Modulus;


		// The label becomes the tail of the alias. Certificates get "Certificate, " in front, RSA
		// private and public keys get their own prefixes, and any other object keeps the bare
		// label.
		OutputString = Label;

		Modulus = null;

		if (Context.IsCertificate(Object))
		{
			OutputString = "Certificate, " + OutputString;
		}
		else if (Context.IsPrivateRSAKey(Object))
		{
			OutputString = "PKCS11 Private RSA, " + OutputString;

			Modulus = Context.GetObjectModulus(Object);
		}
		else if (Context.IsPublicRSAKey(Object))
		{
			OutputString = "PKCS11 Public RSA, " + OutputString;

			Modulus = Context.GetObjectModulus(Object);
		}


		// Only the two RSA key branches set Modulus, so only key aliases end with a space and the
		// first 20 decimal digits. Example: label "k" on a private key whose modulus starts
		// 12345678901234567890 gives "PKCS11 Private RSA, k 12345678901234567890". This is the
		// 21-character tail that FindKeyByAlias strips off.
		if (Modulus != null)
		{
			// add part of the modulus to make sure each alias is unique
			OutputString = OutputString + " " + Modulus.toString().substring(0, 20);
		}


		return(OutputString);
	}


	/**
	 * Returns one alias per kept object. When a duplicate is dropped, the same index is also
	 * removed from Objects, Labels and Slots, so index i still pairs the output alias with its
	 * object and slot when the caller reads them.
	 */
	private Vector ConvertLabelsToAliases(Vector Objects, Vector Labels, Vector Slots)
	{
		int		i, j;
		String CurrentAlias;
		Vector OutputVector;


		OutputVector = new Vector();


		// Convert each label to an alias
		for (i = 0; i < Labels.size(); i++)
		{
			String Label;


			// Labels is read by position, so it must be parallel to Objects.
			// FindVisibleObjectsOnSlot ensures this by adding a label exactly when it adds an
			// object.
			Label = (String)Labels.get(i);

			// Labels set by this provider carry the alias after the prefix
			if (Label.startsWith(ARJCA_Context.ARJCA_OBJECT_LABEL_PREFIX))
			{
				// This prefix is tested before the shorter "AR PKCS 11 CSP", which it also starts
				// with. Substring 21 is the length of "AR PKCS 11 CSP (JCA):", so the label "AR
				// PKCS 11 CSP (JCA):mykey" yields the alias "mykey".
				CurrentAlias = Label.substring(21);
			}
			else if (Label.startsWith(ARJCA_Context.CSP_OBJECT_LABEL_PREFIX))
			{
				CurrentAlias = GetCAPIObjectAlias((AR_JPKCS11Object)Objects.get(i));

				// An object whose CAPI attributes can't be read gets the alias of any other label
				if (CurrentAlias == null)
				{
					CurrentAlias = GetPKCS11ObjectAlias((AR_JPKCS11Object)Objects.get(i), Label);
				}
			}
			else
			{
				CurrentAlias = GetPKCS11ObjectAlias((AR_JPKCS11Object)Objects.get(i), Label);
			}


			// if the alias is not yet taken add it to the vector, if it is skip it
			for (j = 0; j < OutputVector.size(); j++)
			{
				// Duplicates are detected ignoring case, so "Key" and "KEY" collapse to whichever
				// comes first. engineContainsAlias_internal and the other lookups then compare
				// with case, so only that first spelling matches.
				if (CurrentAlias.compareToIgnoreCase((String)OutputVector.get(j)) == 0)
				{
					// make sure this is removed from input vectors
					Objects.remove(i);

					if (Labels != null)
					{
						Labels.remove(i);
					}

					if (Slots != null)
					{
						Slots.remove(i);
					}


					// After a removal, the next element has moved into index i. Stepping back
					// means the loop's i++ examines that element instead of skipping it.
					i--;	// move back 

					break;	// from for j
				}
			}


			// j reaches the output size only when the inner loop ran to the end without a break,
			// which means no case-insensitive match was found.
			if (j == OutputVector.size())
			{
				OutputVector.add(CurrentAlias);
			}
		}


		return(OutputVector);
	}


	/**
	 * Builds an attribute template from the shape of the alias and searches each visible slot in
	 * turn. Only the first object found is wrapped, and it is returned only if it is an RSA public
	 * or private key. The wrapped key gets the requested alias.
	 */
	public Key FindKeyByAlias(String Alias)
	{
		AR_JPKCS11ObjectAttribute[] Attributes;
		AR_JPKCS11Session CurrentSession;
		AR_JPKCS11Slot[] Slots;
		AR_JPKCS11Object[] Objects;


		// A null slot array and a failed search both give null, which engineGetKey reports as
		// "object not found".
		Slots = Context.GetVisibleSlots();

		if (Slots == null)
		{
			return(null);
		}


		for (int j = 0; j < Slots.length; j++)
		{
			// A missing session or a failed login on any slot ends the whole search with null.
			// Later slots are not tried.
			CurrentSession = Context.GetSessionForSlot(Slots[j]);

			if (CurrentSession == null)
			{
				Context.Log.Log("Error on Getting session for Slot", 1);

				return(null);
			}

			// Try to login the slot
			if (Context.Login(CurrentSession, Password) == false)
			{
				// After the saved password fails, a null-password login is attempted and logged,
				// but the method returns null whichever way it ends.
				Context.Log.Log("Error on Login with the password given on load", 1);

				if (Context.Login(CurrentSession, null) == false)
				{
					Context.Log.Log("Error on Login with null", 1);
				}

				return(null);
			}


			// The prefixed shapes are tested first. ", public" is checked only after them, and
			// anything left over is taken as an alias this class wrote on a private key.
			if (Alias.startsWith("CAPI Private, Exchange, "))
			{
				Attributes = new AR_JPKCS11ObjectAttribute[4];

				Attributes[0] = new AR_JPKCS11ObjectAttribute(
						0,
						AR_JPKCS11Object.AR_JPKCS11_CLASS_PRIVATE_KEY);

				Attributes[1] = new AR_JPKCS11ObjectAttribute(
						256,
						AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE_RSA);

				Attributes[2] = new AR_JPKCS11ObjectAttribute(
						258,
						Context.byteArrayToByteArray(Alias.substring(24).getBytes()));

				Attributes[3] = new AR_JPKCS11ObjectAttribute(
						263,
						new Boolean(true));
			}
			else if (Alias.startsWith("CAPI Private, Sign, "))
			{
				Attributes = new AR_JPKCS11ObjectAttribute[4];

				Attributes[0] = new AR_JPKCS11ObjectAttribute(
						0,
						AR_JPKCS11Object.AR_JPKCS11_CLASS_PRIVATE_KEY);

				Attributes[1] = new AR_JPKCS11ObjectAttribute(
						256,
						AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE_RSA);

				Attributes[2] = new AR_JPKCS11ObjectAttribute(
						258,
						Context.byteArrayToByteArray(Alias.substring(20).getBytes()));

				Attributes[3] = new AR_JPKCS11ObjectAttribute(
						263,
						new Boolean(false));
			}
			else if (Alias.startsWith("CAPI Public, Exchange, "))
			{
				Attributes = new AR_JPKCS11ObjectAttribute[4];

				Attributes[0] = new AR_JPKCS11ObjectAttribute(
						0,
						AR_JPKCS11Object.AR_JPKCS11_CLASS_PUBLIC_KEY);

				Attributes[1] = new AR_JPKCS11ObjectAttribute(
						256,
						AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE_RSA);

				Attributes[2] = new AR_JPKCS11ObjectAttribute(
						258,
						Context.byteArrayToByteArray(Alias.substring(23).getBytes()));

				Attributes[3] = new AR_JPKCS11ObjectAttribute(
						262,
						new Boolean(true));
			}
			else if (Alias.startsWith("CAPI Public, Sign, "))
			{
				Attributes = new AR_JPKCS11ObjectAttribute[4];

				Attributes[0] = new AR_JPKCS11ObjectAttribute(
						0,
						AR_JPKCS11Object.AR_JPKCS11_CLASS_PUBLIC_KEY);

				Attributes[1] = new AR_JPKCS11ObjectAttribute(
						256,
						AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE_RSA);

				Attributes[2] = new AR_JPKCS11ObjectAttribute(
						258,
						Context.byteArrayToByteArray(Alias.substring(19).getBytes()));

				Attributes[3] = new AR_JPKCS11ObjectAttribute(
						262,
						new Boolean(false));
			}
			else if (Alias.startsWith("PKCS11 Private RSA, "))
			{
				// Searches by label with attribute 3 instead of by ID. Example: "PKCS11 Private
				// RSA, k 12345678901234567890" has 42 characters, and substring(20, 42 - 21) gives
				// "k", the label that GetPKCS11ObjectAlias started from.
				Attributes = new AR_JPKCS11ObjectAttribute[3];

				Attributes[0] = new AR_JPKCS11ObjectAttribute(
						0,
						AR_JPKCS11Object.AR_JPKCS11_CLASS_PRIVATE_KEY);

				Attributes[1] = new AR_JPKCS11ObjectAttribute(
						256,
						AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE_RSA);

				// strip the prefix and the trailing modulus part
				Attributes[2] = new AR_JPKCS11ObjectAttribute(
						3,
						Alias.substring(20, Alias.length() - (20 + 1)));
			}
			else if (Alias.startsWith("PKCS11 Public RSA, "))
			{
				Attributes = new AR_JPKCS11ObjectAttribute[3];

				Attributes[0] = new AR_JPKCS11ObjectAttribute(
						0,
						AR_JPKCS11Object.AR_JPKCS11_CLASS_PUBLIC_KEY);

				Attributes[1] = new AR_JPKCS11ObjectAttribute(
						256,
						AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE_RSA);

				// strip the prefix and the trailing modulus part
				Attributes[2] = new AR_JPKCS11ObjectAttribute(
						3,
						Alias.substring(19, Alias.length() - (20 + 1)));
			}
			else if (Alias.endsWith(", public"))
			{
				// Matches the aliases that engineSetKeyEntry gives to the public half of a stored
				// private key. The full alias, including ", public", is prefixed exactly as
				// SetObjectLabel wrote it.
				Attributes = new AR_JPKCS11ObjectAttribute[3];

				Attributes[0] = new AR_JPKCS11ObjectAttribute(
						0,
						AR_JPKCS11Object.AR_JPKCS11_CLASS_PUBLIC_KEY);

				Attributes[1] = new AR_JPKCS11ObjectAttribute(
						256,
						AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE_RSA);

				Attributes[2] = new AR_JPKCS11ObjectAttribute(
						3,
						ARJCA_Context.ARJCA_OBJECT_LABEL_PREFIX + Alias);
			}
			else
			{
				// Default case: a plain alias is looked up as the label that engineSetKeyEntry
				// writes on private keys.
				Attributes = new AR_JPKCS11ObjectAttribute[3];

				Attributes[0] = new AR_JPKCS11ObjectAttribute(
						0,
						AR_JPKCS11Object.AR_JPKCS11_CLASS_PRIVATE_KEY);

				Attributes[1] = new AR_JPKCS11ObjectAttribute(
						256,
						AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE_RSA);

				Attributes[2] = new AR_JPKCS11ObjectAttribute(
						3,
						ARJCA_Context.ARJCA_OBJECT_LABEL_PREFIX + Alias);
			}


			try
			{
				// Any exception from the search is logged and ends the lookup for every slot, not
				// only this one.
				Objects = CurrentSession.findAllObjects(Attributes);
			}
			catch (Exception CryptExcept)
			{
				Context.Log.ExceptionLog(CryptExcept);

				return(null);
			}


			// make sure an object was found
			if (Objects == null)
			{
				// A null result or an empty array moves on to the next slot.
				continue;
			}


			if (Objects.length == 0)
			{
				Context.Log.LogFuncEnd("ARJCA_KeyStore", "FindKeyByAlias, key not found");

				continue;
			}


			if (Context.IsPublicRSAKey(Objects[0]) == true)
			{
				ARJCA_RSAPublicKey Key;


				// The false flag passed here marks the wrapper as not temporary, unlike the keys
				// that engineSetKeyEntry copies to the token.
				Key = Context.CreateARJCAPublicRSAKey(Slots[j], Objects[0], false);

				Key.SetAlias(Alias);



				Context.Log.LogFuncEnd("ARJCA_KeyStore", "FindKeyByAlias, Public key found");

				return(Key);
			}


			if (Context.IsPrivateRSAKey(Objects[0]) == true)
			{
				ARJCA_RSAPrivateKey Key;


				Key = Context.CreateARJCAPrivateRSAKey(Slots[j], Objects[0], false);

				Key.SetAlias(Alias);


				Context.Log.LogFuncEnd("ARJCA_KeyStore", "FindKeyByAlias, Private key found");

				return(Key);
			}
		}


		return(null);
	}


	/**
	 * Returns this slot's objects in a fixed order: RSA public keys, then RSA private keys, then
	 * certificates. When Labels is not null, one label per kept object is appended in the same
	 * order. Labels is not cleared here; FindVisibleObjectsOnSlots does that.
	 */
	public synchronized Vector FindVisibleObjectsOnSlot(AR_JPKCS11Slot Slot, Vector Labels)
	{
		AR_JPKCS11ObjectAttribute[] Attributes;
		AR_JPKCS11ObjectAttribute[] RSAAttributes;
		AR_JPKCS11ObjectAttribute[] CertAttributes;
		AR_JPKCS11Session CurrentSession;
		AR_JPKCS11Object[] Objects;
		AR_JPKCS11Object[] PrivateObjects;
		AR_JPKCS11Object[] CertObjects;


		// Returns null without touching Labels on a session, login or search failure. The caller
		// then adds nothing for this slot, so its vectors stay parallel.
		CurrentSession = Context.GetSessionForSlot(Slot);

		if (CurrentSession == null)
		{
			Context.Log.Log("Error on Getting session for Slot", 1);

			return(null);
		}

		// Try to login the slot
		if (Context.Login(CurrentSession, Password) == false)
		{
			Context.Log.Log("Error on Login with the password given on load", 1);

			// The null-password login is only attempted and logged. The slot is reported as failed
			// either way.
			if (Context.Login(CurrentSession, null) == false)
			{
				Context.Log.Log("Error on Login with null", 1);
			}

			return(null);
		}


		// Three templates are built: RSA public key, RSA private key, and certificate by class
		// only.
		RSAAttributes = new AR_JPKCS11ObjectAttribute[2];
		Attributes = new AR_JPKCS11ObjectAttribute[2];
		CertAttributes = new AR_JPKCS11ObjectAttribute[1];


		// Public keys
		RSAAttributes[0] = new AR_JPKCS11ObjectAttribute(0, AR_JPKCS11Object.AR_JPKCS11_CLASS_PUBLIC_KEY);
		RSAAttributes[1] = new AR_JPKCS11ObjectAttribute(256, AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE_RSA);

		// Private keys
		Attributes[0] = new AR_JPKCS11ObjectAttribute(0, AR_JPKCS11Object.AR_JPKCS11_CLASS_PRIVATE_KEY);
		Attributes[1] = new AR_JPKCS11ObjectAttribute(256, AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE_RSA);

		// Certificates
		CertAttributes[0] = new AR_JPKCS11ObjectAttribute(0, AR_JPKCS11Object.AR_JPKCS11_CLASS_CERTIFICATE);


		try
		{
			// All three searches sit in one try block, so a failure in any of them discards the
			// results of the others.
			Objects = CurrentSession.findAllObjects(RSAAttributes);

			PrivateObjects = CurrentSession.findAllObjects(Attributes);

			CertObjects = CurrentSession.findAllObjects(CertAttributes);
		}
		catch (Exception CryptExcept)
		{
			Context.Log.ExceptionLog(CryptExcept);

			return(null);
		}


		Vector OKVector;
		byte[] ObjectID;


		OKVector = new Vector();

		// Keep only objects with an ID that is not temporary
		for (int i = 0; i < Objects.length; i++)
		{
			ObjectID = Context.GetObjectID(Objects[i]);
			// An object with no ID, or whose ID starts with "JCA TEMP OBJECT", is skipped.
			// engineSetKeyEntry replaces that ID before it copies a temporary key to the token, so
			// only the stored copy is listed.
			if ((ObjectID == null) || new String(ObjectID).startsWith("JCA TEMP OBJECT"))
			{
				// filter out
				continue;
			}


			OKVector.add(Objects[i]);
			if (Labels != null)
			{
				Labels.add(Context.GetObjectLabel(Objects[i]));
			}
		}

		for (int i = 0; i < PrivateObjects.length; i++)
		{
			ObjectID = Context.GetObjectID(PrivateObjects[i]);
			if ((ObjectID == null) || new String(ObjectID).startsWith("JCA TEMP OBJECT"))
			{
				// filter out
				continue;
			}


			OKVector.add(PrivateObjects[i]);
			if (Labels != null)
			{
				Labels.add(Context.GetObjectLabel(PrivateObjects[i]));
			}
		}


		for (int i = 0; i < CertObjects.length; i++)
		{
			ObjectID = Context.GetObjectID(CertObjects[i]);
			if ((ObjectID == null) || new String(ObjectID).startsWith("JCA TEMP OBJECT"))
			{
				// filter out
				continue;
			}


			OKVector.add(CertObjects[i]);
			if (Labels != null)
			{
				Labels.add(Context.GetObjectLabel(CertObjects[i]));
			}
		}


		return(OKVector);
	}


	/**
	 * Same as the two-argument form without collecting slots.
	 */
	public synchronized Vector FindVisibleObjectsOnSlots(Vector Labels)
	{

		return(FindVisibleObjectsOnSlots(Labels, null));
	}


	/**
	 * Concatenates the per-slot results of FindVisibleObjectsOnSlot. When Labels or Slots is
	 * given, it receives one entry per returned object at the same index. A slot that fails
	 * contributes nothing and does not stop the others.
	 */
	public synchronized Vector FindVisibleObjectsOnSlots(Vector Labels, Vector Slots)
	{
		int			j;
		AR_JPKCS11Slot[] TokenSlots;



		Vector OKVector;
		Vector RetVector;

		TokenSlots = Context.GetVisibleSlots();

		if (TokenSlots == null)
		{
			return(null);
		}

		// Both output vectors are emptied first, so entries left over from an earlier call cannot
		// shift the indexes.
		if (Labels != null)
		{
			Labels.clear();
		}

		if (Slots != null)
		{
			Slots.clear();
		}


		RetVector = null;

		RetVector = new Vector();
		for (j = 0; j < TokenSlots.length; j++)
		{
			OKVector = null;


			OKVector = FindVisibleObjectsOnSlot(TokenSlots[j], Labels);

			if (OKVector != null)
			{
				int k;


				for (k = 0; k < OKVector.size(); k++)
				{
					RetVector.add(OKVector.get(k));

					if (Slots != null)
					{
						// One slot reference is added for each object of this slot, which keeps
						// Slots parallel to the returned objects.
						Slots.add(TokenSlots[j]);
					}
				}

				OKVector = null;
			}

		}

		OKVector = null;

		if (Labels != null)
		{
			// A size mismatch would break the index pairing that every caller relies on, so in
			// that case the whole result is discarded and null is returned.
			if (RetVector.size() != Labels.size())
			{
				RetVector = null;
				return(null);
			}
		}

		if (Slots != null)
		{
			if (RetVector.size() != Slots.size())
			{
				RetVector = null;
				return(null);
			}
		}


		return(RetVector);
	}


	// Returns an enumaration of all the existing objects
	public Enumeration engineAliases_internal()
	{
		Vector Objects;
		Vector Labels;


		Labels = new Vector();


		// A null from the listing means no visible slots; in that case null is returned, not an
		// empty enumeration.
		Objects = FindVisibleObjectsOnSlots(Labels);

		if (Objects == null)
		{
			return(null);
		}


		if (Labels.size() > 0)
		{
			Vector OutputVector;

			// Passing null for Slots is allowed, because ConvertLabelsToAliases only trims the
			// vectors it is given.
			OutputVector = ConvertLabelsToAliases(Objects, Labels, null);
			return(OutputVector.elements());
		}


		// Reached only when nothing was found; the empty Labels vector serves as an empty
		// enumeration.
		return(Labels.elements());
	}


	public Enumeration engineAliases()
	{
		Enumeration OutputEnum;


		Context.Log.LogFuncStart("ARJCA_KeyStore", "engineAliases");

		// The internal form is reused so that contains-checks can list aliases without writing
		// this method's log lines.
		OutputEnum = engineAliases_internal();

		if (OutputEnum == null)
		{
			Context.Log.LogFuncEnd("ARJCA_KeyStore", "engineAliases return null");
		}
		else
		{
			Context.Log.LogFuncEnd("ARJCA_KeyStore", "engineAliases return OK");
		}

		return(OutputEnum);
	}


	public boolean engineContainsAlias_internal(String Alias, boolean InternalUse)
	{
		Enumeration OutputEnum;


		// InternalUse true silences logging, for the pre-checks made by the set-entry methods.
		if (InternalUse == false)
		{
			Context.Log.LogFuncStart("ARJCA_KeyStore", "engineContainsAlias");
			Context.Log.Log("Asking for Alias : " + Alias, 1);
		}


		OutputEnum = engineAliases_internal();

		if (OutputEnum == null)
		{
			if (InternalUse == false)
			{
				Context.Log.LogFuncEnd("ARJCA_KeyStore", "engineContainsAlias return false");
			}

			return(false);
		}


		while (OutputEnum.hasMoreElements() == true)
		{
			String CurrentAlias;


			CurrentAlias = (String)OutputEnum.nextElement();

			// Exact, case-sensitive comparison against the deduplicated aliases. A null or empty
			// listing gives false.
			if (CurrentAlias.compareTo(Alias) == 0)
			{
				if (InternalUse == false)
				{
					Context.Log.LogFuncEnd("ARJCA_KeyStore", "engineContainsAlias return true");
				}


				return(true);
			}
		}


		if (InternalUse == false)
		{
			Context.Log.LogFuncEnd("ARJCA_KeyStore", "engineContainsAlias return false");
		}

		return(false);
	}


  /**
   * Returns true if the given alias exists in this keystore.
   *
   * @param alias the alias name
   *
   * @return true if the alias exists, false otherwise.
   */
	public boolean engineContainsAlias(String alias)
	{

		// External calls log; the set-entry methods call the internal form with true.
		return(engineContainsAlias_internal(alias, false));
	}


  /** 
   * Deletes the entry identified by the given alias from this keystore.
   *
   * @param alias the alias name
   */
	public void engineDeleteEntry(String Alias) throws KeyStoreException
	{
		Vector Objects;
		Vector Labels;


		Context.Log.LogFuncStart("ARJCA_KeyStore", "engineDeleteEntry");

		Context.Log.Log("Deleting Alias : " + Alias, 1);


		Labels = new Vector();

		// Labels is filled in step with Objects so that each object can be named by its alias.
		Objects = FindVisibleObjectsOnSlots(Labels);

		if (Objects == null)
		{
			Context.Log.LogFuncEnd("ARJCA_KeyStore", "engineDeleteEntry, alias not found");
			return;
		}


		if (Labels.size() == 0)
		{
			Context.Log.LogFuncEnd("ARJCA_KeyStore", "engineDeleteEntry, alias not found");
			return;
		}


		Vector LabelAliases;


		// After conversion, Objects and LabelAliases have the same length, so index i names the
		// same entry in both.
		LabelAliases = ConvertLabelsToAliases(Objects, Labels, null);


		// Now find this alias and delete it
		for (int i = 0; i < Objects.size(); i++)
		{
			String CurrentAlias;

			CurrentAlias = (String)LabelAliases.get(i);

			if (Alias.compareTo(CurrentAlias) == 0)
			{
				AR_JPKCS11Object CurrentObject;


				CurrentObject = (AR_JPKCS11Object)Objects.get(i);


				try
				{
					// Only the first object whose alias matches is destroyed. A destroy failure is
					// logged as the end of the call, leaves the entry in place and is thrown.
					CurrentObject.destroy();
				}
				catch (AR_JPKCS11Exception CryptExcept)
				{
					Context.Log.LogFuncEnd("ARJCA_KeyStore", "engineDeleteEntry, Error on Destroy");
					throw new KeyStoreException("Error on Destroy", CryptExcept);
				}


				Context.Log.LogFuncEnd("ARJCA_KeyStore", "engineDeleteEntry, Destroy OK");
				return;
			}
		}


		Context.Log.LogFuncEnd("ARJCA_KeyStore", "engineDeleteEntry, alias not found");
	}


  /** 
   * Returns the certificate associated with the given alias.
   *
   * @param alias the alias name
   *
   * @return the certificate, or null if the given alias does not exist or
   * does not contain a certificate.
   */
	public Certificate engineGetCertificate(String Alias)
	{
		Vector Objects;
		Vector Labels;
		Vector Slots;


		Context.Log.LogFuncStart("ARJCA_KeyStore", "engineGetCertificate");

		Context.Log.Log("Asking for Alias : " + Alias, 1);


		Labels = null;
		Slots = null;


		Labels = new Vector();
		Slots = new Vector();


		// Slots is collected as well, because both the certificate and the key branch need the
		// slot of the matching object.
		Objects = FindVisibleObjectsOnSlots(Labels, Slots);

		if (Objects == null)
		{
			Context.Log.LogFuncEnd("ARJCA_KeyStore", "engineGetCertificate, alias not found");

			return(null);
		}


		if (Objects.size() == 0)
		{
			Context.Log.LogFuncEnd("ARJCA_KeyStore", "engineGetCertificate, alias not found");

			return(null);
		}


		Vector LabelAliases;


		// All three vectors are trimmed together, so Objects.get(i) and Slots.get(i) below belong
		// to LabelAliases.get(i).
		LabelAliases = ConvertLabelsToAliases(Objects, Labels, Slots);


		// Now find object with this alias
		for (int i = 0; i < LabelAliases.size(); i++)
		{
			String CurrentAlias;


			CurrentAlias = (String)LabelAliases.get(i);

			if (Alias.compareTo(CurrentAlias) == 0)
			{
				if (Context.IsCertificate((AR_JPKCS11Object)Objects.get(i)) == true)
				{
					ARJCA_Certificate OutputCert;
					ARJCA_RSAPublicKey PubKey;


					// A missing public key is logged but does not stop the call;
					// CreateARJCACertificate still receives the null.
					PubKey = Context.CreatePublicForCertificate((AR_JPKCS11Object)Objects.get(i), (AR_JPKCS11Slot)Slots.get(i));
					if (PubKey == null)
					{
						Context.Log.LogFuncEnd("ARJCA_KeyStore", "engineGetCertificate, cannot find public key for cert");
					}


					OutputCert = Context.CreateARJCACertificate((AR_JPKCS11Slot)Slots.get(i), (AR_JPKCS11Object)Objects.get(i), PubKey);

					if (OutputCert != null)
					{
						// The alias is stored in the wrapper so that engineGetCertificateAlias can
						// return it later. The key branch below does not set it.
						OutputCert.SetAlias(Alias);

						Context.Log.LogFuncEnd("ARJCA_KeyStore", "engineGetCertificate OK");

						return(OutputCert);
					}
				}
				else if ((Context.IsPrivateRSAKey((AR_JPKCS11Object)Objects.get(i)) == true) || (Context.IsPublicRSAKey((AR_JPKCS11Object) Objects.get(i)) == true))
				{
					ARJCA_Certificate TheCert;


					// For a key entry, the certificate is produced from the key object. A null
					// result is returned at once, without looking further.
					TheCert = Context.CreateCertificateForKey((AR_JPKCS11Object)Objects.get(i), (AR_JPKCS11Slot)Slots.get(i));

					if (TheCert == null)
					{
						Context.Log.LogFuncEnd("ARJCA_KeyStore", "Error on getting certificate for key");

						return(null);
					}


					Context.Log.LogFuncEnd("ARJCA_KeyStore", "engineGetCertificate OK");

					return(TheCert);
				}
			}
		}


		Context.Log.LogFuncEnd("ARJCA_KeyStore", "engineGetCertificate, alias not found");

		return(null);
	}
 
 
  /** 
   * Returns the alias of the given certificate if it was created by this
   * keystore, null otherwise.
   *
   * @param cert the certificate
   *
   * @return the alias of the certificate, or null.
   */
	public String engineGetCertificateAlias(Certificate Cert)
	{
		Context.Log.LogFuncStart("ARJCA_KeyStore", "engineGetCertificateAlias");


		// Only certificates created by this class carry an alias. Any other Certificate, including
		// one with identical encoding, gets null.
		if (Cert instanceof ARJCA_Certificate == true)
		{
			ARJCA_Certificate ARCert;


			ARCert = (ARJCA_Certificate)Cert;

			Context.Log.LogFuncEnd("ARJCA_KeyStore", "engineGetCertificateAlias OK");

			return(ARCert.GetAlias());
		}

		Context.Log.LogFuncEnd("ARJCA_KeyStore", "engineGetCertificateAlias, not AR Cert");

		return(null);
	}
 
 
  /**
   * Returns the certificate chain associated with the given alias.
   *
   * @param alias the alias name
   *
   * @return a chain holding only the certificate of the alias, or null if
   * the given alias does not exist or does not contain a certificate.
   */
	public Certificate [] engineGetCertificateChain(String Alias)
	{
		Context.Log.LogFuncStart("ARJCA_KeyStore", "engineGetCertificateChain");

		Context.Log.Log("Asking for Alias : " + Alias, 1);


		Certificate[] Certs;


		// The chain always has exactly one element, the certificate found for the alias; there is
		// no issuer walk.
		Certs = new Certificate[1];

		Certs[0] = engineGetCertificate(Alias);
		if (Certs[0] == null)
		{
			Context.Log.Log("engineGetCertificateChain - No Certificates found for alias", 1);

			return(null);
		}


		Context.Log.Log("engineGetCertificateChain - Returning Certificate", 1);



		return(Certs);
	}


  /** 
   * Returns the creation date of the entry identified by the given alias.
   *
   * @param alias the alias name
   *
   * @return the creation date of this entry, or null if the given alias does
   * not exist
   */
	public Date engineGetCreationDate(String Alias)
	{
		Vector Objects;
		Vector Labels;
		Vector Slots;


		Context.Log.LogFuncStart("ARJCA_KeyStore", "engineGetCreationDate");

		Context.Log.Log("Asking for Alias : " + Alias, 1);


		Labels = new Vector();
		Slots = new Vector();


		Objects = FindVisibleObjectsOnSlots(Labels, Slots);

		if (Objects == null)
		{
			Context.Log.LogFuncEnd("ARJCA_KeyStore", "engineGetCreationDate, object not found");

			return(null);
		}


		if (Objects.size() == 0)
		{
			Context.Log.LogFuncEnd("ARJCA_KeyStore", "engineGetCreationDate, object not found");

			return(null);
		}


		Vector LabelAliases;


		// Trims Slots together with Objects, because the certificate case below needs the slot to
		// find its public key.
		LabelAliases = ConvertLabelsToAliases(Objects, Labels, Slots);


		// Now find object with this alias
		for (int i = 0; i < LabelAliases.size(); i++)
		{
			String CurrentAlias;


			CurrentAlias = (String)LabelAliases.get(i);


			if (Alias.compareTo(CurrentAlias) == 0)
			{
				// Key entries report the creation date stored on their own object.
				if (Context.IsPublicRSAKey((AR_JPKCS11Object)Objects.get(i)) == true)
				{
					Context.Log.LogFuncEnd("ARJCA_KeyStore", "engineGetCreationDate OK");


					return(Context.GetObjectCreationDate((AR_JPKCS11Object) Objects.get(i)));
				}


				if (Context.IsPrivateRSAKey((AR_JPKCS11Object)Objects.get(i)) == true)
				{
					Context.Log.LogFuncEnd("ARJCA_KeyStore", "engineGetCreationDate OK");


					return(Context.GetObjectCreationDate((AR_JPKCS11Object) Objects.get(i)));
				}


				if (Context.IsCertificate((AR_JPKCS11Object)Objects.get(i)) == true)
				{
					AR_JPKCS11Object TheKey;


					// Find the public key that matches this certificate
					TheKey = Context.FindPublicForCertificate((AR_JPKCS11Object)Objects.get(i), (AR_JPKCS11Slot)Slots.get(i));

					// A certificate has no date of its own here; it reports the date of the public
					// key found for it. With no such key, the loop goes on and may end with null.
					if (TheKey != null)
					{
						return(Context.GetObjectCreationDate(TheKey));
					}
				}
			}
		}


		Context.Log.LogFuncEnd("ARJCA_KeyStore", "engineGetCreationDate, object not found");

		return(null);
	}


  /** 
   * Returns the key associated with the given alias.
   *
   * @param alias the alias name
   * @param password not used
   *
   * @return the requested key, or null if the given alias does not exist
   * or does not identify a <i>key entry</i>.
   */
	public Key engineGetKey(String Alias, char[] Password)
	{
		Context.Log.LogFuncStart("ARJCA_KeyStore", "engineGetKey");

		Context.Log.Log("Asking for Alias : " + Alias, 1);


		Key RetVal;


		// The Password parameter hides the field of the same name and is not used. FindKeyByAlias
		// logs in with the field that engineLoad set.
		RetVal = FindKeyByAlias(Alias);

		if (RetVal != null)
		{
			return(RetVal);
		}


		Context.Log.LogFuncEnd("ARJCA_KeyStore", "engineGetKey, object not found");

		return(null);
	}


  /** 
   * Returns true if the entry identified by the given alias is a 
   * <i>certificate entry</i>, false otherwise.  
   
   * @return true if the entry identified by the given alias is a 
   * <i>certificate entry</i>, false otherwise.  
   */
	public boolean engineIsCertificateEntry(String Alias)
	{
		Vector Objects;
		Vector Labels;
		Vector Slots;


		Context.Log.LogFuncStart("ARJCA_KeyStore", "engineIsCertificateEntry");

		Context.Log.Log("Asking for Alias : " + Alias, 1);


		Labels = new Vector();
		Slots = new Vector();


		Objects = FindVisibleObjectsOnSlots(Labels, Slots);

		if (Objects == null)
		{
			Context.Log.LogFuncEnd("ARJCA_KeyStore", "engineIsCertificateEntry, return false");

			return(false);
		}


		if (Objects.size() == 0)
		{
			Context.Log.LogFuncEnd("ARJCA_KeyStore", "engineIsCertificateEntry, object not found");

			return(false);
		}


		Vector LabelAliases;


		LabelAliases = ConvertLabelsToAliases(Objects, Labels, Slots);


		// Now find this alias and see if it is a certificate type
		for (int i = 0; i < LabelAliases.size(); i++)
		{
			String CurrentAlias;


			CurrentAlias = (String)LabelAliases.get(i);

			if (Alias.compareTo(CurrentAlias) == 0)
			{
				// An alias that matches a key object leaves this loop without a result and ends in
				// false.
				if (Context.IsCertificate((AR_JPKCS11Object)Objects.get(i)) == true)
				{
					Context.Log.LogFuncEnd("ARJCA_KeyStore", "engineIsCertificateEntry, return true");

					return(true);
				}
			}
		}


		Context.Log.LogFuncEnd("ARJCA_KeyStore", "engineIsCertificateEntry, return false");

		return(false);
	}


  /**
   * Returns true if the entry identified by the given alias is a 
   * <i>key entry</i>, and false otherwise.
   *
   * @return true if the entry identified by the given alias is a 
   * <i>key entry</i>, and false otherwise.
   */
	public boolean engineIsKeyEntry(String Alias)
	{
		Vector Objects;
		Vector Labels;
		Vector Slots;


		Context.Log.LogFuncStart("ARJCA_KeyStore", "engineIsKeyEntry");

		Context.Log.Log("Asking for Alias : " + Alias, 1);


		Labels = new Vector();
		Slots = new Vector();

		Objects = FindVisibleObjectsOnSlots(Labels, Slots);

		if (Objects == null)
		{
			Context.Log.LogFuncEnd("ARJCA_KeyStore", "engineIsKeyEntry, return false");

			return(false);
		}


		if (Objects.size() == 0)
		{
			Context.Log.LogFuncEnd("ARJCA_KeyStore", "engineIsKeyEntry, object not found");

			return(false);
		}


		Vector LabelAliases;


		LabelAliases = ConvertLabelsToAliases(Objects, Labels, Slots);


		// Now find object with this alias
		for (int i = 0; i < LabelAliases.size(); i++)
		{
			String CurrentAlias;


			CurrentAlias = (String)LabelAliases.get(i);

			if (Alias.compareTo(CurrentAlias) == 0)
			{
				// Both private and public RSA keys count as key entries.
				if (Context.IsPrivateRSAKey((AR_JPKCS11Object)Objects.get(i)) == true)
				{
					Context.Log.LogFuncEnd("ARJCA_KeyStore", "engineIsKeyEntry, return true, Private");

					return(true);
				}
				else if (Context.IsPublicRSAKey((AR_JPKCS11Object)Objects.get(i)) == true)
				{
					Context.Log.LogFuncEnd("ARJCA_KeyStore", "engineIsKeyEntry, return true, Public");

					return(true);
				}
			}
		}


		Context.Log.LogFuncEnd("ARJCA_KeyStore", "engineIsKeyEntry, return false");

		return(false);
	}


  /** 
   * Assigns the given certificate to the given alias.
   *
   * @param alias the alias name
   * @param cert the certificate
   * @param KeyID the ID to set on a newly created certificate object, or null
   * @param InternalCall whether an already stored identical certificate gets the alias as its label
   */
	public void engineSetCertificateEntry_internal(String Alias, Certificate Cert, byte[] KeyID, boolean InternalCall)
	{
		byte[] EncodedCert;


		Context.Log.LogFuncStart("ARJCA_KeyStore", "engineSetCertificateEntry");
		Context.Log.Log("Giving Alias : " + Alias, 1);


		// check if the alias is already taken - if it is dont do anything
		if (engineContainsAlias_internal(Alias, true) == true)
		{
			Context.Log.LogFuncEnd("ARJCA_KeyStore", "engineSetCertificateEntry, alias already exists");

			return;
		}


		try
		{
			// The DER encoding is used below to find an existing identical certificate on the
			// token. A certificate that cannot be encoded is logged and not stored.
			EncodedCert = Cert.getEncoded();
		}
		catch (CertificateEncodingException CryptEx)
		{
			Context.Log.ExceptionLog(CryptEx);

			return;
		}


		// Check if the given public key belongs to our keys
		if (Cert instanceof X509Certificate)
		{
			PublicKey Pub;
			AR_JPKCS11Slot CurrentSlot;
			AR_JPKCS11Object ExistingCertObject;


			// Only X.509 certificates get this far. For any other type the method just logs OK and
			// stores nothing.
			Pub = Cert.getPublicKey();

			// A public key wrapped by this provider already knows its slot, so the certificate
			// goes onto the same token as the key.
			if (Pub instanceof ARJCA_RSAPublicKey)
			{
				Context.Log.Log("cert corresponds to our key that was already stored", 1);

				CurrentSlot = ((ARJCA_RSAPublicKey)Pub).GetSlot();


				// Check that the cert was not already there
				ExistingCertObject = Context.FindCertificateByValue(CurrentSlot, EncodedCert);

				if (ExistingCertObject != null)
				{
					// An identical certificate already on the token is relabelled only when
					// InternalCall is true. Chain certificates stored by engineSetKeyEntry pass
					// false and keep their existing label.
					if (InternalCall == true)
					{
						Context.SetObjectLabel(ExistingCertObject, ARJCA_Context.ARJCA_OBJECT_LABEL_PREFIX + Alias);
					}
				}
				else
				{
					AR_JPKCS11Object NewCertObject;


					// Create a certificate object and connect it to the key
					NewCertObject = Context.CreateCertificateObject(CurrentSlot, Cert);

					if (NewCertObject != null)
					{
						Context.SetObjectLabel(NewCertObject, ARJCA_Context.ARJCA_OBJECT_LABEL_PREFIX + Alias);

						// With no KeyID supplied, the new certificate takes the ID of the token
						// public key with the same modulus. If that key still has a temporary ID,
						// or no such key exists, the alias bytes are used instead.
						if (KeyID == null)
						{
							BigInteger Modulus;

							// take the ID of the stored public key with the same modulus
							Modulus = ((RSAPublicKey)Pub).getModulus();


							AR_JPKCS11Object TempPublicObjectToReplace;

							TempPublicObjectToReplace = Context.FindPublicByModulus(CurrentSlot, Modulus);

							byte[] IDInCapiFormat;

							if (TempPublicObjectToReplace != null)
							{
								IDInCapiFormat = Context.GetObjectID(TempPublicObjectToReplace);

								// IDs beginning with "JCA TEMP OBJECT" are never copied onto a
								// certificate. FindVisibleObjectsOnSlot would hide a certificate
								// with such an ID.
								if (new String(IDInCapiFormat).startsWith("JCA TEMP OBJECT") == true)
								{
									// temporary ID, use the alias instead
									IDInCapiFormat = Alias.getBytes();
								}

								Context.Log.Log("Saving certificate with ID: " + new String(IDInCapiFormat), 1);

								Context.SetObjectID(NewCertObject, IDInCapiFormat);
							}
							else
							{
								// no matching public key, use the alias as ID
								Context.SetObjectID(NewCertObject, Alias.getBytes());
							}
						}
						else
						{
							// engineSetKeyEntry passes the ID it has just given a temporary key,
							// which ties each chain certificate to that key.
							Context.SetObjectID(NewCertObject, KeyID);
						}
					}
				}
			}
			else
			{	

				// Keys of any other algorithm end the call with only a log line; nothing is
				// written to the token.
				if (!"RSA".equals(Pub.getAlgorithm()))
				{
					Context.Log.LogFuncEnd("ARJCA_KeyStore", "engineSetCertificateEntry, Cert Pub key is not RSA, is " + Pub.getAlgorithm() + ", not RSA keys are not supported");
					return;
				}

				Context.Log.Log("public key is not ours", 1);


				// First check if we have this certificate in general
				CurrentSlot = Context.GetCurrentSlot();

				// Certificates for keys from outside this provider go to the context's current
				// slot, not to a slot taken from the key.
				ExistingCertObject = Context.FindCertificateByValue(CurrentSlot, EncodedCert);

				if (ExistingCertObject != null)
				{
					if (InternalCall == true)
					{
						Context.SetObjectLabel(ExistingCertObject, ARJCA_Context.ARJCA_OBJECT_LABEL_PREFIX + Alias);
					}
				}
				else
				{
					AR_JPKCS11Object NewCertObject;


					// Create a certificate object 
					NewCertObject = Context.CreateCertificateObject(CurrentSlot, Cert);

					if (NewCertObject != null)
					{
						Context.SetObjectLabel(NewCertObject, ARJCA_Context.ARJCA_OBJECT_LABEL_PREFIX + Alias);


						// Without a KeyID, the new certificate keeps whatever ID
						// CreateCertificateObject gave it.
						if (KeyID != null)
						{
							Context.SetObjectID(NewCertObject, KeyID);
						}
					}
				}
			}
		}



		Context.Log.LogFuncEnd("ARJCA_KeyStore", "engineSetCertificateEntry, OK");

		return;
	}


	public void engineSetCertificateEntry(String Alias, Certificate Cert)
	{

		// Public entry point: InternalCall true, so an identical certificate already stored is
		// relabelled with the alias, and there is no key ID.
		engineSetCertificateEntry_internal(Alias, Cert, null, true);
	}
 
 
	public void engineSetKeyEntry(String Alias, byte[] EncodedKey, Certificate Chain[])
	{
		// Encoded keys are not accepted: the call only logs and changes nothing.
		Context.Log.LogFuncStart("ARJCA_KeyStore", "engineSetKeyEntry CUSTOM KEYS ARE NOT SUPPORTED");
	}


  /** 
   * Assigns the given key to the given alias.
   *
   * <p>If the given alias already exists, nothing is changed.
   *
   * @param alias the alias name
   * @param key the key to be associated with the alias
   * @param password passed on when storing translated or public keys
   * @param chain the certificate chain to store with the key, or null
   */
	public void engineSetKeyEntry(String Alias, Key KeyToSet, char[] Password, Certificate Chain[])
	{
		int		j;

		AR_JPKCS11Object CurrentObject;

		byte[]	Cert_ID;


		Context.Log.LogFuncStart("ARJCA_KeyStore", "engineSetKeyEntry");
		Context.Log.Log("Giving Alias : " + Alias, 1);


		// Stays null unless a temporary key is copied to the token. The chain certificates then
		// receive this value as their key ID.
		Cert_ID = null;


		boolean CreatedPrivateBecauseOfPublic;


		CreatedPrivateBecauseOfPublic = false;

		// If the alias is already listed, nothing at all is stored, including the chain.
		if (engineContainsAlias_internal(Alias, true) == true)
		{
			Context.Log.LogFuncEnd("ARJCA_KeyStore", "engineSetKeyEntry - Alias already Exists");

			return;
		}


		if (KeyToSet instanceof ARJCA_RSAPrivateKey)
		{
			ARJCA_RSAPrivateKey JCAKey;


			JCAKey = (ARJCA_RSAPrivateKey)KeyToSet;

			// A wrapper without a token object makes the call return quietly, without storing the
			// chain.
			CurrentObject = JCAKey.GetObject();

			if (CurrentObject == null)
			{
				return;
			}



			// A temporary key is first given the prefixed label and an ID derived from its
			// modulus, and then copied to the token. After the copy, the wrapper points at the
			// stored copy and is no longer marked temporary.
			if (JCAKey.GetTempObjectFlag() == true)
			{
				AR_JPKCS11Object RetObject;


				// it is a temp object, set a name in CAPI format, ID in CAPI format and copy it to token

				// Set Name
				Context.SetObjectLabel(CurrentObject, ARJCA_Context.ARJCA_OBJECT_LABEL_PREFIX + Alias);


				// Set ID
				Cert_ID = Context.GetIDInCAPIFormat(JCAKey.getModulus().toByteArray());
				// The modulus-based ID replaces the "JCA TEMP OBJECT" ID, so
				// FindVisibleObjectsOnSlot will list the stored copy.
				Context.SetObjectID(CurrentObject, Cert_ID);



				// The true argument marks this as a private-key copy. If the generic copy fails, a
				// copy made specifically for RSA private keys is tried before giving up.
				RetObject = Context.CopyObjectToToken(JCAKey.GetSlot(), CurrentObject, true);

				if (RetObject == null)
				{
					RetObject = Context.CopyPrivateRSAKeyToToken(JCAKey.GetSlot(), CurrentObject);

					if (RetObject == null)
					{
						Context.Log.Log("Error on copy private to Token !!", 1);

						return;
					}
				}



				// set its new object 
				JCAKey.SetNewObjectDeleteOld(RetObject);


				// set temp flag
				JCAKey.SetTempObject(false);

	

				// Set only in this branch. It makes the public half of a newly stored private key
				// be saved under the alias followed by ", public".
				CreatedPrivateBecauseOfPublic = true;
			}
			else
			{
				// A key already on the token only gets its label changed to the prefixed alias.
				Context.SetObjectLabel(CurrentObject, ARJCA_Context.ARJCA_OBJECT_LABEL_PREFIX + Alias);
			}
		}
		else if (KeyToSet instanceof ARJCA_RSAPublicKey)
		{
			ARJCA_RSAPublicKey JCAKey;


			JCAKey = (ARJCA_RSAPublicKey)KeyToSet;

			CurrentObject = JCAKey.GetObject();

			if (CurrentObject == null)
			{
				return;
			}

			if (JCAKey.GetTempObjectFlag() == true)
			{
				AR_JPKCS11Object RetObject;


				// it is a temp object, set a name in CAPI format, ID in CAPI format and copy it to token
				// Set Name
				Context.SetObjectLabel(CurrentObject, ARJCA_Context.ARJCA_OBJECT_LABEL_PREFIX + Alias);


				// Set ID
				Cert_ID = Context.GetIDInCAPIFormat(JCAKey.getModulus().toByteArray());
				Context.SetObjectID(CurrentObject, Cert_ID);

				
				// The public-key path mirrors the private one, passing false and falling back to
				// the RSA public copy.
				RetObject = Context.CopyObjectToToken(JCAKey.GetSlot(), CurrentObject, false);

				if (RetObject == null)
				{
					RetObject = Context.CopyPublicRSAKeyToToken(JCAKey.GetSlot(), CurrentObject);

					if (RetObject == null)
					{
						Context.Log.Log("Error on copy public to Token !!", 1);

						return;
					}
				}


				// set its new object 
				JCAKey.SetNewObjectDeleteOld(RetObject);


				// set temp flag
				JCAKey.SetTempObject(false);
			}
			else
			{
				Context.SetObjectLabel(CurrentObject, ARJCA_Context.ARJCA_OBJECT_LABEL_PREFIX + Alias);
			}
		}
		else
		{
			// Keys from other providers are translated into this provider's format and passed back
			// through this method, which then takes one of the branches above.
			Context.Log.Log("Storing not AR created/generated Key", 1);


			// copy from Raw form of private key
			if (KeyToSet instanceof RSAPrivateCrtKey)
			{
				KeyFactory KeyFact;
				Key TempKey;


				try
				{
					Context.Log.Log("Creating key factory..", 1);

					// The factory is requested from the "ARJCA" provider by name. Any failure,
					// including a missing provider or a failed translation, is logged, and nothing
					// is stored.
					KeyFact = KeyFactory.getInstance("RSA", "ARJCA");

					Context.Log.Log("Translating key into our format..", 1);

					TempKey = KeyFact.translateKey(KeyToSet);

					// A translated key has no public half of its own: give it the one made from the
					// same numbers, so that it is stored with the key and the chain is found again.
					((ARJCA_RSAPrivateKey)TempKey).SetPublic((ARJCA_RSAPublicKey)KeyFact.generatePublic(new java.security.spec.RSAPublicKeySpec(((RSAPrivateCrtKey)KeyToSet).getModulus(), ((RSAPrivateCrtKey)KeyToSet).getPublicExponent())));

					Context.Log.Log("Saving Key..", 1);

					// The recursive call handles the chain and the public-half step itself. That
					// is why this branch returns straight after it, instead of falling through and
					// storing the chain twice.
					engineSetKeyEntry(Alias, TempKey, Password, Chain);
				}
				catch (Exception CryptExcept)
				{
					Context.Log.ExceptionLog(CryptExcept);
				}


				return;
			}
			else if (KeyToSet instanceof RSAPublicKey)
			{
				KeyFactory KeyFact;
				Key TempKey;


				// copy from Raw form of public key
				try
				{
					Context.Log.Log("Creating key factory..", 1);

					KeyFact = KeyFactory.getInstance("RSA", "ARJCA");


					Context.Log.Log("Translating key into our format..", 1);

					TempKey = KeyFact.translateKey(KeyToSet);

					Context.Log.Log("Saving Key..", 1);

					engineSetKeyEntry(Alias, TempKey, Password, Chain);
				}
				catch (Exception CryptExcept)
				{
					Context.Log.ExceptionLog(CryptExcept);
				}


				return;
			}


			// neither an RSA private nor an RSA public key
			Context.Log.Log("Error, User wants to store not public, not private key", 1);
		}



		// if a chain given: set the cert chain
		if (Chain != null)
		{
			// String concatenation runs left to right, so for alias "k" the certificates are named
			// "k, 01", "k, 11" and so on: the index, then a literal 1.
			for (j = 0; j < Chain.length; j++)
			{
				// each certificate gets the alias followed by ", ", its index and "1"
				engineSetCertificateEntry_internal(Alias + ", " + j + 1, Chain[j], Cert_ID, false);
			}
		}



		// Runs after the chain, so the chain certificates are linked to the private key's ID
		// before the public half is stored.
		if (CreatedPrivateBecauseOfPublic == true)
		{
			ARJCA_RSAPublicKey PubKey;


			// This is a temp object, store the public side
			PubKey = ((ARJCA_RSAPrivateKey)KeyToSet).GetPublic();

			Context.Log.Log("Now save the public for this private as well, alias : " + Alias + ", public", 1);


			// The public half is stored only if its own wrapper is still temporary. The recursive
			// call gives it the ", public" alias, which FindKeyByAlias recognises.
			if (PubKey.GetTempObjectFlag() == true)
			{
				engineSetKeyEntry(Alias + ", public", PubKey, Password, null); 
			}
		}


		Context.Log.LogFuncEnd("ARJCA_KeyStore", "engineSetKeyEntry, OK");

		return;
	}


  /** 
   * Returns the number of entries in this keystore.
   *
   * @return the number of entries in this keystore.
   */
	public int engineSize()
	{
		Vector Objects;
		Vector Labels;


		Context.Log.LogFuncStart("ARJCA_KeyStore", "engineSize");


		Labels = new Vector();

		// The count is taken after ConvertLabelsToAliases, so objects whose aliases match ignoring
		// case are counted once.
		Objects = FindVisibleObjectsOnSlots(Labels);


		Vector LabelAliases;


		LabelAliases = ConvertLabelsToAliases(Objects, Labels, null);


		// The size is the number of distinct aliases, not the number of token objects found.
		int retVal = LabelAliases.size();

		Context.Log.LogFuncEnd("ARJCA_KeyStore", "engineSize, Store size is " + retVal);

		return(retVal);
	}


  /** 
   * Keeps the given password for logging in to the token slots.
   * The input stream is not read.
   *
   * @param stream not used
   * @param password the password used to log in to the slots, or null.
   */
	public void engineLoad(InputStream in, char[] Password)
	{
		Context.Log.LogFuncStart("ARJCA_KeyStore", "engineLoad");


		// Save the password
		if (Password == null)
		{
			Context.Log.Log("Warning : Password is null", 1);

			this.Password = null;
		}
		else
		{
			// The password is kept as a String for the lifetime of this object and used for every
			// later slot login. The input stream is never read.
			this.Password = new String(Password);
		}
	}


  /** 
   * Storing is not supported; only a fixed marker is written to the
   * given output stream.
   *
   * @param stream the output stream the marker is written to.
   * @param password not used
   */
	public void engineStore(OutputStream out, char[] Password)
	{
		Context.Log.LogFuncStart("ARJCA_KeyStore", "engineStore, Not Supported by AR Store");


		// A fixed eight-byte marker is the only thing this keystore writes; the token objects
		// themselves are never serialized.
		byte[] ARStore = {(byte)'A', (byte)'R', (byte)' ', (byte)'S', (byte)'t', (byte)'o', (byte)'r', (byte)'e'};

		try
		{
			// A write failure is silently ignored, so callers get no error from a failed store.
			out.write(ARStore);
		}
		catch (IOException CryptExcept)
		{
		}
	}
}
