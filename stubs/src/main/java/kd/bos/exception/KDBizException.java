/* Stand-in of the platform's business exception: carries an ErrorCode whose message, formatted
 * with the arguments, is the exception message. */
package kd.bos.exception;

public class KDBizException extends KDException {
    private final ErrorCode errorCode;

    public KDBizException(String message) {
        this(new ErrorCode("###", message));
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(args == null || args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args));
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
