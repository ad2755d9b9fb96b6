/*
 * Implements the validation client over HTTP against a policy manager server whose base URI is
 * normalized once, at construction, to end in "/policymgr/". Starting, cancelling, deleting and
 * status queries all use POST through the shared AbstractRestClient. validate puts its parameters
 * in the request URL and sends an empty body, while the others send the encoded parameter string
 * as a form body to the bare endpoint. Each of these POSTs requires a 201 Created reply and parses
 * a small XML document from the body before the connection is released. Validation details are
 * fetched instead by GET from "rest/validations/{id}" as Atom, followed by one GET per linked
 * result, and waitForValidationCompletion repeats status queries until the run leaves CREATED and
 * RUNNING.
 */
package com.ixretia.policy.client;

import com.hp.ixretia.policy.rest.RestResource;
import com.hp.ixretia.policy.rest.result.ResultResource;
import com.hp.ixretia.policy.rest.validation.ValidationResource;
import com.ixretia.policy.client.model.ValidationDataImpl;
import com.ixretia.policy.util.RestException;
import com.ixretia.policy.util.URIHelper;
import com.ixretia.policy.validation.ValidationStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.hp.symphony.rest.mime.MediaType;
import org.hp.symphony.rest.representation.Representation;
import org.hp.symphony.rest.uri.UriEncoder;
import org.hp.ixretia.http.CredentialsException;
import org.hp.ixretia.http.CredentialsList;
import org.hp.ixretia.http.HTTPClient;
import org.hp.ixretia.http.HTTPException;
import org.ixretia.policy.PolicyConstants;
import org.ixretia.policy.client.AbstractRestClient;
import org.ixretia.policy.client.ValidationClient;
import org.ixretia.policy.client.ValidationClientException;
import org.ixretia.policy.client.model.Result;
import org.ixretia.policy.client.model.ValidationData;
import org.ixretia.policy.localization.L10n;
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.XMLException;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class RestValidationClient extends ValidationClient {

    /**
     * This is the only priority value forwarded to the server; validate sends no priority
     * parameter at all for any other value.
     */
    private final static int PRIORITY_BACKGROUND = 0;

    /**
     * The media type is escaped once with UriEncoder so it can be appended directly as the value
     * of the alt query parameter in the GET URLs.
     */
    private final static String APPLICATION_ATOM_XML =
            UriEncoder.escapeString("application/atom+xml");

    private static final String PATH_SLASHED_POLICYMGR =
            "/policymgr";

    private static final String REST_PATH = "rest";
    private static final String REST_VALIDATION_PATH = REST_PATH + "/validate";
    /**
     * The trailing slash lets the numeric execution id be appended directly, so id 42 gives
     * ".../policymgr/rest/validations/42".
     */
    private static final String REST_VALIDATIONS_PATH = REST_PATH + "/validations/";

    /**
     * Normalized base URI that always ends in "/policymgr/"; the REST paths are appended to it
     * without a separator.
     */
    private String serverUri;

    /**
     * Built once from serverUri, it supplies both the parameter-encoded request URLs and the
     * endpoint URI used by the form POSTs.
     */
    private AbstractRestClient restClient;

    public RestValidationClient(String serverURI) throws URISyntaxException {
        super();
        // Normalization must run before createRestClient, because the endpoint is built by plain
        // concatenation onto the normalized base.
        this.serverUri = fixServerUri(serverURI);
        this.restClient = createRestClient(this.serverUri);
    }

    static String fixServerUri(String uri) {

        uri = URIHelper.trimEndingSlash(uri);
        // The extra capacity covers the 11-character "/policymgr/" suffix, so the builder need not
        // grow.
        StringBuilder sb = new StringBuilder(uri.length() + 20);

        sb.append(uri);

        // postfix '/policymgr'
        if (! uri.endsWith(PATH_SLASHED_POLICYMGR)) {
            sb.append(PATH_SLASHED_POLICYMGR);
        }

        return sb.append('/').toString();
    }

    static AbstractRestClient createRestClient(String serverUri) throws URISyntaxException {

        // A concatenated endpoint that is not a valid URI throws URISyntaxException, which
        // propagates out of the constructor.
        return new AbstractRestClient(new URI(serverUri + REST_VALIDATION_PATH));

    }


    /**
     * The policy URIs go into the map as one array value. createRequestURL gets true here but
     * false in the other POST methods, which post the resulting string as a form body instead of
     * using it as the target URL.
     */
    @Override
    public ValidationClient.ValidationRecord validate(String sourceURI, String[] policyURIs, CredentialsList credentials, int priority) throws ValidationClientException, CredentialsException {

        Map<String, Object> params = new HashMap<String, Object>(8);
        params.put("source", sourceURI);
        params.put("policy", policyURIs);
        if (priority == PRIORITY_BACKGROUND) {
            params.put("priority", String.valueOf(PRIORITY_BACKGROUND));
        }

        String requestURL = restClient.createRequestURL(params, credentials, true);

        // An empty body is sent because every parameter travels in requestURL.
        RequestEntity entity = new ByteArrayRequestEntity(new byte[0]);

        try {
            HttpMethod method = HTTPClient.doPost(requestURL, credentials, entity, null, null, null);

            try {
                // Only 201 Created is accepted. Any other status, including other 2xx codes,
                // becomes a wrong-status-code error carrying the actual code and text plus the
                // expected pair.
                if (method.getStatusCode() != HttpStatus.SC_CREATED) {
                    throw new ValidationClientException(new L10n("rest.wrong-status-code")
                            .arg(method.getStatusCode())
                            .arg(method.getStatusText())
                            .arg(HttpStatus.SC_CREATED)
                            .arg("Created"));
                }

                // The body is parsed inside the try, so the stream is fully read before
                // releaseConnection in the finally block frees the connection.
                return parseValidationResponse(method.getResponseBodyAsStream());

            } finally {
                method.releaseConnection();
            }

        } catch (URISyntaxException e) {
            throw new ValidationClientException(new L10n("validation.error.rest-send-error"), e);
        } catch (HTTPException e) {
            // Building a RestException from the HTTP error can itself throw XMLException. When it
            // does, the raw HTTPException becomes the cause instead; the other methods repeat this
            // fallback.
            try {
                throw new ValidationClientException(new L10n("validation.error.remote-rest"),
                        new RestException(e));
            } catch (XMLException e1) {
                // e1: just ignore, fallback to e
                throw new ValidationClientException(new L10n("validation.error.remote-rest"), e);
            }
        } catch (ConnectException e) {
            // ConnectException is a subclass of IOException, so this catch must stay before the
            // IOException one to get its distinct connect message.
            throw new ValidationClientException(new L10n("validation.error.remote-rest-connect"), e);
        } catch (IOException e) {
            throw new ValidationClientException(new L10n("validation.error.remote-rest"), e);
        }
    }

	@Override
	public int cancelValidation(long validationExecutionId, CredentialsList credentials) throws ValidationClientException, CredentialsException {
		// cancel=1 and the single id are encoded into a form body, and the server's integer result
		// code is returned unchanged to the caller.
		Map<String, Object> params = new HashMap<String, Object>(8);
		params.put("cancel", "1");
		params.put("executionid", String.valueOf(validationExecutionId));

		String requestURL = restClient.createRequestURL(params, credentials, false);
		StringRequestEntity entity = null;
		try {
			entity = new StringRequestEntity(requestURL, "application/x-www-form-urlencoded", "UTF-8" );
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		try {
			HttpMethod method = HTTPClient.doPost(restClient.getRestEndpointURI().toString(), credentials, entity, null, null, null);

			try {
				if (method.getStatusCode() != HttpStatus.SC_CREATED) {
					throw new ValidationClientException(new L10n("rest.wrong-status-code")
					.arg(method.getStatusCode())
					.arg(method.getStatusText())
					.arg(HttpStatus.SC_CREATED)
					.arg("Created"));
				}

				// Unlike deleteValidations, no particular result code is required here;
				// interpreting it is left to the caller.
				return parseResultCodeFromResponse(method.getResponseBodyAsStream());

			} finally {
				method.releaseConnection();
			}

		} catch (URISyntaxException e) {
			throw new ValidationClientException(new L10n("validation.error.rest-send-error"), e);
		} catch (HTTPException e) {
			try {
				throw new ValidationClientException(new L10n("validation.error.remote-rest"),
						new RestException(e));
			} catch (XMLException e1) {
				// e1: just ignore, fallback to e
				throw new ValidationClientException(new L10n("validation.error.remote-rest"), e);
			}
		} catch (IOException e) {
			throw new ValidationClientException(new L10n("validation.error.remote-rest"), e);
		}
	}

	@Override
	public void deleteValidations(Long[] validationExecutionIds, CredentialsList credentials) throws ValidationClientException, CredentialsException {
		// All ids go in one request as an array under executionid. An empty array still sends a
		// delete request with no ids.
		Map<String, Object> params = new HashMap<String, Object>(8);
		params.put("delete", "1");
		String[] ids = new String[validationExecutionIds.length];
		for (int i = 0; i < validationExecutionIds.length; i++) {
			ids[i] = String.valueOf(validationExecutionIds[i]); 
		}
		params.put("executionid", ids);

		String requestURL = restClient.createRequestURL(params, credentials, false);
		StringRequestEntity entity = null;
		try {
			entity = new StringRequestEntity(requestURL, "application/x-www-form-urlencoded", "UTF-8" );
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		try {
			HttpMethod method = HTTPClient.doPost(restClient.getRestEndpointURI().toString(), credentials, entity, null, null, null);

			try {
				if (method.getStatusCode() != HttpStatus.SC_CREATED) {
					throw new ValidationClientException(new L10n("rest.wrong-status-code")
					.arg(method.getStatusCode())
					.arg(method.getStatusText())
					.arg(HttpStatus.SC_CREATED)
					.arg("Created"));
				}

				// the server answers 101 once all requested validations are deleted
				int resultCode = parseResultCodeFromResponse(method.getResponseBodyAsStream());
				// Any other code, even after a 201 reply, is reported as an invalid response.
				if (resultCode != 101) {
					throw new ValidationClientException(new L10n("validation.error.rest-invalid-response"));
				}

			} finally {
				method.releaseConnection();
			}

		} catch (URISyntaxException e) {
			throw new ValidationClientException(new L10n("validation.error.rest-send-error"), e);
		} catch (HTTPException e) {
			try {
				throw new ValidationClientException(new L10n("validation.error.remote-rest"),
						new RestException(e));
			} catch (XMLException e1) {
				// e1: just ignore, fallback to e
				throw new ValidationClientException(new L10n("validation.error.remote-rest"), e);
			}
		} catch (IOException e) {
			throw new ValidationClientException(new L10n("validation.error.remote-rest"), e);
		}
		
	}

	@Override
	public ValidationStatus getValidationStatus(long validationExecutionId, CredentialsList credentials) throws ValidationClientException, CredentialsException {
		Map<String, Object> params = new HashMap<String, Object>(8);
		// A status query uses the same endpoint, distinguished only by status=1 in the form body.
		params.put("status", "1");
		params.put("executionid", String.valueOf(validationExecutionId));

		String requestURL = restClient.createRequestURL(params, credentials, false);
		StringRequestEntity entity = null;
		try {
			entity = new StringRequestEntity(requestURL, "application/x-www-form-urlencoded", "UTF-8" );
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		try {
			HttpMethod method = HTTPClient.doPost(restClient.getRestEndpointURI().toString(), credentials, entity, null, null, null);

			try {
				if (method.getStatusCode() != HttpStatus.SC_CREATED) {
					throw new ValidationClientException(new L10n("rest.wrong-status-code")
					.arg(method.getStatusCode())
					.arg(method.getStatusText())
					.arg(HttpStatus.SC_CREATED)
					.arg("Created"));
				}

				// The numeric status from the XML reply is mapped to a ValidationStatus; see
				// parseResponseValidationStatus.
				return parseResponseValidationStatus(method.getResponseBodyAsStream());
			} finally {
				method.releaseConnection();
			}

		} catch (URISyntaxException e) {
			throw new ValidationClientException(new L10n("validation.error.rest-send-error"), e);
		} catch (HTTPException e) {
			try {
				throw new ValidationClientException(new L10n("validation.error.remote-rest"),
						new RestException(e));
			} catch (XMLException e1) {
				// e1: just ignore, fallback to e
				throw new ValidationClientException(new L10n("validation.error.remote-rest"), e);
			}
		} catch (IOException e) {
			throw new ValidationClientException(new L10n("validation.error.remote-rest"), e);
		}	
	}

	@Override
	public boolean waitForValidationCompletion(long validationExecutionId, CredentialsList credentials, long waitMs, long pollMs) throws ValidationClientException,
			CredentialsException, InterruptedException {
		// The deadline is fixed before the first query, so request time counts against waitMs.
		long endTime = System.currentTimeMillis() + waitMs;
		ValidationStatus status = getValidationStatus(validationExecutionId, credentials);
		// Completion means the status is neither CREATED nor RUNNING, so every other
		// ValidationStatus counts as finished.
		boolean isCompleted = (status != ValidationStatus.CREATED && status != ValidationStatus.RUNNING);

		// A negative waitMs removes the deadline, so polling continues until completion. The
		// deadline is tested before each sleep, so the last query may fall up to pollMs past it.
		// For example, waitMs 1000 and pollMs 300, ignoring request time, queries at 0, 300, 600,
		// 900 and 1200 ms, while waitMs 0 gives one query and no sleep.
		while (!isCompleted && (waitMs < 0 || System.currentTimeMillis() < endTime)) {
			Thread.sleep(pollMs);
			status = getValidationStatus(validationExecutionId, credentials);
			isCompleted = (status != ValidationStatus.CREATED && status != ValidationStatus.RUNNING);
		}

		// false means the deadline passed while the status was still CREATED or RUNNING.
		return isCompleted;
	}

	@Override
	public ValidationData getValidationData(long validationExecutionId, CredentialsList credentialsList) throws ValidationClientException, CredentialsException {
		// For id 42 this gives serverUri + "rest/validations/42?alt=" followed by the escaped Atom
		// media type.
		String urlS = serverUri + REST_VALIDATIONS_PATH + validationExecutionId + "?alt=" + APPLICATION_ATOM_XML;
		try {
			// Parsing the URL first means a malformed one fails as a URI problem before any
			// request is sent. The parsed URI is also the base for resolving result links below.
			URI validationUrl = new URI(urlS);
			HttpMethod method = HTTPClient.doGet(urlS, credentialsList, null, null, null);
			ValidationDataImpl valData;
			try {
				InputStream inputStream = method.getResponseBodyAsStream();
				String contentType = method.getResponseHeader("Content-Type").getValue();
				// The reply's Content-Type, after cleanParameters, selects which representation of
				// the resource reads the body.
				MediaType mediaType = MediaType.valueOf(contentType).cleanParameters();
				ValidationResource resource = new ValidationResource();
				Representation representation = resource.getRepresentation(mediaType);
				representation.from(inputStream);
				// The cast assumes ValidationResource yields a ValidationDataImpl, which is needed
				// for getRestResults below.
				valData = (ValidationDataImpl)resource.getData();
			} finally {
				// The connection is released before the per-result requests, so this method holds
				// at most one open connection at a time.
				method.releaseConnection();
			}
			// Fetch each linked result and copy its assertions into the validation data
			for(RestResource<Result> restResult : valData.getRestResults()) {
				// Hrefs are resolved against the validation URL, so relative links work as well as
				// absolute ones; "../results/7" resolves to ".../rest/results/7".
				URI uri = validationUrl.resolve(restResult.getHref());
				Result result = getResultViaRest(uri, credentialsList);
				restResult.getResource().getAssertions().addAll(result.getAssertions());
			}
			return valData;
		} catch(URISyntaxException ex) {
			throw new ValidationClientException(new L10n("rest.client.uri-problem").arg(urlS), ex);
		} catch(HTTPException ex) {
			// A 404 reply is returned as null instead of being raised as an error.
			if (ex.getStatus() == HttpStatus.SC_NOT_FOUND) {
				return null;
			} else {
				throw new ValidationClientException(new L10n("rest.client.io-problem"), ex);
			}
		} catch(IOException ex) {
			throw new ValidationClientException(new L10n("rest.client.io-problem"), ex);
		}
	}

	private Result getResultViaRest(URI url, CredentialsList credentialsList) throws IOException, CredentialsException, URISyntaxException {
		// The alt parameter is appended by plain concatenation, which requires the resolved result
		// URL to carry no query string of its own.
		String uri = url.toString() + "?alt=" + APPLICATION_ATOM_XML;
		HttpMethod method = HTTPClient.doGet(uri, credentialsList, null, null, null);
		try {
			InputStream inputStream = method.getResponseBodyAsStream();
			String contentType = method.getResponseHeader("Content-Type").getValue();
			MediaType mediaType = MediaType.valueOf(contentType).cleanParameters();
			ResultResource resource = new ResultResource();
			Representation representation = resource.getRepresentation(mediaType);
			representation.from(inputStream);
			// The cast relies on ResultResource producing a Result from its representation.
			return (Result)resource.getData();
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * A ValidationClientException from the structure check is rethrown unchanged. Anything else,
	 * such as malformed XML or a non-numeric id, becomes a parse-response error.
	 */
	private static ValidationClient.ValidationRecord parseValidationResponse(InputStream bodyAsInputStream) throws ValidationClientException {
        try {
            Element root = DOMHelper.parse(new InputSource(bodyAsInputStream), null);
            return createValidationRecord(root);
        } catch (ValidationClientException e) {
            throw e;
        } catch (Exception e) {
            throw new ValidationClientException(new L10n("validation.error.parse-response"),
                    e);
        }
    }

    static ValidationClient.ValidationRecord createValidationRecord(Element element) throws ValidationClientException, XMLException {

        // The root must be an Atom entry by both local name and namespace, so an "entry" element
        // in another namespace is rejected.
        if (!PolicyConstants.Element.ATOM_ENTRY.getLocalPart().equals(element.getLocalName()) ||
                !PolicyConstants.Element.ATOM_ENTRY.getNamespaceURI().equals(element.getNamespaceURI())) {

            throw new ValidationClientException(new L10n("validation.error.rest-invalid-response"));
        }


        Element el = DOMHelper.getElement(element, PolicyConstants.Element.ATOM_ID, true);
        // A NumberFormatException from a non-decimal id escapes here and surfaces through
        // parseValidationResponse as a parse error.
        long id = Long.parseLong(DOMHelper.getText(el));

        el = DOMHelper.getElement(element, PolicyConstants.Element.PM_ATOM_UUID, true);
        String uuid = DOMHelper.getText(el);

        el = DOMHelper.getElement(element, PolicyConstants.Element.ATOM_LINK, true);
        // The link's href attribute becomes the record's view URI.
        String viewUri = DOMHelper.getAttribute(el, "href", true);

        el = DOMHelper.getElement(element, PolicyConstants.Element.ATOM_PUBLISHED, true);
        // The published timestamp is converted with DOMHelper.xml2date and stored as the record's
        // start time.
        Date startTime = DOMHelper.xml2date(DOMHelper.getText(el));

        return new ValidationClient.ValidationRecord(id, uuid, viewUri, startTime);
    }

    /**
     * The root must be the result-code element, and its ID attribute is the integer code; an
     * element with ID="101" yields 101.
     */
    private int parseResultCodeFromResponse(InputStream bodyAsInputStream) throws ValidationClientException {
		try {
			Element root = DOMHelper.parse(new InputSource(bodyAsInputStream), null);
			if (!PolicyConstants.Element.REST_RESULT_CODE.getNamespaceURI().equals(root.getNamespaceURI()) ||
					!PolicyConstants.Element.REST_RESULT_CODE.getLocalPart().equals(root.getLocalName())) {
				throw new ValidationClientException(new L10n("validation.error.rest-invalid-response"));
			}
			String resultCode = DOMHelper.getAttribute(root, "ID", true);
			return Integer.parseInt(resultCode);
		} catch (ValidationClientException e) {
			throw e;
		} catch (Exception e) {
			throw new ValidationClientException(new L10n("validation.error.parse-response"), e);
		}
	}

	/**
	 * The root must be the validation-status element, and its Status attribute must parse as an
	 * int, which ValidationStatus.getInstance maps to a state.
	 */
	private ValidationStatus parseResponseValidationStatus(InputStream bodyAsInputStream) throws ValidationClientException {
		try {
			Element root = DOMHelper.parse(new InputSource(bodyAsInputStream), null);
			if (!PolicyConstants.Element.REST_VALIDATION_STATUS.getNamespaceURI().equals(root.getNamespaceURI()) ||
					!PolicyConstants.Element.REST_VALIDATION_STATUS.getLocalPart().equals(root.getLocalName())) {
				throw new ValidationClientException(new L10n("validation.error.rest-invalid-response"));
			}
			int value = Integer.parseInt(DOMHelper.getAttribute(root, "Status", true));
			return ValidationStatus.getInstance(value);
		} catch (ValidationClientException e) {
			throw e;
		} catch (Exception e) {
			throw new ValidationClientException(new L10n("validation.error.parse-response"), e);
		}
	}
	
}
