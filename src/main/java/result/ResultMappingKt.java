/*
 * Changes a Result's error type and leaves success values as they are.
 */
package result;

import java.util.function.Function;

import kotlin.NoWhenBranchMatchedException;

public final class ResultMappingKt {
    /**
     * A Success is rebuilt around the same value without calling transform, while a Failure has
     * transform applied to its error. A null result matches neither check and throws
     * NoWhenBranchMatchedException.
     */
    public static final <V, E extends Exception, E2 extends Exception> Result<V, E2> mapError(Result<? extends V, ? extends E> result, Function<? super E, ? extends E2> transform) {
        Result mapped;
        if (result instanceof Result.Success) {
            mapped = new Result.Success<>(((Result.Success) result).getValue());
        } else if (result instanceof Result.Failure) {
            mapped = new Result.Failure<>((Exception) ((Function) transform).apply(((Result.Failure) result).getError()));
        } else {
            throw new NoWhenBranchMatchedException();
        }
        return mapped;
    }
}
