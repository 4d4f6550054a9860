/*
 * Bound service whose binder only hands back the running CSyncMonitor, so a bound client can call
 * it directly.
 */
package com.obsalia.gamecommunity.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class CSyncMonitor extends Service {
	private CSyncMonitorBinder syncMonitorBinder = new CSyncMonitorBinder();

	@Override
	public IBinder onBind(Intent intent) { return syncMonitorBinder; }

	public class CSyncMonitorBinder extends Binder {
		public CSyncMonitor getService() { return CSyncMonitor.this; }
	}
}
