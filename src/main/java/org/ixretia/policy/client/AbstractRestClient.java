package org.ixretia.policy.client;

import java.net.URI;
import java.util.Map;

import org.hp.ixretia.http.CredentialsList;
import org.hp.symphony.rest.uri.UriEncoder;

public class AbstractRestClient {

    private final URI restEndpointURI;

    public AbstractRestClient(URI restEndpointURI) {
        this.restEndpointURI = restEndpointURI;
    }

    public URI getRestEndpointURI() {
        return restEndpointURI;
    }

    /**
     * Joins the escaped parameters, one pair for each String value and for each element of a
     * String[] value. With absolute, they are the query of the endpoint URI; without, they stand
     * alone, as a form body. The credentials go with the request, not into the URL.
     */
    public String createRequestURL(Map<String, Object> params, CredentialsList credentials, boolean absolute) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            Object value = param.getValue();
            for (String element : value instanceof String[] ? (String[]) value : new String[] {(String) value}) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(param.getKey()).append('=').append(UriEncoder.escapeString(element));
            }
        }
        return absolute ? restEndpointURI + "?" + sb : sb.toString();
    }
}
