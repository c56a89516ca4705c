/*
 * Checked exception with no message or fields; only its type carries meaning.
 */
package uk.org.galrivio.error;

public class EmptyScheduleException extends Exception {
}
