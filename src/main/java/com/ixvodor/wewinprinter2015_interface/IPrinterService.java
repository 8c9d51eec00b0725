/*
 * The binder interface of the serial-port printer service, in the form the AIDL tool generates
 * from:
 *   interface IPrinterService {
 *       byte[] callIxvodorPrinterService(in byte[] sendByte);
 *       void register(IPrinterClient client);
 *       String getPrinterName();
 *       int queryWorkingDev();
 *   }
 */
package com.ixvodor.wewinprinter2015_interface;

/**
 * The printer service's surface: a byte-array request that returns a byte-array reply,
 * registration of an IPrinterClient for callbacks, the printer name and an int from
 * queryWorkingDev.
 */
public interface IPrinterService extends android.os.IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.ixvodor.wewinprinter2015_interface.IPrinterService {
        /**
         * Written first by every proxy call and checked by enforceInterface in each handled
         * transaction; a different string on either side makes the call fail.
         */
        private static final java.lang.String DESCRIPTOR = "com.ixvodor.wewinprinter2015_interface.IPrinterService";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Lets queryLocalInterface find this stub inside the same process, so asInterface
            // hands back the stub rather than a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.ixvodor.wewinprinter2015_interface.IPrinterService interface,
         * generating a proxy if needed.
         */
        public static com.ixvodor.wewinprinter2015_interface.IPrinterService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A same-process caller gets the service object itself, and its calls skip parceling;
            // a remote binder is wrapped in Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.ixvodor.wewinprinter2015_interface.IPrinterService))) {
                return ((com.ixvodor.wewinprinter2015_interface.IPrinterService) iin);
            }
            return new com.ixvodor.wewinprinter2015_interface.IPrinterService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    // INTERFACE_TRANSACTION is answered with the descriptor, which lets a caller
                    // check which interface the binder implements.
                    return true;
                }
                case TRANSACTION_callIxvodorPrinterService: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _arg0;
                    // The request reads the token and then the array, in the order Proxy wrote
                    // them; createByteArray gives null when the caller sent a null array.
                    _arg0 = data.createByteArray();
                    byte[] _result = this.callIxvodorPrinterService(_arg0);
                    reply.writeNoException();
                    // The no-exception marker goes before the result, because Proxy calls
                    // readException before createByteArray and would misread the reply otherwise.
                    reply.writeByteArray(_result);
                    return true;
                }
                case TRANSACTION_register: {
                    data.enforceInterface(DESCRIPTOR);
                    com.ixvodor.wewinprinter2015_interface.IPrinterClient _arg0;
                    // The incoming binder is turned back into an IPrinterClient through its own
                    // asInterface, so a null binder arrives as a null client and a remote one as a
                    // proxy.
                    _arg0 = com.ixvodor.wewinprinter2015_interface.IPrinterClient.Stub.asInterface(data.readStrongBinder());
                    this.register(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getPrinterName: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _result = this.getPrinterName();
                    reply.writeNoException();
                    // The name is written after the marker, to be read by Proxy.getPrinterName
                    // with readString.
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_queryWorkingDev: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.queryWorkingDev();
                    reply.writeNoException();
                    // The int result follows the marker and is read by Proxy.queryWorkingDev with
                    // readInt.
                    reply.writeInt(_result);
                    return true;
                }
            }
            // Any other code goes to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.ixvodor.wewinprinter2015_interface.IPrinterService {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public byte[] callIxvodorPrinterService(byte[] sendByte) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                byte[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeByteArray also accepts null, which the stub side reads back as null.
                    _data.writeByteArray(sendByte);
                    // Flags 0 make this a blocking two-way call, so the caller's thread waits for
                    // the service to produce the reply array.
                    mRemote.transact(Stub.TRANSACTION_callIxvodorPrinterService, _data, _reply, 0);
                    // An exception the service wrote into the reply is rethrown here, before the
                    // result is read.
                    _reply.readException();
                    _result = _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void register(com.ixvodor.wewinprinter2015_interface.IPrinterClient client) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null client is sent as a null binder; otherwise the client's binder is
                    // sent, so the service can call back into it.
                    _data.writeStrongBinder((((client != null)) ? (client.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_register, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public java.lang.String getPrinterName() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getPrinterName, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    // Recycled in finally so the pooled parcels return even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int queryWorkingDev() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_queryWorkingDev, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * These four codes number the methods in their declared order, and the stub's switch and
         * every proxy must agree on them.
         */
        static final int TRANSACTION_callIxvodorPrinterService = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_register = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getPrinterName = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_queryWorkingDev = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    }

    public byte[] callIxvodorPrinterService(byte[] sendByte) throws android.os.RemoteException;

    public void register(com.ixvodor.wewinprinter2015_interface.IPrinterClient client) throws android.os.RemoteException;

    public java.lang.String getPrinterName() throws android.os.RemoteException;

    public int queryWorkingDev() throws android.os.RemoteException;
}
