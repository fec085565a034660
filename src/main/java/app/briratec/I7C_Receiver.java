package app.briratec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.briratec.v2.interfaces.AdEventsHandler;

public class I7C_Receiver extends BroadcastReceiver {
	
	private AdEventsHandler adEventsHandler;

	public I7C_Receiver(){
		
	}
	public I7C_Receiver(AdEventsHandler adEventsHandler) {
		this.adEventsHandler = adEventsHandler;
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Only broadcasts whose type extra is 2 reach the handler, which gets the message extra. A
		// broadcast without extras, or a receiver built without a handler, is ignored.
		if(intent.getIntExtra("type", 0) == 2 && adEventsHandler!=null)
			adEventsHandler.onAdPublished(intent.getStringExtra("message"));
		
	}

}
