/*
 * Defines a Binder interface with three string getters and the classes that carry it across
 * processes. The service side subclasses Stub, whose onTransact maps each transaction code to a
 * getter and writes the result into the reply. Clients pass a bound IBinder to asInterface: in the
 * same process they get the object itself, otherwise a Proxy that writes the interface token,
 * sends the matching code and reads back an exception status and then the string. A static default
 * implementation answers for a Proxy when transact reports the code unhandled.
 */
package com.welvitor.nas.datashare;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILauncherSharedInterface extends IInterface
{
    String getNasStorage() throws RemoteException;

    String getNetSpeed() throws RemoteException;

    String getHomeGardData() throws RemoteException;

    /**
     * Default implementation for ILauncherSharedInterface.
     */
    public static class Default implements ILauncherSharedInterface
    {
        @Override
        public String getNasStorage() throws RemoteException
        {
            return null;
        }

        @Override
        public String getNetSpeed() throws RemoteException
        {
            return null;
        }

        @Override
        public String getHomeGardData() throws RemoteException
        {
            return null;
        }

        @Override
        public IBinder asBinder()
        {
            return null;
        }
    }

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements ILauncherSharedInterface
    {
        public static final String DESCRIPTOR = "com.welvitor.nas.datashare.ILauncherSharedInterface";

        /**
         * The codes are offsets from FIRST_CALL_TRANSACTION in declaration order; Stub and Proxy
         * must use the same values, so renumbering one side breaks the match between them.
         */
        public static final int TRANSACTION_getNasStorage = (IBinder.FIRST_CALL_TRANSACTION + 0);
        public static final int TRANSACTION_getNetSpeed = (IBinder.FIRST_CALL_TRANSACTION + 1);
        public static final int TRANSACTION_getHomeGardData = (IBinder.FIRST_CALL_TRANSACTION + 2);

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface on this binder return the stub
            // itself, which asInterface relies on to skip the proxy in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.welvitor.nas.datashare.ILauncherSharedInterface interface,
         * generating a proxy if needed.
         */
        public static ILauncherSharedInterface asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local object under this descriptor is returned directly, so calls skip parceling;
            // any other binder gets a new Proxy on each asInterface call.
            if (((iin != null) && (iin instanceof ILauncherSharedInterface))) {
                return ((ILauncherSharedInterface) iin);
            }
            return new Proxy(obj);
        }

        /**
         * Returns a stub object that extends android.os.Binder.
         *
         * @return A com.welvitor.nas.datashare.ILauncherSharedInterface object for the
         * IPC.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            String descriptor = DESCRIPTOR;

            switch (code)
            {
                case INTERFACE_TRANSACTION:

                    // Answers the framework's descriptor query without checking a token.
                    reply.writeString(descriptor);
                    return true;

                case TRANSACTION_getNasStorage:
                    // Rejects a parcel whose leading token is not this descriptor; the Proxy
                    // writes that token first on every call.
                    data.enforceInterface(descriptor);

                    String nasStorage = getNasStorage();
                    // The exception status is written before the string because the Proxy reads
                    // them in that order.
                    reply.writeNoException();
                    reply.writeString(nasStorage);
                    return true;

                case TRANSACTION_getNetSpeed:
                    data.enforceInterface(descriptor);

                    String rateInfo = getNetSpeed();
                    reply.writeNoException();
                    reply.writeString(rateInfo);
                    return true;

                case TRANSACTION_getHomeGardData:
                    data.enforceInterface(descriptor);

                    String homeGardData = getHomeGardData();
                    reply.writeNoException();
                    reply.writeString(homeGardData);
                    return true;
            }
            // Codes not listed above fall through to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Proxy implementation for ILauncherSharedInterface.
         */
        public static class Proxy implements ILauncherSharedInterface
        {
            public IBinder remote;
            /**
             * Static, so one fallback is shared by every Proxy in the process.
             */
            public static ILauncherSharedInterface sDefaultImpl;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            /**
             * Returns the remote binder.
             */
            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * returns the interface descriptor.
             */
            @SuppressWarnings("unused")
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public String getNasStorage() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = remote.transact(Stub.TRANSACTION_getNasStorage, data, reply, 0);
                    // transact returns false when the remote side did not handle the code; only
                    // then, and only when a default has been set, does the fallback answer
                    // instead.
                    if (!_status && (Stub.getDefaultImpl() != null)) {
                        return getDefaultImpl().getNasStorage();
                    }
                    // Rethrows any exception the remote side wrote into the reply, before the
                    // result is read.
                    reply.readException();
                    String _result = reply.readString();
                    return _result;
                } finally {
                    // Both parcels are recycled on every path, including the early fallback return
                    // and thrown exceptions.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getNetSpeed() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = remote.transact(Stub.TRANSACTION_getNetSpeed, data, reply, 0);
                    if (!_status && (Stub.getDefaultImpl() != null)) {
                        return getDefaultImpl().getNetSpeed();
                    }
                    reply.readException();
                    String _result = reply.readString();
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getHomeGardData() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = remote.transact(Stub.TRANSACTION_getHomeGardData, data, reply, 0);
                    if (!_status && (Stub.getDefaultImpl() != null)) {
                        return getDefaultImpl().getHomeGardData();
                    }
                    reply.readException();
                    String _result = reply.readString();
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public static ILauncherSharedInterface getDefaultImpl()
        {
            return Stub.Proxy.sDefaultImpl;
        }

        public static boolean setDefaultImpl(ILauncherSharedInterface impl)
        {
            // The default implementation can be set only once.
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            // A null argument sets nothing and returns false, so the slot stays open for a later
            // call.
            if ((impl != null)) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }
    }
}
