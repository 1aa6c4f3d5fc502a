/*
 * Sends one HTTP GET to the URL given as the first parameter on the AsyncTask background thread,
 * then shuts the client down. The response and any exception are discarded, and the result is
 * always null.
 */
package com.dortatro.cideasy;

import android.os.AsyncTask;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class httpAsync extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... params) {
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(params[0]);

            httpClient.execute(httpGet);
            httpClient.getConnectionManager().shutdown();

        } catch (Exception e) {
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {

    }
}
