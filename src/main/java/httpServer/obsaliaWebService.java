package httpServer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class obsaliaWebService extends Service 
{
	public static final int PORT = 43721;
	public static final String WEBROOT ="/";
	
	private obsaliaWebServiceFactory webServiceFactory;

	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}


	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		webServiceFactory = new obsaliaWebServiceFactory( PORT, WEBROOT );
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// 服务再次启动时线程已在运行，只启动一次
		if( webServiceFactory.getState()==Thread.State.NEW )
		{
			webServiceFactory.setDaemon(true);
			webServiceFactory.start();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() 
	{
		webServiceFactory.close();
		super.onDestroy();
	}
	
}
