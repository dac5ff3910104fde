/*
 * Stand-in for the Bluetooth service and the watch behind it (the host's part, not this app's).
 * It answers the app's control commands with the connection state and keeps what the watch
 * would have received; the weather client's sends with "ack" are acknowledged as the watch does.
 */
package host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

public class BtServiceStandIn extends BroadcastReceiver {
	static final String ACTION = "com.ralbeto.oclock.btservice.action.";
	static final String CONTROL = ACTION + "control";
	static final String SEND = ACTION + "send";
	static final String WEATHER_CLIENT = "com.ralbeto.oclock.client.weather";

	/** 0 disconnected, 1 connected, 2 waiting. */
	public int state = 0;
	public String deviceAddress;
	public final List<String> commands = new ArrayList<String>();
	public final List<Sent> received = new ArrayList<Sent>();

	public static class Sent {
		public final String client;
		public final byte[] data;
		public final byte[] icon;

		Sent(Intent intent) {
			client = intent.getStringExtra("client_name");
			data = intent.getByteArrayExtra("data");
			icon = intent.getByteArrayExtra("icon");
		}

		public String text() {
			return data == null ? null : new String(data);
		}
	}

	public static BtServiceStandIn register(Context context) {
		BtServiceStandIn service = new BtServiceStandIn();
		IntentFilter filter = new IntentFilter(CONTROL);
		filter.addAction(SEND);
		context.registerReceiver(service, filter);
		return service;
	}

	/** What the watch received for one client, oldest first. */
	public List<Sent> sentTo(String client) {
		List<Sent> list = new ArrayList<Sent>();
		for (Sent sent : received) {
			if (client.equals(sent.client)) {
				list.add(sent);
			}
		}
		return list;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (SEND.equals(intent.getAction())) {
			Sent sent = new Sent(intent);
			received.add(sent);
			if (intent.getBooleanExtra("ack", false) && WEATHER_CLIENT.equals(sent.client)) {
				context.sendBroadcast(new Intent(WEATHER_CLIENT));
			}
			return;
		}
		String command = intent.getStringExtra("command");
		command = command.substring((CONTROL + ".").length());
		commands.add(command);
		if (command.equals("doConnect") || command.equals("doBond.doConnect")) {
			deviceAddress = intent.getStringExtra("device_address");
			state = 1;
			answerState(context);
			context.sendBroadcast(new Intent(ACTION + "btdevice_connect"));
		} else if (command.equals("doDisconnect")) {
			state = 0;
			answerState(context);
			context.sendBroadcast(new Intent(ACTION + "btdevice_disconnect"));
		} else if (command.equals("getCurrentState")) {
			answerState(context);
		}
	}

	private void answerState(Context context) {
		Intent answer = new Intent(ACTION + "returnCurrentState");
		answer.putExtra("state", state);
		context.sendBroadcast(answer);
	}
}
