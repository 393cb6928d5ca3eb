package server;
// The project's server stand-in for tests and the launcher: a refused call (status false).

public class ApiError extends Exception {
    public final int code;

    public ApiError(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public ApiError(String msg) {
        this(0, msg);
    }
}
