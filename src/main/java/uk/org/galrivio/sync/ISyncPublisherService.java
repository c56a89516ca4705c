/*
 * Defines a Binder IPC contract for a sync publisher service with two calls: setSyncConfig takes a
 * message type and a payload string, and registerActivity takes a SyncPublisherActivity callback.
 * SyncPublisherServiceStub is the service side; a subclass implements both methods, and onTransact
 * unpacks each incoming Parcel by transaction code and calls them. asInterface gives a client
 * either the local object, when it is in the same process, or SyncPublisherServiceProxy. The proxy
 * writes the interface token and the arguments into a Parcel, calls transact, and rethrows any
 * exception the remote side recorded in the reply. Codes and argument order must match on both
 * sides.
 */
package uk.org.galrivio.sync;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

// Interface used to interact with the service
public interface ISyncPublisherService extends IInterface {
    /**
     * Both strings cross the process boundary in this order: messageType first, then payload.
     */
    public abstract void setSyncConfig(String messageType, String payload) throws RemoteException;

    public abstract void registerActivity(SyncPublisherActivity publisherActivity) throws RemoteException;

    public static abstract class SyncPublisherServiceStub extends Binder implements ISyncPublisherService {
        /**
         * Written first into every request by the proxy and checked by enforceInterface; it is
         * also the key queryLocalInterface uses to find a same-process object.
         */
        private static final String DESCRIPTOR = "uk.org.galrivio.sync.ISyncPublisherService";
        /**
         * These codes are what the proxy sends and onTransact switches on, so the two sides must
         * share the same values.
         */
        static final int TRANSACTION_registerActivity = 1;
        static final int TRANSACTION_setSyncConfig = 2;

        public SyncPublisherServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder local to this process returns the object itself, so
         * calls skip Parcel marshalling entirely.
         */
        public static ISyncPublisherService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof ISyncPublisherService)) {
                return new SyncPublisherServiceProxy(obj);
            }
            return (ISyncPublisherService) iin;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with the token this stub was attached
                // under.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_registerActivity:
                    data.enforceInterface(DESCRIPTOR);
                    // The received binder is wrapped by SyncPublisherActivityStub.asInterface, so
                    // the implementation gets a callback usable whether the activity is local or
                    // remote.
                    registerActivity(SyncPublisherActivity.SyncPublisherActivityStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setSyncConfig:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads in the same order the proxy writes: messageType, then payload.
                    setSyncConfig(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    // Unknown codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class SyncPublisherServiceProxy implements ISyncPublisherService {
            private IBinder remote;

            SyncPublisherServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void registerActivity(SyncPublisherActivity publisherActivity) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null activity is sent as a null binder; the stub's asInterface turns it
                    // back into null.
                    _data.writeStrongBinder(publisherActivity != null ? publisherActivity.asBinder() : null);
                    // A flags value of 0 makes this a blocking call that waits until the service's
                    // onTransact returns.
                    this.remote.transact(SyncPublisherServiceStub.TRANSACTION_registerActivity, _data, _reply, 0);
                    // Rethrows an exception the service recorded with writeException; after
                    // writeNoException it returns normally.
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setSyncConfig(String messageType, String payload) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(messageType);
                    _data.writeString(payload);
                    this.remote.transact(SyncPublisherServiceStub.TRANSACTION_setSyncConfig, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
