/*
 * Relays phone call events to a watch over broadcasts and carries out call requests that come back
 * from it. The service keeps the previous call state in mCallState. CallStateListener compares
 * each new state with it and picks a transition action. For ringing transitions it also looks up
 * the caller's name and photo. It then broadcasts one SEND_ACTION intent holding the action name,
 * the text as bytes and the icon bytes. In the other direction, RceiverFromWatch accepts answer,
 * hang-up and dial requests and passes them to answerCall, endCall and makeTheCall; both are
 * registered in onCreate and removed in onDestroy.
 */
package com.ralbeto.oclock.phoneStatus;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import com.android.internal.telephony.ITelephony;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

public class PhoneStatusService extends Service {   
	/**
	 * Extra keys of every outgoing broadcast: the transition or action name, the text payload
	 * encoded with the platform default charset, and the PNG icon bytes.
	 */
	protected static final String CLIENT_FIELD = "client_name";
	protected static final String DATA_FIELD_DATA = "data";
	protected static final String DATA_FIELD_ICON = "icon";
	/**
	 * All outgoing messages share this one action and differ only in the CLIENT_FIELD extra.
	 */
	protected static final String SEND_ACTION = "com.ralbeto.oclock.btservice.action.send";
	/**
	 * Incoming request to answer a ringing call; registered in onCreate together with hangupCall
	 * and makeTheCall.
	 */
	protected static final String CLIENT_NAME_ansCall = "com.ralbeto.oclock.phoneCall.ansCall";
	protected static final String CLIENT_NAME_CONNECT = "com.ralbeto.oclock.btservice.action.btdevice_connect";
	protected static final String CLIENT_NAME_DISCONNECT = "com.ralbeto.oclock.btservice.action.btdevice_disconnect";
	/**
	 * One value per call-state transition, named previous_TO_new; the listener puts one of these
	 * in CLIENT_FIELD.
	 */
	protected static final String CLIENT_NAME_IDLE_TO_OFFHOOK = "com.ralbeto.oclock.phoneStatus.IDLE_TO_OFFHOOK";
	protected static final String CLIENT_NAME_IDLE_TO_RINGING = "com.ralbeto.oclock.phoneStatus.IDLE_TO_RINGING";
	protected static final String CLIENT_NAME_OFFHOOK_TO_IDLE = "com.ralbeto.oclock.phoneStatus.OFFHOOK_TO_IDLE";
	protected static final String CLIENT_NAME_OFFHOOK_TO_RINGING = "com.ralbeto.oclock.phoneStatus.OFFHOOK_TO_RINGING";
	protected static final String CLIENT_NAME_RINGING_TO_IDLE = "com.ralbeto.oclock.phoneStatus.RINGING_TO_IDLE";
	protected static final String CLIENT_NAME_RINGING_TO_OFFHOOK = "com.ralbeto.oclock.phoneStatus.RINGING_TO_OFFHOOK";
	protected static final String CLIENT_NAME_hangupCall = "com.ralbeto.oclock.phoneCall.hangupCall";
	protected static final String CLIENT_NAME_makeTheCall = "com.ralbeto.oclock.phoneCall.makeTheCall";
	// Held only by apps signed like this one: the Bluetooth service that talks to the watch.
	protected static final String WATCH_PERMISSION = "com.ralbeto.oclock.permission.WATCH";
	
	/**
	 * Resolved at runtime to the simple class name; used when endCall and makeTheCall log
	 * failures.
	 */
	private String TAG = this.getClass().getSimpleName();
    /**
     * Written by getContactPeople: the decoded contact photo and its 250x250 copy, which stay in
     * these fields until the next lookup with a photo.
     */
    Bitmap bitmap = null;
    Bitmap resized = null;
    /**
     * Call state from the previous callback, seeded from getCallState in onCreate so the first
     * change is compared with the real starting state rather than the int default.
     */
    private int mCallState;
    private TelephonyManager mTelephonyManager;
    CallStateListener mCallStateListener;
    private static final boolean DBG = false;
    private RceiverFromWatch rceiverFromWatch;
    
    @Override
    public IBinder onBind( Intent intent ) {
        // Started, never bound: the service runs because init calls startService.
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        mCallStateListener = new CallStateListener( this );
        mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// If registration reports the current state at once, it equals mCallState, no transition
		// branch matches, and nothing is sent.
		mCallState = mTelephonyManager.getCallState();
        mTelephonyManager.listen( mCallStateListener, PhoneStateListener.LISTEN_CALL_STATE );
        
        rceiverFromWatch = new RceiverFromWatch();
		IntentFilter filterFromWatch = new IntentFilter();
		filterFromWatch.addAction(CLIENT_NAME_ansCall);
		filterFromWatch.addAction(CLIENT_NAME_hangupCall);
		filterFromWatch.addAction(CLIENT_NAME_makeTheCall);
		// With a permission argument, only senders holding WATCH_PERMISSION reach this receiver;
		// the null scheduler runs onReceive on the main thread.
		registerReceiver(rceiverFromWatch, filterFromWatch, WATCH_PERMISSION, null); //register receiver to receive request from watch
    }
    
