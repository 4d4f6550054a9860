package httpServer;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class obsaliaWebServer 
{
	private Context m_srcContent;
	private Intent m_intentWorker;
	public obsaliaWebServer(Context context)
	{
		m_srcContent = context;
	}
	
	public void startWebServer()
	{
		if( m_srcContent!=null )
		{
			if( !isWorked( m_srcContent, obsaliaWebService.class.getName() ) )
			{
				m_intentWorker =  new Intent( m_srcContent, obsaliaWebService.class );
				m_srcContent.startService( m_intentWorker );
			}
		}
	}
	
	public void stopWebServer()
	{
		if( m_srcContent!=null && m_intentWorker!=null )
		{
			if( isWorked( m_srcContent, obsaliaWebService.class.getName() ) )
				m_srcContent.stopService( m_intentWorker );
		}
	}
	
	public static boolean isWorked(Context context,String className)
	{
		ActivityManager myManager=(ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runningService = myManager.getRunningServices(Integer.MAX_VALUE);
		for (int i=0;i<runningService.size();i++)
		{
			String strRunningService = runningService.get(i).service.getClassName().toString();
			if( className.equals(strRunningService) )
			{
				return true;
			}
		}
		return false;
	}
	
	public static String long2ip(long ip)
	{
	   StringBuffer sb = new StringBuffer();
	   sb.append(String.valueOf((int) (ip & 0xff)));
	   sb.append('.');
	   sb.append(String.valueOf((int) ((ip >> 8) & 0xff)));
	   sb.append('.');
	   sb.append(String.valueOf((int) ((ip >> 16) & 0xff)));
	   sb.append('.');
	   sb.append(String.valueOf((int) ((ip >> 24) & 0xff)));
	   return sb.toString();
	 }
	
	public static Map<String, String> getIpMask()
	{
		Map<String, String> mapRet=new HashMap<String, String>();
		try
		{
			Enumeration<NetworkInterface> nis=NetworkInterface.getNetworkInterfaces();
			while ( nis!=null && nis.hasMoreElements())
			{
			   NetworkInterface ni= nis.nextElement();
			   System.out.println("网络适配器：" + ni.getDisplayName());
			   for (InterfaceAddress ifAddr : ni.getInterfaceAddresses())
			   {
			       InetAddress ia = ifAddr.getAddress();
			       boolean isIpv6=ia instanceof Inet6Address;
			       if(!isIpv6 && !ia.isLoopbackAddress()&&!ia.isLinkLocalAddress())
			       {
					   ifAddr.getNetworkPrefixLength();
					   
					   mapRet.put("ip", ifAddr.getAddress().getHostAddress());
					   mapRet.put("mask", getMask(ifAddr.getNetworkPrefixLength()));
			       }
			   }
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return mapRet;
	}
	
	private static String getMask(int maskLength)
	 {
	     int m = 0xffffffff << (32-maskLength);
	     StringBuffer maskStr = new StringBuffer();
	     for(int i=3; i>=0; i--)
	     {
	         maskStr.append((m >> i*8) & 0xff);
	         if(i>0)
	         	maskStr.append(".");
	     }
	     return maskStr.toString();
	 }
	
	public static String getDomain(String strWebRoot)
	{
		String strDomain=new String("");
		Map<String, String> mapIpMask = getIpMask();
		if( mapIpMask!=null )
		{
			strDomain = "http://";
			strDomain += mapIpMask.get( "ip" );
			strDomain += ":";
			strDomain += String.valueOf( obsaliaWebService.PORT );
			strDomain += strWebRoot;
		}
		return strDomain;
	}
}
