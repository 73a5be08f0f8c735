package com.htc.cs.dm.config.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.htc.cs.util.service.IServiceResponse;

/**
 * Binder interface of the DM config service. Each call names the requesting app (its package name)
 * and passes options; the service answers later through the given response. Written in the form
 * the aidl tool generates.
 */
public interface IConfigManager extends IInterface {

    public void getAuthorization(IServiceResponse response, String appID, Bundle options) throws RemoteException;

    public void getConfig(IServiceResponse response, String appID, Bundle options) throws RemoteException;

    /** Service-side implementation. */
    public static abstract class Stub extends Binder implements IConfigManager {
        private static final String DESCRIPTOR = "com.htc.cs.dm.config.service.IConfigManager";

        static final int TRANSACTION_getAuthorization = IBinder.FIRST_CALL_TRANSACTION;

        static final int TRANSACTION_getConfig = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object when the binder lives in this process, else a proxy for it.
         */
        public static IConfigManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IConfigManager) {
                return (IConfigManager) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_getAuthorization:
            case TRANSACTION_getConfig: {
                data.enforceInterface(DESCRIPTOR);
                IServiceResponse response = IServiceResponse.Stub.asInterface(data.readStrongBinder());
                String appID = data.readString();
                Bundle options = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                if (code == TRANSACTION_getAuthorization) {
                    this.getAuthorization(response, appID, options);
                } else {
                    this.getConfig(response, appID, options);
                }
                reply.writeNoException();
                return true;
            }
            default:
                return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IConfigManager {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void getAuthorization(IServiceResponse response, String appID, Bundle options) throws RemoteException {
                call(TRANSACTION_getAuthorization, response, appID, options);
            }

            @Override
            public void getConfig(IServiceResponse response, String appID, Bundle options) throws RemoteException {
                call(TRANSACTION_getConfig, response, appID, options);
            }

            private void call(int transaction, IServiceResponse response, String appID, Bundle options)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(response != null ? response.asBinder() : null);
                    data.writeString(appID);
                    if (options != null) {
                        data.writeInt(1);
                        options.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(transaction, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
