/*
 * Listens for broadcasts with the action esenmsg.inf and copies their boolean isonline extra into
 * the shared online flag held by NetworkStateService.
 */
package com.mellavex.bi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mellavex.esenface.main.service.NetworkStateService;

class ReportActivityBroadcast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action=intent.getAction();
		if("esenmsg.inf".equals(action)){
			boolean isOnLine=intent.getExtras().getBoolean("isonline");
			NetworkStateService.setIsOnline(isOnLine);
		}
	}
	
}
