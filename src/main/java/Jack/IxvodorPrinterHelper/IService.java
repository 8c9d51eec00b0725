/*
 * Binder interface of the H50 print service (action com.ixvodor.server.Printer), in the form the
 * AIDL tool generates from: interface IService { String callMethodInService(); }
 */
package Jack.IxvodorPrinterHelper;

public interface IService extends android.os.IInterface
{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements Jack.IxvodorPrinterHelper.IService
    {
        private static final java.lang.String DESCRIPTOR = "Jack.IxvodorPrinterHelper.IService";

        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an Jack.IxvodorPrinterHelper.IService interface,
         * generating a proxy if needed.
         */
        public static Jack.IxvodorPrinterHelper.IService asInterface(android.os.IBinder obj)
        {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof Jack.IxvodorPrinterHelper.IService))) {
                return ((Jack.IxvodorPrinterHelper.IService) iin);
            }
            return new Jack.IxvodorPrinterHelper.IService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_callMethodInService: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _result = this.callMethodInService();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements Jack.IxvodorPrinterHelper.IService
        {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder()
            {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public java.lang.String callMethodInService() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_callMethodInService, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        static final int TRANSACTION_callMethodInService = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    public java.lang.String callMethodInService() throws android.os.RemoteException;
}
