/*
 * Forwards status-bar notification posts and removals to the watch's Bluetooth service as
 * broadcasts. A posted notification becomes a text message built from its ID, ticker text and
 * EXTRA_TEXT. The posting app's icon is rendered to PNG bytes and sent with that message in one
 * SEND_ACTION intent. A removal sends only the ID. Both broadcasts reach only receivers holding
 * WATCH_PERMISSION. onCreate must run before any post, because the icon lookup uses the mContext
 * it sets.
 */
package com.ralbeto.oclock.client.notification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.io.ByteArrayOutputStream;

public class NLService extends NotificationListenerService {

    /**
     * Taken from the runtime class, so a subclass logs under its own simple name.
     */
    private String TAG = this.getClass().getSimpleName();
    /**
     * Gates only the lifecycle logs; the icon and filter logs below are written regardless.
     */
    private static final boolean DBG = true;

    /**
     * Post and removal broadcasts share this action, so a receiver tells them apart by the message
     * prefix in DATA_FIELD.
     */
    protected static final String SEND_ACTION = "com.ralbeto.oclock.btservice.action.send";

    protected static final String CLIENT_NAME = "com.ralbeto.oclock.client.notification.send";
    protected static final String CLIENT_NAME1 = "com.ralbeto.oclock.client.notification.string";
    protected static final String CLIENT_NAME2 = "com.ralbeto.oclock.client.notification.icon";
    protected static final String CLIENT_FIELD = "client_name";
    protected static final String DATA_FIELD = "data";
    protected static final String ICON_FIELD = "icon";
    // Held only by apps signed like this one: the Bluetooth service that talks to the watch.
    protected static final String WATCH_PERMISSION = "com.ralbeto.oclock.permission.WATCH";


    private Context mContext;
    /**
     * Overwritten on every post, so its value only means something within one onNotificationPosted
     * call.
     */
    private Drawable mIcon;
    @Override
    public void onCreate() {
        if (DBG) Log.i(TAG, "**********  onCreate");
        super.onCreate();
        mContext = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        if(DBG) Log.i(TAG,"**********  onNotificationPosted, ID = "+ sbn.getId()+", package = "+sbn.getPackageName() );

        // String.valueOf turns a null CharSequence into the text "null", so a notification without
        // EXTRA_TEXT is sent with that word instead of failing.
        String data_temp = String.valueOf(sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        // The same conversion lets the dialer filter below compare a missing ticker against the
        // string "null".
        String data_filter = String.valueOf(sbn.getNotification().tickerText);

        // Example: ID 7, ticker "Hi", text "Body" gives "NotificationPosted ,7;Hi;Body", with a
        // space before the comma that the removal message lacks.
        String message = "NotificationPosted ,"+sbn.getId()+";"+sbn.getNotification().tickerText+";"+data_temp;

        // Dialer notifications with no ticker text are dropped, and nothing is broadcast for them.
        if (sbn.getPackageName().equals("com.google.android.dialer") && data_filter.equals("null")){
            Log.i(TAG,"onNotificationPosted: filter incoming call" ); 
        }else{
            byte[] messageData = message.getBytes();

            // load the notification icon from the posting package
            try {
                // The icon field is a resource id inside the posting package, so it has to be
                // resolved through that package's own Context and resources.
                Context remotePackageContext = mContext.createPackageContext(sbn.getPackageName(), 0);
                mIcon = remotePackageContext.getResources().getDrawable(sbn.getNotification().icon);

                Log.i(TAG,"Get Notification icon = "+mIcon);
            } catch (Exception e) {
                // Any failure, such as an unknown package or a missing resource, falls back to the
                // system default activity icon, so a bitmap is always produced.
                Log.e(TAG, "Get icon error, "+e);
                mIcon = getPackageManager().getDefaultActivityIcon();
            }
            
            // icon to bitmap
            Bitmap bitmap = NLService.drawableToBitmap(mIcon);

            // bitmap to byte[]
            ByteArrayOutputStream baos = new ByteArrayOutputStream();            
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            Log.i(TAG,"JaneDoe: bitmap.w = "+bitmap.getWidth());
            Log.i(TAG,"JaneDoe: bitmap.h = "+bitmap.getHeight());
            byte[] iconData = baos.toByteArray();

            Intent sendDataIntent = new Intent();
            sendDataIntent.setAction(SEND_ACTION);
            // Lets the broadcast reach packages that are stopped, such as apps never launched or
            // force-stopped.
            sendDataIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

            // add notification string data
            sendDataIntent.putExtra(CLIENT_FIELD, CLIENT_NAME);
            sendDataIntent.putExtra(DATA_FIELD, messageData);

            // add notification icon data
            sendDataIntent.putExtra(ICON_FIELD, iconData);

            sendBroadcast(sendDataIntent, WATCH_PERMISSION);
        }

    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {


        if (DBG) Log.i(TAG, "********** onNOtificationRemoved, ID = " + sbn.getId());

        // Example: ID 7 gives "NotificationRemoved,7". No icon extra is attached on removal.
        String message = "NotificationRemoved," + sbn.getId();
        byte[] messageData = message.getBytes();

        Intent sendDataIntent = new Intent();
        sendDataIntent.setAction(SEND_ACTION);
        sendDataIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendDataIntent.putExtra(CLIENT_FIELD, CLIENT_NAME);
        sendDataIntent.putExtra(DATA_FIELD, messageData);

        sendBroadcast(sendDataIntent, WATCH_PERMISSION);
    }

    /**
     * Draws the drawable at its intrinsic size into a new bitmap. It uses ARGB_8888 when the
     * drawable is not opaque, so transparency survives, and RGB_565 otherwise. A drawable with no
     * intrinsic size reports -1, which createBitmap rejects.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h,
                drawable.getOpacity() != PixelFormat.OPAQUE
                        ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // draw paints within the bounds, so they must match the bitmap for the image to fill it.
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }
}
