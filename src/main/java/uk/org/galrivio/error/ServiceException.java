package uk.org.galrivio.error;

public class ServiceException extends Exception {
}