    /**
     * Repeated calls reuse the running instance, since onCreate runs once per service instance, so
     * the listener and receiver are not registered twice.
     */
    public static void init( Context c ) {  	
       	c.startService( new Intent( c, PhoneStatusService.class ) );
       	Log.d("Service enabled", "Service enabled: " + "true");  	
    }
    
    @Override
    public void onDestroy() {
     	// Both registrations are removed before super.onDestroy so no callbacks arrive for a
     	// destroyed service.
     	mTelephonyManager.listen( mCallStateListener, PhoneStateListener.LISTEN_NONE );
     	unregisterReceiver(rceiverFromWatch);
        super.onDestroy();        
    }
    
    /**
     * Inner class: it reads and writes the service's mCallState, bitmap and resized fields.
     */
    private final class CallStateListener extends PhoneStateListener {
    	Context context;

        public CallStateListener( Context context ) {
            this.context = context;
        }
        
        /**
         * Reacts to transitions, not states: the switch tests the previous state, each if tests
         * the new one, and mCallState is updated only afterwards. For example, previous RINGING
         * with new OFFHOOK sends RINGING_TO_OFFHOOK with text OFFHOOK. Previous RINGING with new
         * IDLE sends MISSED_CALL for any ringing that ends without going off hook.
         */
        public void onCallStateChanged(int state, String incomingNumber){
        	String CLIENT_NAME;
        	String data_temp; 
        	String phoneContact;
        	byte[] icondata;
            super.onCallStateChanged(state, incomingNumber);
            
            switch (mCallState) {
    		case TelephonyManager.CALL_STATE_IDLE:
    			
    			if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
    				CLIENT_NAME = CLIENT_NAME_IDLE_TO_OFFHOOK;
    				data_temp = "OUTGOING CALL";
    				icondata = null;
    				// Outgoing calls get no contact lookup, so the icon extra is null.
    				sendToWatch(CLIENT_NAME, data_temp, icondata);
    	            
    			}
    			else if (state == TelephonyManager.CALL_STATE_RINGING) {        	
    				// new incoming call 
    				Log.d("state", "idle --> ringing = new incoming call");
    				// The text becomes name, newline, number; with no matching contact the name is
    				// null and concatenation yields, for number 5551234, "null\n5551234".
    				ContactPeople con = getContactPeople(context, incomingNumber);
    				phoneContact = con.info;
    				icondata = con.icon;
    				CLIENT_NAME = CLIENT_NAME_IDLE_TO_RINGING;
     				data_temp = phoneContact+"\n"+incomingNumber;
    				sendToWatch(CLIENT_NAME, data_temp, icondata);
    				
    			}
    			break;
    		    		
    		case TelephonyManager.CALL_STATE_RINGING:
    			
    			if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
    				// received call
    				Log.d("state", "ringing --> off hook = received");
    				CLIENT_NAME = CLIENT_NAME_RINGING_TO_OFFHOOK;
    				data_temp = "OFFHOOK";
    				icondata = null;
    				sendToWatch(CLIENT_NAME, data_temp, icondata);
    				
    			}
    			else if (state == TelephonyManager.CALL_STATE_IDLE) { 
    				// or missed call 
    				Log.d("state", "ringing --> idle = missed call");
    				CLIENT_NAME = CLIENT_NAME_RINGING_TO_IDLE;
    				data_temp = "MISSED_CALL";
    				icondata = null;
    				sendToWatch(CLIENT_NAME, data_temp, icondata);
    			}
    			
    			break;
    			
    		case TelephonyManager.CALL_STATE_OFFHOOK: 
    			
    			if (state == TelephonyManager.CALL_STATE_IDLE) {
    				// or disconnected
    				Log.d("state", "off hook --> idle  = disconnected");
    				CLIENT_NAME = CLIENT_NAME_OFFHOOK_TO_IDLE;
    				data_temp = "IDLE";
    				icondata = null;
    				sendToWatch(CLIENT_NAME, data_temp, icondata);
    				
    			}
    			else if (state == TelephonyManager.CALL_STATE_RINGING) {
    				// another incoming call waiting 
    				Log.d("state", "off hook --> ringing = another call waiting");	
    				// Same lookup and payload shape as a new incoming call, told apart only by the
    				// OFFHOOK_TO_RINGING action name.
    				ContactPeople con = getContactPeople(context, incomingNumber);
    				phoneContact = con.info;
    				icondata = con.icon;
    				CLIENT_NAME = CLIENT_NAME_OFFHOOK_TO_RINGING;
     				data_temp = phoneContact+"\n"+incomingNumber;
    				sendToWatch(CLIENT_NAME, data_temp, icondata);
    			}	
    			
