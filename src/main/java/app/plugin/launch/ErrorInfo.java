/*
 * Holds an error's kind, code, message, detail and cause as public fields; the constructors set
 * kind, and optionally code and cause, while message and detail stay empty.
 */
package app.plugin.launch;

public class ErrorInfo {

    public int kind = 0;
    public int code = 0;

    public String message = "";
    public String detail = "";

    public Exception cause = null;

    public ErrorInfo(String name, int kind) {
        this.kind = kind;
    }

    public ErrorInfo(String name, int kind, int code, Exception e) {
        this.kind = kind;
        this.code = code;
        this.cause = e;
    }
}
