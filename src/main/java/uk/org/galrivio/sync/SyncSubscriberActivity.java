/*
 * Defines a one-method Binder interface that delivers a SyncMessage from the subscriber service to
 * a client callback. A stub receives incoming calls, and a proxy marshals outgoing ones.
 * asInterface gives back the local object when the binder is in the same process and a proxy
 * otherwise. Calls are encoded as the descriptor token, an int flag for whether a message follows,
 * and then the message.
 */
package uk.org.galrivio.sync;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

// Call backs from the SyncSubscriberService
public interface SyncSubscriberActivity extends IInterface {
    public abstract void onSyncMessage(SyncMessage msg) throws RemoteException;

    public static abstract class SyncSubscriberActivityStub extends Binder implements SyncSubscriberActivity {
        /**
         * Differs from the publisher interface's descriptor, so enforceInterface makes each stub
         * reject parcels meant for the other.
         */
        private static final String DESCRIPTOR = "uk.org.galrivio.sync.ISyncSubscriberActivity";
        /**
         * Same numeric code as the publisher interface; the descriptor check is what tells the two
         * interfaces apart.
         */
        static final int TRANSACTION_onSyncMessage = 1;

        public SyncSubscriberActivityStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder yields null; only a local object that implements this interface is
         * returned directly, and any other binder is wrapped in a proxy.
         */
        public static SyncSubscriberActivity asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof SyncSubscriberActivity)) {
                return new SyncSubscriberActivityProxy(obj);
            }
            return (SyncSubscriberActivity) iin;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Replies with the descriptor when the framework asks which interface this binder
                // implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onSyncMessage:
                    data.enforceInterface(DESCRIPTOR);
                    SyncMessage _arg0;
                    // A zero flag stands for a null message, so the callback receives null without
                    // any parcel read.
                    if (0 != data.readInt()) {
                        _arg0 = SyncMessage.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    onSyncMessage(_arg0);
                    // Writing no exception lets the proxy's readException return normally.
                    reply.writeNoException();
                    return true;
            }
            // Codes other than these two go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class SyncSubscriberActivityProxy implements SyncSubscriberActivity {
            private IBinder remote;

            SyncSubscriberActivityProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onSyncMessage(SyncMessage msg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (msg != null) {
                        _data.writeInt(1);
                        msg.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Synchronous transact: the caller blocks until the client's onSyncMessage
                    // returns, and readException then rethrows any exception it reported.
                    this.remote.transact(SyncSubscriberActivityStub.TRANSACTION_onSyncMessage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool in finally, even when the call throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
