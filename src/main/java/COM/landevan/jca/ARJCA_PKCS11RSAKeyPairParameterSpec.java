/*
 * Carries the token flag that the generator's initialize copies into the context for CKA_TOKEN.
 */
package COM.landevan.jca;

import java.security.spec.AlgorithmParameterSpec;

public class ARJCA_PKCS11RSAKeyPairParameterSpec implements AlgorithmParameterSpec {
private boolean token;

public void setToken(boolean token){
this.token = token;
}
public boolean getToken(){
return this.token;
}

}