    			Log.d("CALL_STATE_OFFHOOK", String.valueOf(state));
				break;
                default:
                                   }
            
            // Recorded after dispatch so the next callback compares against this state; a repeat
            // of the same state matches no branch and sends nothing.
            mCallState = state;
            
        }
        
        /**
         * FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach an app that is in the stopped
         * state, and the permission limits delivery to receivers holding WATCH_PERMISSION.
         */
        public void sendToWatch(String client_name, String data_temp, byte[] icon_data){
  
    		byte[] data = data_temp.getBytes();
    	
    		Intent sendDataIntent = new Intent();
    		sendDataIntent.setAction(SEND_ACTION);
    		sendDataIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
    		sendDataIntent.putExtra(CLIENT_FIELD, client_name);
    		sendDataIntent.putExtra(DATA_FIELD_DATA, data);
    		sendDataIntent.putExtra(DATA_FIELD_ICON, icon_data); 
    		
    		context.sendBroadcast(sendDataIntent, WATCH_PERMISSION);

        }
        
        /**
         * Takes the first PhoneLookup match's name and, if it has a photo, encodes it as a 250x250
         * PNG. With no match, name is null and icon is an empty array, because baos was never
         * written.
         */
        public ContactPeople getContactPeople(Context context, String incomingNumber){
 			
        	ContentResolver contentResolver = context.getContentResolver();
        	ByteArrayOutputStream baos = new ByteArrayOutputStream ();
        	String name;
        	name = null;
        	
        	String[] projection = {Contacts._ID,
  				  Contacts.DISPLAY_NAME,
				  Contacts.LOOKUP_KEY,
				  Contacts.PHOTO_ID};
        	
        	// The filter URI already narrows the lookup to the number; the selection adds an
        	// equality test on PhoneLookup.NUMBER.
        	Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, 
        			Uri.encode(incomingNumber));
        	Cursor cursor = contentResolver.query(uri, 
        			projection, PhoneLookup.NUMBER+ " = ?",
				new String[] {incomingNumber}, null);
        	
        	// When several contacts share the number, only the first row is used.
        	if (cursor.getCount() != 0){
				cursor.moveToFirst();				
				name = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
				long photoid = cursor.getLong(cursor.getColumnIndex(PhoneLookup.PHOTO_ID));
				long contactid = cursor.getLong(cursor.getColumnIndex(PhoneLookup._ID));

				// A null PHOTO_ID reads as 0 from getLong, so contacts without a photo leave the
				// icon empty.
				if (photoid > 0) {				
					// The photo is opened by contact id, and the final true asks for the
					// high-resolution photo when one exists.
					Uri photoUri = ContentUris.withAppendedId(
							Contacts.CONTENT_URI, contactid);
					InputStream input = Contacts.openContactPhotoInputStream(
							contentResolver, photoUri, true);
					bitmap = BitmapFactory.decodeStream(input);
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Scaled to exactly 250x250 whatever the aspect ratio; PNG is lossless, so the
					// quality value 80 has no effect.
					resized = Bitmap.createScaledBitmap(bitmap, 250, 250, true);
					resized.compress(Bitmap.CompressFormat.PNG, 80, baos);
				}				
			}
        	// Reached on both the match and the no-match path, so the cursor is always closed.
        	cursor.close();	
        	
        	ContactPeople contact = new ContactPeople();
			contact.info = name;
			// Replaces the 51200-byte array from the constructor, so the returned icon is exactly
			// the PNG bytes or empty.
			contact.icon = baos.toByteArray();

			return contact;	
        	
        }
    
        /**
         * Holds one lookup result; its private fields are still read directly by the enclosing
         * classes.
         */
        public class ContactPeople {
    		private String info;
    		private byte[] icon;    
       
    		public ContactPeople() {
    			info = null;
        		icon = new byte[51200];
    		}
    	}
        
    }
    
    /**
     * Every request carries a data extra decoded to a String, but only makeTheCall uses that text,
     * as the number to dial.
     */
    class RceiverFromWatch extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			byte[] data;
			String s;
			
			// The three actions are distinct strings, so each broadcast runs at most one branch.
			if(CLIENT_NAME_ansCall.equals(intent.getAction())) {
				
				data = intent.getByteArrayExtra("data");
				s = new String(data);
				answerCall(context);		
			}
			
			if(CLIENT_NAME_hangupCall.equals(intent.getAction())) {				
					
				data = intent.getByteArrayExtra("data");
				s = new String(data);
				endCall();			
			}	
			
			if(CLIENT_NAME_makeTheCall.equals(intent.getAction())) {
				data = intent.getByteArrayExtra("data");
				s = new String(data);
				// The text is appended to tel: unchanged; for example, the bytes of "5551234" dial
				// tel:5551234.
				makeTheCall(context, s);		
			}				
		}
	}
    
    /**
     * Answers by imitating a headset button instead of calling telephony directly. On Jelly Bean
     * and later it sends a single HEADSETHOOK key-up media-button broadcast. On older versions it
     * reports a headset plugged in, presses and releases the hook key, and then reports the
     * headset unplugged, in that order. Each broadcast is limited to receivers holding
     * CALL_PRIVILEGED, and any exception is printed and swallowed.
     */
    public static synchronized void answerCall(Context context) {
    	try{
    	
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
    		KeyEvent keyEvent;
			Intent meidaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			keyEvent = new KeyEvent(KeyEvent.ACTION_UP,
					KeyEvent.KEYCODE_HEADSETHOOK);
			meidaButtonIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
			context.sendOrderedBroadcast(meidaButtonIntent,
					"android.permission.CALL_PRIVILEGED");
		}
    	else{
    		// simulate a short press on the HEADSETHOOK key.
    		
    		Intent headsetPlugIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
			// Delivered only to dynamically registered receivers; state 1 reports the headset as
			// plugged in, with a microphone.
			headsetPlugIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
			headsetPlugIntent.putExtra("state", 1);
			headsetPlugIntent.putExtra("microphone", 1);
			headsetPlugIntent.putExtra("name", "Headset");
			context.sendOrderedBroadcast(headsetPlugIntent,
					"android.permission.CALL_PRIVILEGED");

			Intent buttonDownIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			KeyEvent buttonDownEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_HEADSETHOOK);
			buttonDownIntent.putExtra(Intent.EXTRA_KEY_EVENT, buttonDownEvent);
			context.sendOrderedBroadcast(buttonDownIntent,
					"android.permission.CALL_PRIVILEGED");

			Intent buttonUpIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			KeyEvent buttonUpEvent = new KeyEvent(KeyEvent.ACTION_UP,
					KeyEvent.KEYCODE_HEADSETHOOK);
			buttonUpIntent.putExtra(Intent.EXTRA_KEY_EVENT, buttonUpEvent);
			context.sendOrderedBroadcast(buttonUpIntent,
					"android.permission.CALL_PRIVILEGED");

			// Reports the headset unplugged again with state 0 so the simulated plug does not
			// outlast the key press.
			Intent headsetUnplugIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
			headsetUnplugIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
			headsetUnplugIntent.putExtra("state", 0);
			headsetUnplugIntent.putExtra("microphone", 1);
			headsetUnplugIntent.putExtra("name", "Headset");
			context.sendOrderedBroadcast(headsetUnplugIntent,
					"android.permission.CALL_PRIVILEGED");
    	}
    	}catch (Exception e) {
			e.printStackTrace();
		}    	
    }

    /**
     * Reaches the non-public getITelephony method of TelephonyManager by reflection and calls
     * endCall on the interface it returns. Any failure, including the method being absent, is
     * logged and swallowed.
     */
    private void endCall() {
    	Class<TelephonyManager> c = TelephonyManager.class;
    	try {
        	Method getITelephonyMethod = c.getDeclaredMethod("getITelephony");
        	// Needed because getITelephony is not public; without it invoke throws
        	// IllegalAccessException.
        	getITelephonyMethod.setAccessible(true);
        	ITelephony iTelephony = (ITelephony) getITelephonyMethod
        						.invoke(mTelephonyManager);
        	iTelephony.endCall();
        } catch (Exception e) {
        	Log.e(TAG, "Fail to answer ring call.", e);
        	e.printStackTrace();
        }    	
    	
    }
      
    /**
     * ACTION_CALL places the call directly without a dialer confirmation and needs the CALL_PHONE
     * permission; a failure is logged instead of thrown.
     */
    private void makeTheCall(Context context, String number){
	    try {	 
	        String uri = "tel:";
	        uri = uri + number;
	        Intent callIntent = new Intent(Intent.ACTION_CALL);
	           
	        // Required when starting an activity from a non-activity context such as this
	        // receiver's.
	        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        
	        callIntent.setData (Uri.parse(uri));
	        context.startActivity(callIntent);
	       
	    } catch (Exception e) {
	    	Log.e(TAG, "Your call has failed...", e);
	    	e.printStackTrace();
	    }
	 
    }
}
