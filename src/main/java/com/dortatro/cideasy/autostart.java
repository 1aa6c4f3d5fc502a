package com.dortatro.cideasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Toast;

/**
 * When ServiceisStatus is true, which is the default when unset, it starts MainActivity in a new
 * task. Exceptions are printed and swallowed.
 */
public class autostart extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

        try {
            Toast.makeText(context, "Acme Register CallerID Service Starting", Toast.LENGTH_LONG).show();
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
            boolean  status = prefs.getBoolean("ServiceisStatus",true);
            if(status){
                Intent activityIntent = new Intent(context, MainActivity.class);
                // A receiver's context starts an activity only in a new task.
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                    context.startActivity(activityIntent);
                }else{
                    context.startActivity(activityIntent);
                    Toast.makeText(context, "Acme Register CallerID Service Started", Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
