// Stand-in for the terminal SDK's printer interface: only the members this app calls.
// The SDK is not served by any registry; its service answers in the same process here.
package com.centerm.smartpos.aidl.printer;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface AidlPrinter extends IInterface {

    void initPrinter() throws RemoteException;

    void setPrinterGray(int gray) throws RemoteException;

    void printBmpFast(Bitmap bitmap, int align, AidlPrinterStateChangeListener listener) throws RemoteException;

    abstract class Stub extends Binder implements AidlPrinter {
        private static final String DESCRIPTOR = "com.centerm.smartpos.aidl.printer.AidlPrinter";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AidlPrinter asInterface(IBinder obj) {
            return obj == null ? null : (AidlPrinter) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
