// Stand-in for the terminal's device-manager service, for the Robolectric host: its binder
// hands a printer for device type 8195; the printer keeps each bitmap it is given and
// reports onPrintFinish to the listener. answerBinds does the host's part: Robolectric hands this
// binder to the app's bind of the service. Only the tests and the example compile it.
package com.centerm.smartposservice;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;

import com.centerm.smartpos.aidl.printer.AidlPrinter;
import com.centerm.smartpos.aidl.printer.AidlPrinterStateChangeListener;
import com.centerm.smartpos.aidl.sys.AidlDeviceManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceManagerStandIn extends AidlDeviceManager.Stub {
    public static final int PRINTER = 8195;
    public static final String ACTION = "com.centerm.smartpos.service.MANAGER_SERVICE";
    public static final String PACKAGE = "com.centerm.smartposservice";
    public final Printer printer = new Printer();

    public static DeviceManagerStandIn answerBinds() {
        DeviceManagerStandIn service = new DeviceManagerStandIn();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setPackage(PACKAGE), new ComponentName(PACKAGE, "DeviceManagerService"), service);
        return service;
    }

    @Override
    public IBinder getDevice(int deviceType) {
        return deviceType == PRINTER ? printer : null;
    }

    public static class Printer extends AidlPrinter.Stub {
        public final List<Bitmap> printed = new CopyOnWriteArrayList<>();

        @Override
        public void initPrinter() {
        }

        @Override
        public void setPrinterGray(int gray) {
        }

        @Override
        public void printBmpFast(Bitmap bitmap, int align, AidlPrinterStateChangeListener listener) throws RemoteException {
            printed.add(bitmap);
            listener.onPrintFinish();
        }
    }
}
