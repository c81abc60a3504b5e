/*
 * Shows the VPN state kept in PreferenceStore on a Quick Settings tile and toggles it on click.
 * onBind requests a listening callback, and onStartListening maps the quick-settings flag and the
 * stored status onto the tile. A click runs handleToggle, after an unlock prompt if the device is
 * locked, and handleToggle sends either a stop or a start PendingIntent built by
 * NotificationHelper.
 */
package dev.soldavo.android.melnovel.quicksetting;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;
import android.widget.Toast;

import dev.soldavo.android.melnovel.lite.R;

import app.melnovel.support.DialogUtils;
import app.melnovel.support.NotificationHelper;
import app.melnovel.support.NetworkUtils;
import app.melnovel.support.PreferenceStore;
import ui.listener.ErrorLogger;

public class XTileService extends TileService {
    public static final int DEFAULT_VALUE = 0;
    public PreferenceStore stateManager;

    public XTileService() {
        Log.d("jdoe_melnovel", "XTileService:init");
        stateManager = new PreferenceStore(this);
    }

    public final void handleToggle() {
        // Status 1 is the value onStartListening shows as an active tile, so clicking an active
        // tile sends the stop intent and any other status sends the start intent.
        if (stateManager.getVpnStatus() == 1) {
            try {
                // The notification panel is collapsed only when always-on VPN is both supported
                // and enabled, and the same flag is passed on to the stop intent.
                boolean isAlwaysOn = NetworkUtils.isAlwaysOnSupported() && NetworkUtils.isAlwaysOnVpnEnabled(this);
                if (isAlwaysOn) {
                    DialogUtils.closeNotificationPanel(this);
                }
                // send() can throw, for example when the PendingIntent has been cancelled; the
                // error is only logged and nothing else changes.
                NotificationHelper.stopVpnIntent(this, 3, isAlwaysOn).send();
            } catch (Exception e) {
                Log.e("jdoe_melnovel", "XTileService:" + "handleToggle: stop: " + e);
            }
        } else {
            try {
                NotificationHelper
                        .startVpnIntent(this, 2, false)
                        .send();
            } catch (Exception e) {
                Log.e("jdoe_melnovel", "XTileService:" + "handleToggle: start: " + e);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("jdoe_melnovel", "XTileService:onBind");
        // Requesting listening state makes the system call onStartListening, so the tile is
        // refreshed each time the service is bound.
        requestTileUpdate(this);
        return super.onBind(intent);
    }

    @Override
    public void onClick() {
        super.onClick();
        Log.d("jdoe_melnovel", "XTileService:onClick");
        // unlockAndRun asks the user to unlock first and runs the toggle only afterwards, so the
        // VPN cannot be switched from a locked device.
        if (this.isLocked()) {
            Log.e("jdoe_melnovel", "XTileService:onClick: locked");
            unlockAndRun(new Runnable() {
                @Override
                public void run() {
                    handleToggle();
                }
            });
        } else {
            handleToggle();
        }
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        Tile tile = getQsTile();
        if (tile == null) return;

        // With quick settings off, the tile is unavailable whatever the status is; otherwise
        // status 1 gives active, 4 gives unavailable and anything else gives inactive.
        if (stateManager.isQuickSettings()) {
            int status = stateManager.getVpnStatus();
            Log.d("jdoe_melnovel", "XTileService:onStartListening: status=" + status);
            if (status == 1) {
                tile.setState(Tile.STATE_ACTIVE);
            } else if (status == 4) {
                tile.setState(Tile.STATE_UNAVAILABLE);
            } else {
                tile.setState(Tile.STATE_INACTIVE);
            }
        } else {
            Log.d("jdoe_melnovel", "XTileService:onStartListening: disabled");
            tile.setState(Tile.STATE_UNAVAILABLE);
        }
        // The states set above reach the system UI only through updateTile.
        tile.updateTile();
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        Log.d("jdoe_melnovel", "XTileService:onTileAdded");
        boolean purchased = stateManager.isPurchasedQuickSettings();
        if (!purchased) {
            String msg = String.format(getString(R.string.please_go_to_settings_to_buy_this_feature), getString(R.string.quick_toggle_tile));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any exception from requesting listening state is logged and swallowed, so callers need no
     * error handling.
     */
    public static void requestTileUpdate(Context context) {
        try {
            ComponentName componentName = new ComponentName(context, XTileService.class);
            TileService.requestListeningState(context, componentName);
        } catch (Exception e) {
            ErrorLogger.logError("XTileService:", "requestTileUpdate: ", e, "jdoe_melnovel");
        }
    }
}
