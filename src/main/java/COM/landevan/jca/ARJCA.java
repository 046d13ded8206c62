/*
 * Registers this provider's algorithm classes with the Java security framework: SHA1 and MD5 RSA
 * signatures, aliases that resolve to SHA1withRSA, and an RSA key pair generator, RSA key factory
 * and JKS key store, with the generator and key store tagged as implemented in hardware.
 */
package COM.landevan.jca;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

public final class ARJCA extends Provider
{
	private static final String  INFO = "ARJCA (RSA key generation; RSA signing; X.509 certificates; JKS keystore; keyfactory)";

	public ARJCA()
	{
		super ("ARJCA", 3.5, INFO);
		// Provider.put is permission-checked when a security manager is installed, so the
		// registration runs inside a privileged block.
		AccessController.doPrivileged (new PrivilegedAction() {
			public Object run()
			{
				put("Signature.SHA1withRSA", "COM.landevan.jca.ARJCA_SignatureRSASHA1");
				put("Signature.MD5withRSA", "COM.landevan.jca.ARJCA_SignatureRSAMD5");
				put("Alg.Alias.Signature.RSA", "SHA1withRSA");
				put("Alg.Alias.Signature.SHA/RSA", "SHA1withRSA");
				put("Alg.Alias.Signature.SHA-1/RSA", "SHA1withRSA");
				put("Alg.Alias.Signature.SHA1/RSA", "SHA1withRSA");
				put("Alg.Alias.Signature.SHAwithRSA", "SHA1withRSA");
				put("Alg.Alias.Signature.RSAWithSHA1", "SHA1withRSA");

				put("KeyPairGenerator.RSA", "COM.landevan.jca.ARJCA_KeyPairGenerator");
				put("KeyFactory.RSA", "COM.landevan.jca.ARJCA_KeyFactory");
				put("KeyStore.JKS", "COM.landevan.jca.ARJCA_KeyStore");

				put("KeyPairGenerator.RSA ImplementedIn", "Hardware");
				put("KeyStore.JKS ImplementedIn", "Hardware");

				return null;
			}
		});
	}
}
