package uk.org.galrivio.xmr;

/**
 * The interface Ixmr subscriber activity.
 *
 * This is used to relate a remote activity, bound via the {@link IXmrSubscriberActivity.XmrSubscriberActivityStub} to a
 * {@link uk.org.galrivio.xmr.XmrSubscriberThread}
 *
 */
public interface IXmrSubscriberActivity extends android.os.IInterface {

    /**
     * Deliver a message to the activity
     *
     * @param message the message
     * @throws android.os.RemoteException the remote exception
     */
    void deliverMessage(XmrMessage message) throws android.os.RemoteException;


    /**
     * The type Xmr subscriber activity stub.
     *
     * This is used by the activity that is connecting to the service, notice the abstract.
     *
     * It needs to be extended with your own implementation of the {@link #deliverMessage(XmrMessage)} method
     */
    abstract class XmrSubscriberActivityStub extends android.os.Binder implements uk.org.galrivio.xmr.IXmrSubscriberActivity {
        /**
         * Must be identical on both sides. enforceInterface rejects transactions carrying a
         * different token.
         */
        private static final java.lang.String DESCRIPTOR = "uk.org.galrivio.xmr.IXmrSubscriberActivity";

        /**
         * Instantiates a new Xmr subscriber activity stub.
         */
        public XmrSubscriberActivityStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an uk.org.galrivio.xmr.IXmrSubscriberActivity interface,
         * generating a proxy if needed.
         */
        public static uk.org.galrivio.xmr.IXmrSubscriberActivity asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A same-process caller gets the local object itself, so deliverMessage is a direct
            // call with no parceling.
            if (((iin != null) && (iin instanceof uk.org.galrivio.xmr.IXmrSubscriberActivity))) {
                return ((uk.org.galrivio.xmr.IXmrSubscriberActivity) iin);
            }
            return new XmrSubscriberActivityProxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers descriptor queries so a caller can confirm which interface it reached.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_deliverMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    uk.org.galrivio.xmr.XmrMessage _arg0;
                    // A leading int marks null: 0 means no message follows. This must mirror the
                    // proxy's writeInt(1) or writeInt(0).
                    if ((0 != data.readInt())) {
                        _arg0 = uk.org.galrivio.xmr.XmrMessage.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // deliverMessage can receive null here.
                    this.deliverMessage(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class XmrSubscriberActivityProxy implements uk.org.galrivio.xmr.IXmrSubscriberActivity {
            private android.os.IBinder mRemote;

            /**
             * Instantiates a new Xmr subscriber activity proxy.
             *
             * @param remote the remote
             */
            XmrSubscriberActivityProxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void deliverMessage(uk.org.galrivio.xmr.XmrMessage message) throws android.os.RemoteException {
                // Parcels come from a pool and are recycled in finally, even if transact throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((message != null)) {
                        _data.writeInt(1);
                        message.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 makes a blocking call, so the sending thread waits until the
                    // activity has handled the message.
                    mRemote.transact(XmrSubscriberActivityStub.TRANSACTION_deliverMessage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * The same code must be used by stub and proxy. It is the first user transaction code.
         */
        static final int TRANSACTION_deliverMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }
}
