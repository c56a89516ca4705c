/*
 * Checked exception with no extra state; callers tell cases apart by type only.
 */
package uk.org.galrivio.error;

public class InvalidScheduleException extends Exception {
}
