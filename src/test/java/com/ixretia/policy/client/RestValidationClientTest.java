/*
 * Checks every ValidationClient job over HTTP against a PolicyManagerServer started anew on a free
 * loopback port for each test; the server requires Basic credentials for the test user and is
 * stopped afterwards. That server numbers validations from 1 and reports each as running for its
 * first second, so tests can expect id 1, RUNNING right after validate and FINISHED after a pause.
 * Other tests check how server errors, refused credentials, an unreachable server and malformed
 * answers reach the caller.
 */
package com.ixretia.policy.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixretia.policy.util.RestException;
import com.ixretia.policy.validation.ValidationStatus;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.hp.ixretia.http.CredentialsException;
import org.hp.ixretia.http.CredentialsList;
import org.ixretia.policy.client.ValidationClient;
import org.ixretia.policy.client.ValidationClientException;
import org.ixretia.policy.client.ValidationClientFactoryException;
import org.ixretia.policy.client.model.Result;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import policymgr.PolicyManagerServer;

/**
 * Runs each job of the client against the stand-in policy server.
 */
public class RestValidationClientTest {

    private static final String SOURCE = "file:///doc.xml";
    private static final String[] POLICIES = {"policy-a", "policy-b"};

    private final CredentialsList credentials = credentials("secret");
    private PolicyManagerServer server;
    private ValidationClient client;

