// Stand-in written for this project for ksoap2-android, a library no registry here serves.
// It keeps the real class and member names and holds only what the player calls.
package org.ksoap2.serialization;

import android.util.Base64;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/** Lets byte[] properties of an envelope go out as xsd:base64Binary text. */
public class MarshalBase64 {
    public static Class BYTE_ARRAY_CLASS = new byte[0].getClass();

    public MarshalBase64() {
    }

    public void register(SoapSerializationEnvelope envelope) {
        envelope.base64 = this;
    }

    void writeInstance(XmlSerializer writer, Object value) throws IOException {
        writer.text(Base64.encodeToString((byte[]) value, Base64.NO_WRAP));
    }
}
