// Stand-in for the host platform: the business exception that ends an operation with its message.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode code, Object... args) {
        super(String.format(code.getMessage(), args));
    }
}
