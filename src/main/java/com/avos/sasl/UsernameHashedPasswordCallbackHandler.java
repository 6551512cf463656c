/*
 * Answers name and password callbacks for a SASL client, supplying the username and an MD5 digest
 * of the password in place of the password itself. The digest is computed once in the constructor
 * and held as a char array, which finalize zeroes and drops. Any other callback type aborts
 * handling with an exception.
 */
package com.avos.sasl;

import com.avos.security.auth.callback.Callback;
import com.avos.security.auth.callback.CallbackHandler;
import com.avos.security.auth.callback.NameCallback;
import com.avos.security.auth.callback.PasswordCallback;
import com.avos.security.auth.callback.UnsupportedCallbackException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This Callback handler is provided to avoid sending the plain password
 * of the user; it hands an MD5 hash of the password to the
 * PlainSaslClient instead.
 */
public class UsernameHashedPasswordCallbackHandler implements CallbackHandler {

  private String user;
  private char[] pwchars;

  public UsernameHashedPasswordCallbackHandler(String user, String password) throws Exception{
    this.user = user;
    pwchars = getHash(password);
  }

  private void clearPassword() {
    if (pwchars != null) {
      for (int i = 0; i < pwchars.length; i++) {
      
        // Overwrites each char before dropping the reference so the digest does not linger in this
        // array.
        pwchars[i] = 0;
      }
      pwchars = null;
    }
  }
 /**
  * Hashes the UTF-8 bytes of the password.
  */
 public static char[] getHash(String password) throws NoSuchAlgorithmException, UnsupportedEncodingException{
	 byte[] input = password.getBytes("utf-8");
     MessageDigest md = MessageDigest.getInstance("MD5");
     
     for (byte b : input) {
         md.update(b);
     }
     
     byte[] output = md.digest();
     char[] digest = new char[output.length];
     
     int i = 0;
     for (byte b : output) {
     	// Each signed digest byte is cast straight to char, so bytes 0x80 to 0xFF become chars
     	// 0xFF80 to 0xFFFF rather than hex text; the result always has 16 chars.
     	digest[i++] = (char) b;
     }
     
     return digest;
 }

 @Override
  protected void finalize() {
    clearPassword();
  }

  public void handle(Callback[] callbacks) throws IOException,
      UnsupportedCallbackException {

    for (int i = 0; i < callbacks.length; i++) {
      if (callbacks[i] instanceof NameCallback) {
        ((NameCallback)callbacks[i]).setName(user);

      } else if (callbacks[i] instanceof PasswordCallback) {
        ((PasswordCallback)callbacks[i]).setPassword(pwchars);

      } else {
        throw new UnsupportedCallbackException(callbacks[i]);
      }
    }
  }
}
