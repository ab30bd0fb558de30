/*
 * Checks that mapError, a Kotlin top-level function reached from Java through ResultMappingKt,
 * returns a success unchanged and converts a failure's error with the given function.
 */
package result;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResultMappingTest {

    @Test
    public void mapErrorKeepsSuccessAndTransformsFailure() {
        Result<String, Exception> success = new Result.Success<>("value");
        // The transform throws, so the test fails if it runs on a success.
        Result<String, IllegalStateException> kept = ResultMappingKt.mapError(success, e -> {
            throw new AssertionError("transform ran on a success");
        });
        assertEquals(new Result.Success<>("value"), kept);

        IllegalArgumentException cause = new IllegalArgumentException("bad");
        // Java reaches the Kotlin companion factory through Companion.
        Result<String, Exception> failure = Result.Companion.failure(cause);
        Result<String, IllegalStateException> mapped = ResultMappingKt.mapError(failure, e -> new IllegalStateException(e.getMessage()));
        // A cast to Failure is needed to read the converted error's message.
        assertEquals("bad", ((Result.Failure<IllegalStateException>) mapped).getError().getMessage());
    }
}
