package org.hp.ixretia.http;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.HttpVersion;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * Executes requests, answering the server's Basic challenge with the credentials. Each returns
 * the executed method with its body unread; the caller releases its connection. A null version,
 * retry handler or host configuration leaves commons-httpclient's default, and a URL that
 * java.net.URI rejects gives URISyntaxException.
 */
public final class HTTPClient {

    public static HttpMethod doPost(String url, CredentialsList credentials, RequestEntity entity, HttpVersion version,
            HttpMethodRetryHandler retryHandler, HostConfiguration hostConfiguration) throws IOException, CredentialsException, URISyntaxException {
        PostMethod method = new PostMethod(new URI(url).toString());
        method.setRequestEntity(entity);
        return execute(method, credentials, version, retryHandler, hostConfiguration);
    }

    public static HttpMethod doGet(String url, CredentialsList credentials, HttpVersion version,
            HttpMethodRetryHandler retryHandler, HostConfiguration hostConfiguration) throws IOException, CredentialsException, URISyntaxException {
        return execute(new GetMethod(new URI(url).toString()), credentials, version, retryHandler, hostConfiguration);
    }

    /**
     * 401 gives CredentialsException; any other error status gives HTTPException with the body.
     */
    private static HttpMethod execute(HttpMethod method, CredentialsList credentials, HttpVersion version,
            HttpMethodRetryHandler retryHandler, HostConfiguration hostConfiguration) throws IOException, CredentialsException {
        method.getParams().setVersion(version);
        method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, retryHandler);
        HttpClient client = new HttpClient();
        credentials.setCredentials(client.getState());
        int status = client.executeMethod(hostConfiguration, method);
        if (status < HttpStatus.SC_BAD_REQUEST) {
            return method;
        }
        try {
            if (status == HttpStatus.SC_UNAUTHORIZED) {
                throw new CredentialsException("The server refused the credentials for " + method.getURI());
            }
            throw new HTTPException(status, method.getResponseBodyAsString());
        } finally {
            method.releaseConnection();
        }
    }
}
