package uk.org.galrivio.xmr;

/**
 * The interface Ixmr subscriber service.
 *
 * This is the thing that should be bound to and it binds an IXmrSubscriberActivity to the XmrSubscriberThread
 * when an activity binds to it.
 */
public interface IXmrSubscriberService extends android.os.IInterface {
    /**
     * Register an activity to receive the subscribed messages
     *
     * @param activity the activity
     * @throws android.os.RemoteException the remote exception
     */
    void registerActivity(uk.org.galrivio.xmr.IXmrSubscriberActivity activity) throws android.os.RemoteException;

    /**
     * The type Xmr subscriber service stub.
     *
     * This is used to bind an activity to the XmrSubscriberService.
     *
     */
    abstract class XmrSubscriberServiceStub extends android.os.Binder implements uk.org.galrivio.xmr.IXmrSubscriberService {
        /**
         * Must match on both sides, or enforceInterface rejects the call.
         */
        private static final java.lang.String DESCRIPTOR = "uk.org.galrivio.xmr.IXmrSubscriberService";

        /**
         * Instantiates a new Xmr subscriber service stub.
         */
        public XmrSubscriberServiceStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an uk.org.galrivio.xmr.IXmrSubscriberService interface,
         * generating a proxy if needed.
         *
         * @param obj the obj
         * @return the ixmr subscriber service
         */
        public static uk.org.galrivio.xmr.IXmrSubscriberService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A binder from the same process returns the local stub, so registerActivity is called
            // directly.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof uk.org.galrivio.xmr.IXmrSubscriberService))) {
                return ((uk.org.galrivio.xmr.IXmrSubscriberService) iin);
            }
            return new XmrSubscriberServiceProxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Replies with the descriptor for interface queries.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerActivity: {
                    data.enforceInterface(DESCRIPTOR);
                    uk.org.galrivio.xmr.IXmrSubscriberActivity _arg0;
                    // The activity arrives as a strong binder and is wrapped as a local object or
                    // a proxy. A null binder yields a null activity, which stops delivery in the
                    // subscriber.
                    _arg0 = uk.org.galrivio.xmr.IXmrSubscriberActivity.XmrSubscriberActivityStub.asInterface(data.readStrongBinder());
                    this.registerActivity(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unrecognised codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class XmrSubscriberServiceProxy implements uk.org.galrivio.xmr.IXmrSubscriberService {
            private android.os.IBinder mRemote;

            /**
             * Instantiates a new Xmr subscriber service proxy.
             *
             * @param remote the remote
             */
            XmrSubscriberServiceProxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void registerActivity(uk.org.galrivio.xmr.IXmrSubscriberActivity activity) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null activity is sent as a null binder and arrives as null.
                    _data.writeStrongBinder((((activity != null)) ? (activity.asBinder()) : (null)));
                    // A blocking call. The reply is checked so that a remote exception surfaces
                    // here.
                    mRemote.transact(XmrSubscriberServiceStub.TRANSACTION_registerActivity, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Recycled in finally, whether or not transact succeeds.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Shared by stub and proxy. It is the first user transaction code.
         */
        static final int TRANSACTION_registerActivity = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }
}
