package org.hp.ixretia.http;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;

/**
 * User names and passwords, each for one host or for any host.
 */
public class CredentialsList {

    private final Map<AuthScope, Credentials> credentials = new LinkedHashMap<AuthScope, Credentials>();

    /**
     * A null host gives the credentials for any host.
     */
    public void add(String host, String username, String password) {
        credentials.put(host == null ? AuthScope.ANY : new AuthScope(host, AuthScope.ANY_PORT),
                new UsernamePasswordCredentials(username, password));
    }

    void setCredentials(HttpState state) {
        for (Map.Entry<AuthScope, Credentials> entry : credentials.entrySet()) {
            state.setCredentials(entry.getKey(), entry.getValue());
        }
    }
}
