package apps.rwx.ringflash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Hands the call state of each phone state broadcast on to MyService.
 */
public class MyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, MyService.class);
        service.putExtra("state", intent.getStringExtra(TelephonyManager.EXTRA_STATE));
        context.startService(service);
    }

}
