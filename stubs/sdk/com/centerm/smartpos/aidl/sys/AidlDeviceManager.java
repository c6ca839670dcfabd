// Stand-in for the terminal SDK's device-manager interface: only the members this app calls.
// The SDK is not served by any registry; its service answers in the same process here.
package com.centerm.smartpos.aidl.sys;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface AidlDeviceManager extends IInterface {

    IBinder getDevice(int deviceType) throws RemoteException;

    abstract class Stub extends Binder implements AidlDeviceManager {
        private static final String DESCRIPTOR = "com.centerm.smartpos.aidl.sys.AidlDeviceManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AidlDeviceManager asInterface(IBinder obj) {
            return obj == null ? null : (AidlDeviceManager) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
