/*
 * Holds one command word that XmrController takes from its queue, where "TERM" stops it.
 */
package uk.org.galrivio.xmr;

public class XmrControlMessage {
    public String command;
}
