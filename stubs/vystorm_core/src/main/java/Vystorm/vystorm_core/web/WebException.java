// Stand-in for vystorm_core (replacement written from CustomTrees' calls): an HTTP error answer of a web route.
package Vystorm.vystorm_core.web;

/** Thrown by a route (also from inside {@link WebContext#sync}); the client gets the status and {"error": message}. */
public class WebException extends RuntimeException {
    private final int status;

    public WebException(int status, String message) {
        super(message);
        this.status = status;
    }

    public static WebException forbidden(String message) {
        return new WebException(403, message);
    }

    public static WebException conflict(String message) {
        return new WebException(409, message);
    }

    int status() {
        return status;
    }
}