    @Before
    public void startServer() throws Exception {
        server = new PolicyManagerServer(0, "user:secret");
        client = clientFor(serverUri());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void createsClientForServerUri() throws Exception {
        // The bare server URI, the /policymgr path and that path with a trailing slash must all
        // reach the same service; each pass starts a new validation.
        for (String uri : new String[] {serverUri(), serverUri() + "/policymgr", serverUri() + "/policymgr/"}) {
            assertEquals(ValidationStatus.RUNNING, clientFor(uri).getValidationStatus(validate(), credentials));
        }
        try {
            // A space is illegal in a URI, so creating this client must throw.
            clientFor("http://local host");
            fail();
        } catch (ValidationClientFactoryException expected) {
        }
    }

    @Test
    public void validatesSourceAgainstPolicies() throws Exception {
        // Timestamps taken around the call bound the server's start time, which the server sends
        // with millisecond precision.
        long before = System.currentTimeMillis();
        ValidationClient.ValidationRecord record = client.validate(SOURCE, POLICIES, credentials, 0);
        long startTime = record.getStartTime().getTime();
        assertEquals(1, record.getId());
        // Round-tripping through UUID.fromString proves the uuid is in canonical lowercase form.
        assertEquals(UUID.fromString(record.getUuid()).toString(), record.getUuid());
        assertEquals(serverUri() + "/policymgr/rest/validations/1", record.getViewUri());
        assertTrue(before <= startTime && startTime <= System.currentTimeMillis());
    }

    @Test
    public void reportsServerErrorsOnValidate() throws Exception {
        try {
            // An empty source makes the server answer 400 with an error document, whose text must
            // reach the caller as the message of a RestException cause.
            client.validate("", POLICIES, credentials, 0);
            fail();
        } catch (ValidationClientException e) {
            assertTrue(e.getCause() instanceof RestException);
            assertEquals("No source given", e.getCause().getMessage());
        }
        // With the server gone, the connection failure must become the localized unreachable
        // message.
        server.stop();
        try {
            validate();
            fail();
        } catch (ValidationClientException e) {
            assertEquals("The server could not be reached.", e.getMessage());
        }
    }

    @Test(expected = CredentialsException.class)
    public void refusesWrongPassword() throws Exception {
        // The server answers 401, which must surface as CredentialsException rather than
        // ValidationClientException.
        client.validate(SOURCE, POLICIES, credentials("wrong"), 0);
    }

    @Test
    public void rejectsUnexpectedResponses() throws Exception {
        String entry = "<entry xmlns=\"http://www.w3.org/2005/Atom\"/>";
        // Even a well-formed entry is rejected when the status is 200 instead of 201.
        assertEquals("The server answered 200 OK where 201 Created was expected.", validateOn(200, entry));
        // Right status, but the root is an Atom feed, not an entry.
        assertEquals("The server sent an unexpected response.", validateOn(201, entry.replace("entry", "feed")));
    }

    @Test
    public void readsValidationStatus() throws Exception {
        long id = validate();
        assertEquals(ValidationStatus.RUNNING, client.getValidationStatus(id, credentials));
        // 1.1 seconds passes the server's one-second running window with a margin.
        Thread.sleep(1100);
        assertEquals(ValidationStatus.FINISHED, client.getValidationStatus(id, credentials));
        try {
            // No validation with this id exists on the fresh server.
            client.getValidationStatus(id + 1, credentials);
            fail();
        } catch (ValidationClientException expected) {
        }
    }

    @Test
    public void waitsForCompletion() throws Exception {
        long id = validate();
        // A zero wait gives false while the validation is still in its first second.
        assertFalse(client.waitForValidationCompletion(id, credentials, 0, 10));
        // With -1 the call must return true once the validation finishes, here polling every 50
        // ms.
        assertTrue(client.waitForValidationCompletion(id, credentials, -1, 50));
    }

    @Test
    public void cancelsValidation() throws Exception {
        long id = validate();
        // PolicyManagerServer answers 100 for a validation it cancelled while running.
        assertEquals(100, client.cancelValidation(id, credentials));
        assertEquals(ValidationStatus.CANCELLED, client.getValidationStatus(id, credentials));
    }

    @Test
    public void deletesValidations() throws Exception {
        Long[] ids = {validate(), validate()};
        client.deleteValidations(ids, credentials);
        // Data of a deleted validation must come back as null, not as an error.
        assertNull(client.getValidationData(ids[0], credentials));
        assertNull(client.getValidationData(ids[1], credentials));
        try {
            // Neither id exists any more, and that answer must become ValidationClientException.
            client.deleteValidations(ids, credentials);
            fail();
        } catch (ValidationClientException expected) {
        }
    }

    @Test
    public void fetchesValidationData() throws Exception {
        long id = validate();
        // The server lists result links only once a validation is finished, so without this wait
        // no results would come back.
        client.waitForValidationCompletion(id, credentials, -1, 50);
        List<Result> results = client.getValidationData(id, credentials).getResults();
        assertEquals(2, results.size());
        // Results keep link order, and link k names the k-th policy.
        assertEquals(Arrays.asList(SOURCE + " conforms to policy-a"), results.get(0).getAssertions());
        assertEquals(Arrays.asList(SOURCE + " conforms to policy-b"), results.get(1).getAssertions());
    }

    private String serverUri() {
        return "http://localhost:" + server.getPort();
    }

    private long validate() throws Exception {
        return client.validate(SOURCE, POLICIES, credentials, 0).getId();
    }

    /**
     * Validates on a server that answers every request with this status and body; gives the
     * error message.
     */
    private String validateOn(final int status, String body) throws Exception {
        // Content-Length needs the byte count, so the body is encoded first.
        final byte[] bytes = body.getBytes("UTF-8");
        // A plain JDK HttpServer on a free port that answers every path with the same status and
        // body.
        HttpServer other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        other.createContext("/", exchange -> {
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        other.start();
        try {
            clientFor("http://localhost:" + other.getAddress().getPort()).validate(SOURCE, POLICIES, credentials, 0);
            // Not caught below, so a response that validate accepts fails the test.
            throw new AssertionError("no error");
        } catch (ValidationClientException e) {
            return e.getMessage();
        } finally {
            other.stop(0);
        }
    }

    private static ValidationClient clientFor(String uri) throws ValidationClientFactoryException {
        return new RestValidationClientFactory(uri).createValidationClient();
    }

    private static CredentialsList credentials(String password) {
        CredentialsList credentials = new CredentialsList();
        credentials.add(null, "user", password);
        return credentials;
    }
}
