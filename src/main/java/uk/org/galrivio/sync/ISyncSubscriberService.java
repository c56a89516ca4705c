/*
 * Defines a Binder IPC contract for a sync subscriber service whose single call, registerActivity,
 * hands the service a SyncSubscriberActivity callback. SyncSubscriberServiceStub is the service
 * side: onTransact checks the interface token, wraps the received binder and calls the subclass's
 * registerActivity. asInterface returns the local object within one process, or otherwise
 * SyncSubscriberServiceProxy, which marshals the callback's binder and blocks on transact.
 */
package uk.org.galrivio.sync;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISyncSubscriberService extends IInterface {
    public static abstract class SyncSubscriberServiceStub extends Binder implements ISyncSubscriberService {
        /**
         * This token is checked by enforceInterface on each call and used as the key for the
         * same-process lookup.
         */
        private static final String DESCRIPTOR = "uk.org.galrivio.sync.ISyncSubscriberService";
        static final int TRANSACTION_registerActivity = 1;

        public SyncSubscriberServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null in gives null out. A same-process binder is returned directly, so no Parcel is
         * used.
         */
        public static ISyncSubscriberService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof ISyncSubscriberService)) {
                return new SyncSubscriberServiceProxy(obj);
            }
            return (ISyncSubscriberService) iin;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_registerActivity:
                    data.enforceInterface(DESCRIPTOR);
                    // The binder read here is turned into a SyncSubscriberActivity that works for
                    // a local or a remote caller.
                    registerActivity(SyncSubscriberActivity.SyncSubscriberActivityStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class SyncSubscriberServiceProxy implements ISyncSubscriberService {
            private IBinder remote;

            SyncSubscriberServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void registerActivity(SyncSubscriberActivity subscriberActivity) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback travels as a null binder and arrives as null.
                    _data.writeStrongBinder(subscriberActivity != null ? subscriberActivity.asBinder() : null);
                    this.remote.transact(SyncSubscriberServiceStub.TRANSACTION_registerActivity, _data, _reply, 0);
                    // Rethrows any exception the service side recorded in the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * The callback handed to this method stays usable across processes because it travels as a
     * binder.
     */
    public abstract void registerActivity(SyncSubscriberActivity callback) throws RemoteException;
}
