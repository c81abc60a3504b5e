/*
 * Binder IPC for the VPN service with two calls. The proxy writes an interface token and arguments
 * into a Parcel and transacts. The stub's onTransact checks the token, reads the arguments in the
 * same order and calls the implementation. Booleans travel as ints, 1 for true and nonzero read as
 * true. FIRST_CALL_TRANSACTION is updateRules and the next code is startVpn, so both sides must
 * agree on codes, descriptor and argument order.
 */
package ui.listener;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import dev.soldavo.android.melnovel.vpn.XVpnService;

/**
 * Binder interface of the VPN service.
 */
public interface VpnServiceInterface extends IInterface {
    void updateRules(final String packageName, boolean unblocked, boolean blockedWifi, boolean blockedMobile) throws RemoteException;

    boolean startVpn(boolean wifiBlocked, boolean mobileBlocked, boolean hotspotBlocked, boolean roamingBlocked) throws RemoteException;

    abstract class VpnServiceStub extends Binder implements VpnServiceInterface {
        public static final int defaultCode;

        static {
            defaultCode = 0;
        }

        public VpnServiceStub() {
            // Registers this object under the descriptor, so queryLocalInterface with that string
            // returns it in-process.
            this.attachInterface(this,"dev.soldavo.android.melnovel.IXVpnService");
        }
        @Override
        public IBinder asBinder() {
            return this;
        }
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION returns the descriptor. Unknown codes fall through to Binder's
            // default handling.
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("dev.soldavo.android.melnovel.IXVpnService");
                    return true;
                case FIRST_CALL_TRANSACTION:
                    // Throws SecurityException when the caller's token does not match the
                    // descriptor.
                    data.enforceInterface("dev.soldavo.android.melnovel.IXVpnService");
                    String packageName = data.readString();
                    boolean unblocked = data.readInt()!=0;
                    boolean blockedWifi = data.readInt()!=0;
                    boolean blockedMobile = data.readInt()!=0;
                    ((XVpnService.VpnBinder) this).updateRules(packageName, unblocked, blockedWifi, blockedMobile);
                    // Marks success so the proxy's readException returns normally. For startVpn,
                    // the result int follows this marker.
                    reply.writeNoException();
                    return true;
                case FIRST_CALL_TRANSACTION+1:
                    data.enforceInterface("dev.soldavo.android.melnovel.IXVpnService");
                    boolean wifi = data.readInt()!=0;
                    boolean mobile = data.readInt()!=0;
                    boolean hotspot = data.readInt()!=0;
                    boolean roaming = data.readInt()!=0;
                    boolean started = ((XVpnService.VpnBinder) this).startVpn(wifi, mobile, hotspot, roaming);
                    reply.writeNoException();
                    reply.writeInt(started? 1 : 0);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side for a binder in another process. Each call obtains two parcels and recycles
         * both in finally, even when transact throws.
         */
        public static class VpnServiceProxy implements VpnServiceInterface{
            public IBinder remote;
            public VpnServiceProxy(IBinder remote) {
                this.remote = remote;
            }
            @Override
            public IBinder asBinder() {
                return remote;
            }
            @Override
            public void updateRules(String packageName, boolean unblocked, boolean blockedWifi, boolean blockedMobile) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The order must match what the stub reads: package name, unblocked, Wi-Fi,
                    // mobile.
                    data.writeInterfaceToken("dev.soldavo.android.melnovel.IXVpnService");
                    data.writeString(packageName);
                    data.writeInt(unblocked? 1 : 0);
                    data.writeInt(blockedWifi? 1 : 0);
                    data.writeInt(blockedMobile? 1 : 0);

                    if (!this.remote.transact(VpnServiceStub.FIRST_CALL_TRANSACTION, data, reply, 0)) {
                        int fallback = VpnServiceStub.defaultCode;
                    }
                    // Rethrows any exception that the remote side wrote into the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            @Override
            public boolean startVpn(boolean wifiBlocked, boolean mobileBlocked, boolean hotspotBlocked, boolean roamingBlocked) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("dev.soldavo.android.melnovel.IXVpnService");
                    data.writeInt(wifiBlocked? 1 : 0);
                    data.writeInt(mobileBlocked? 1 : 0);
                    data.writeInt(hotspotBlocked? 1 : 0);
                    data.writeInt(roamingBlocked? 1 : 0);
                    if (!this.remote.transact(VpnServiceStub.FIRST_CALL_TRANSACTION+1, data, reply, 0)) {
                        int fallback = VpnServiceStub.defaultCode;
                    }
                    reply.readException();
                    // A nonzero int written after the marker means the VPN started.
                    return reply.readInt()!=0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
