/*
 * Shows the settings form and the caller ID log, and owns the bridge for its own lifetime.
 * onCreate asks for runtime permissions and loads CompanyID and NCID from the shared preferences
 * into two fields. It wires the save, clear and reset buttons and creates the CidEasyBridge, which
 * writes into the same log TextView. onDestroy disconnects the bridge.
 */
package com.dortatro.cideasy;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class MainActivity extends Activity {
    CidEasyBridge ceBridge;
    Button btnSave;
    EditText text_ncid;
    EditText text_companyid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check for permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

            // The request is asynchronous and its result is not handled; setup continues at once,
            // whether or not anything is granted.
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET, Manifest.permission.RECEIVE_BOOT_COMPLETED}, 0);
            }

        // initialize layout components.
        setContentView(R.layout.activity_main);

        btnSave = findViewById(R.id.btnSave);
        text_ncid = findViewById(R.id.text_ncid);
        text_companyid = findViewById(R.id.text_companyid);

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Keys that were never saved show as empty fields.
        text_companyid.setText(prefs.getString("CompanyID",""));
        text_ncid.setText(prefs.getString("NCID",""));

        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });

        // Created after setContentView, because the bridge's constructor looks up R.id.textView
        // through this activity.
        ceBridge = new CidEasyBridge(this);
        textView = findViewById(R.id.textView);

        btnClear = findViewById(R.id.btnClear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textView.setText("");
            }
        });

        btnReset = findViewById(R.id.btnReset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reconnect blocks this thread for a second. Its log line is appended at once,
                // since runOnUiThread called from the main thread runs immediately, so the setText
                // below clears that line and leaves only the toast.
                ceBridge.Reconnect();
                textView.setText("");
            }
        });
    }

    private void save() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();


        editor.putString("CompanyID", text_companyid.getText().toString());
        editor.putString("NCID", text_ncid.getText().toString());
        // commit writes synchronously, so the bridge sees the new values at the next received
        // number.
        editor.commit();
        Toast.makeText(getApplicationContext(), "Kaydedildi", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy so that the receivers registered on this activity are
        // removed before it is torn down; otherwise the system reports them as leaked.
        ceBridge.Disconnect();
        super.onDestroy();
    }

    private Button btnClear, btnReset;
    private TextView textView;


}
