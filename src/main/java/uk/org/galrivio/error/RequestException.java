package uk.org.galrivio.error;

public class RequestException extends Exception {
    public RequestException(String error) {
        super(error);
    }
}
