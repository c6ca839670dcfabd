/*
 * Subclasses get the manager from the connection callback, which Android runs on the main thread
 * some time after onCreate asks for the bind, so it is not yet there during onCreate. A lost
 * connection is ignored here.
 */
package ir.valritor.pos.view.cart;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.centerm.smartpos.aidl.sys.AidlDeviceManager;

/**
 * Binds the terminal's device-manager service and hands the connected manager to
 * {@link #onDeviceConnected(AidlDeviceManager)}.
 */
public abstract class SayanBase extends Activity {
    public static final String MANAGER_SERVICE_ACTION = "com.centerm.smartpos.service.MANAGER_SERVICE";
    public static final String MANAGER_SERVICE_PACKAGE = "com.centerm.smartposservice";

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // This runs again if the service restarts after dying, so a subclass may be handed a
            // new manager more than once.
            onDeviceConnected(AidlDeviceManager.Stub.asInterface(service));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindService();
    }

    public void bindService() {
        Intent intent = new Intent(MANAGER_SERVICE_ACTION);
        // Setting the package makes the intent explicit, which bindService requires from Android 5
        // on; an implicit intent makes it throw.
        intent.setPackage(MANAGER_SERVICE_PACKAGE);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onDeviceConnected(AidlDeviceManager deviceManager);
}
