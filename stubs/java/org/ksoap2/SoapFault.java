// Stand-in written for this project for ksoap2-android, a library no registry here serves.
// It keeps the real class and member names and holds only what the player calls.
package org.ksoap2;

import java.io.IOException;

/** A SOAP Fault read from a reply Body; getMessage() is its faultstring. */
public class SoapFault extends IOException {
    public String faultstring;

    public SoapFault() {
    }

    @Override
    public String getMessage() {
        return faultstring;
    }
}
