package com.dortatro.cideasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Toast;

/**
 * When ServiceisStatus is true, which is the default when unset, it starts MainActivity through
 * the service calls. Exceptions are printed and swallowed.
 */
public class autostart extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

        try {
            Toast.makeText(context, "Acme Register CallerID Service Starting", Toast.LENGTH_LONG).show();
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
            boolean  status = prefs.getBoolean("ServiceisStatus",true);
            if(status){
                Intent mServiceIntent = new Intent(context, MainActivity.class);
                // startForegroundService exists only from API 26 (Android O).
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                    context.startForegroundService(mServiceIntent);
                }else{
                    context.startService(mServiceIntent);
                    Toast.makeText(context, "Acme Register CallerID Service Started", Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
