/*
 * Runs one validation from the command line, taking the endpoint URI, user name, password, source
 * URI and then any policy URIs as arguments; it starts the validation, waits for it, prints the
 * status and every assertion, then deletes it.
 */
import com.ixretia.policy.client.RestValidationClientFactory;

import java.util.Arrays;

import org.hp.ixretia.http.CredentialsList;
import org.ixretia.policy.client.ValidationClient;
import org.ixretia.policy.client.model.Result;

/**
 * Validates a source against policies, prints the status and the assertions of each result,
 * then deletes the validation.
 */
public class ValidationExample {

    public static void main(String[] args) throws Exception {
        ValidationClient client = new RestValidationClientFactory(args[0]).createValidationClient();
        CredentialsList credentials = new CredentialsList();
        // A null host makes these credentials apply to any host.
        credentials.add(null, args[1], args[2]);

        // With exactly four arguments the policy array is empty.
        long id = client.validate(args[3], Arrays.copyOfRange(args, 4, args.length), credentials, 0).getId();
        client.waitForValidationCompletion(id, credentials, -1, 200);
        System.out.println("Validation " + id + ": " + client.getValidationStatus(id, credentials));
        for (Result result : client.getValidationData(id, credentials).getResults()) {
            for (String assertion : result.getAssertions()) {
                System.out.println("  " + assertion);
            }
        }
        client.deleteValidations(new Long[] {id}, credentials);
    }
}
