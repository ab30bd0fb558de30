/*
 * Represents an outcome that is either a Success holding a value or a Failure holding an
 * exception. The private constructor leaves the two nested classes as the only subclasses, and
 * mapError relies on that when it checks the two cases. Both compare by what they hold, so two
 * results are equal when they are the same kind and hold equal contents.
 */
package result;

import java.util.Objects;

public abstract class Result<V, E extends Exception> {

    public static final Companion Companion = new Companion();

    private Result() {

    }

    public static final class Success<V> extends Result {

        private final V value;

        public Success(V value) {
            this.value = value;
        }

        public final V getValue() {
            return value;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            return other instanceof Result.Success && Objects.equals(this.value, ((Result.Success) other).value);
        }

        @Override
        public int hashCode() {
            V v = this.value;
            // A null value hashes to 0, which matches equals, where Objects.equals treats two null
            // values as equal.
            return (v != null ? v.hashCode() : 0);
        }

        @Override
        public String toString() {
            return "[Success: " + this.value + "]";
        }
    }

    public static final class Failure<E extends Exception> extends Result {

        private final E error;

        public Failure(E error) {
            this.error = error;
        }

        public final E getError() {
            return error;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            return other instanceof Result.Failure && Objects.equals(this.error, ((Result.Failure) other).error);
        }

        @Override
        public int hashCode() {
            return this.error.hashCode();
        }

        @Override
        public String toString() {
            return "[Failure: " + this.error + "]";
        }
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * Shortcut that wraps ex in a Failure, with the error type inferred from the argument.
         */
        public final <E extends Exception> Failure<E> failure(E ex) {
            return new Failure<>(ex);
        }
    }
}
