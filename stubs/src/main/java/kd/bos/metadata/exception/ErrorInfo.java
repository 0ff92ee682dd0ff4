/* Stand-in of the platform's metadata error: one message of a failed designer save. */
package kd.bos.metadata.exception;

public class ErrorInfo {
    private final String error;

    public ErrorInfo(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
