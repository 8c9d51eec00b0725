/*
 * The binder interface the serial-port printer service calls back on, in the form the AIDL tool
 * generates from:
 *   interface IPrinterClient { void callIxvodorPrinterClient(String printerMsg); }
 */
package com.ixvodor.wewinprinter2015_interface;

/**
 * A one-way message path back to the client: a service that holds this binder can pass it strings
 * through callIxvodorPrinterClient.
 */
public interface IPrinterClient extends android.os.IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.ixvodor.wewinprinter2015_interface.IPrinterClient {
        /**
         * The proxy writes this token first and the stub checks it with enforceInterface, so both
         * sides must use exactly the same string or the call is rejected.
         */
        private static final java.lang.String DESCRIPTOR = "com.ixvodor.wewinprinter2015_interface.IPrinterClient";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // After this call, queryLocalInterface returns the stub itself inside the same
            // process, which is how asInterface avoids a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.ixvodor.wewinprinter2015_interface.IPrinterClient interface,
         * generating a proxy if needed.
         */
        public static com.ixvodor.wewinprinter2015_interface.IPrinterClient asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // In the same process the object is returned as it is and calls are direct; otherwise
            // it is wrapped in a Proxy that marshals each call through transact.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.ixvodor.wewinprinter2015_interface.IPrinterClient))) {
                return ((com.ixvodor.wewinprinter2015_interface.IPrinterClient) iin);
            }
            return new com.ixvodor.wewinprinter2015_interface.IPrinterClient.Stub.Proxy(obj);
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
                    return true;
                }
                case TRANSACTION_callIxvodorPrinterClient: {
                    // Reads must follow the proxy's writes in order, token first and then the
                    // string; a token that does not match throws before the method runs.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    this.callIxvodorPrinterClient(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled here fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.ixvodor.wewinprinter2015_interface.IPrinterClient {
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
            public void callIxvodorPrinterClient(java.lang.String printerMsg) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(printerMsg);
                    // Flags 0 make a two-way call that blocks until the other side returns, and
                    // readException rethrows an exception the remote side wrote into the reply.
                    mRemote.transact(Stub.TRANSACTION_callIxvodorPrinterClient, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // The parcels go back to the pool in finally even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Both ends must map this code to the same method, or calls reach the wrong handler.
         */
        static final int TRANSACTION_callIxvodorPrinterClient = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    public void callIxvodorPrinterClient(java.lang.String printerMsg) throws android.os.RemoteException;
}
