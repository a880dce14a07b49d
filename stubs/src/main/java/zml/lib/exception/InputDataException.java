// Stand-in for the maker's machine-learning library: input data a model cannot use.
package zml.lib.exception;

public class InputDataException extends Exception {

    public InputDataException(String message) {
        super(message);
    }

    public InputDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
