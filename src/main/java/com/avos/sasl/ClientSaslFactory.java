/*
 * Offers only the PLAIN mechanism: scans the requested mechanisms in order and returns a
 * PlainSaslClient for the first PLAIN match, or null when none matches.
 */
package com.avos.sasl;

import com.avos.security.auth.callback.CallbackHandler;
import com.avos.security.sasl.SaslClient;
import com.avos.security.sasl.SaslClientFactory;
import com.avos.security.sasl.SaslException;

import java.util.Map;

public class ClientSaslFactory implements SaslClientFactory {

  @Override
  public SaslClient createSaslClient(String[] mechanisms, String authorizationId, String protocol,
      String serverName, Map props, CallbackHandler cbh) throws SaslException {
    for (int i = 0; i < mechanisms.length; i++) {
      // Exact, case-sensitive match; protocol, server name and props are not consulted.
      if (mechanisms[i].equals("PLAIN")) {
        return new PlainSaslClient(authorizationId, cbh);
      }
    }
    return null;
  }

  @Override
  public String[] getMechanismNames(Map props) {
    return new String[] {"PLAIN"};
  }
}
