/*
 * Downloads a single file from a URL on a background thread to a fixed file under /sdcard/ and
 * reports the outcome with toasts. execute hands the URL to doInBackground. Its result, "Success"
 * or null, reaches onPostExecute on the main thread, which sets downloaded. install does nothing
 * until that flag is set, so it has to be called after onPostExecute has run.
 */
package com.ralbeto.oclock.oclockapps;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * @Describe API for downloading file
 */
public class DownloadManager extends AsyncTask<String, Void, String>{
    final String TAG = "DownloadManager";
    /**
     * Set in onPostExecute whether or not the download succeeded, so it marks a finished attempt
     * rather than a file that exists.
     */
    private boolean downloaded;
    private Context mContext;
    private String downloadFilePath;
    private boolean installOnceDownload = true;

    /**
     * @Describe Constructor
     * @param context 
     * @param installOnceDownload install apk after download if it is true
     */
    public DownloadManager(Context context, boolean installOnceDownload) {
        downloaded = false;
        mContext = context;
        // Joined below with "/FIH_01.apk", which gives a double slash that the file system treats
        // as one.
        downloadFilePath = "/sdcard/";
        this.installOnceDownload = installOnceDownload;
    }

    @Override
    protected String doInBackground(String... urls) {
        // When offline it returns null without a toast here; onPostExecute then shows the failure
        // toast.
        if(!isOnline())
            return null;
        try {
            // Only the first argument is used. Calling with none throws
            // ArrayIndexOutOfBoundsException, which the catch below turns into a null result.
            URL url = new URL(urls[0]);
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.connect();
            int status = urlConnection.getResponseCode();
            // This is -1 when the server sends no length. It is only logged and does not limit the
            // copy.
            int fileLength = urlConnection.getContentLength();
            Log.e(TAG, "status: " + status);
            Log.e(TAG, "fileLength: " + fileLength);
            if (status == HttpURLConnection.HTTP_OK) {
                // download file
                InputStream input = new BufferedInputStream(url.openStream());
                OutputStream output = new FileOutputStream(downloadFilePath+"/FIH_01.apk");
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                // Copies in 1 KiB chunks until read returns -1 at end of stream. The file is
                // opened without append, so an earlier download is overwritten.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();

                return "Success";
            }else {
                // doInBackground runs on a worker thread without a Looper, so the toast is posted
                // to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Toast.makeText(mContext, "Not Found", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }catch(Exception e) {
            // Any exception, such as a malformed URL, an I/O error or a failed write, is printed
            // and ends in a null result and the failure toast.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs on the main thread after doInBackground, so the toasts here can be shown directly.
     */
    @Override
    protected void onPostExecute(String result) {
        String msgOk;

        if(result == "Success") {
            msgOk = "Download completely in "+downloadFilePath;
            Toast.makeText(mContext, msgOk, Toast.LENGTH_LONG).show();
        }else {
            Toast.makeText(mContext, "Failed to download...", Toast.LENGTH_LONG).show();
        }
        downloaded = true;
   }

    /** check whether the network is online
     *  Note: need add <uses-permission android:name="android.permission.ACCESS_NETWORK_STATE"> to Manifest.xml
     *  @return the network is online or not
     */
    protected boolean isOnline(){
        boolean isOnline = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when there is no active network. The resulting
            // NullPointerException is swallowed, so the method reports offline.
            isOnline = cm.getActiveNetworkInfo().isConnectedOrConnecting();
        }catch(Exception e) {
        }
        return isOnline;
    }

    protected void install() {
        Log.e(TAG, " install()");
        if(downloaded){
            String newApkPath = downloadFilePath+"/FIH_01.apk";
            Uri fileLoc =  Uri.fromFile(new File(newApkPath));
            Intent installIntent = new Intent(Intent.ACTION_VIEW);

            // The APK MIME type makes the system route the ACTION_VIEW intent to the package
            // installer.
            installIntent.setDataAndType(fileLoc, "application/vnd.android.package-archive");
            mContext.startActivity(installIntent);
        }
    }
}
