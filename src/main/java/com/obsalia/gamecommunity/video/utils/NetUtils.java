package com.obsalia.gamecommunity.video.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/*获取当前网络类型的类*/
public class NetUtils 
{
    public static int getNetworkType(Context context) 
    {
        int netType = 1;
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) 
        {
            return 0;
        }
       //连接网络
        if(networkInfo.isConnected())
        {
        	if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET)//是有线连接
        	{
        		netType = 2;
        	}
        	else if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI)//是无线连接
        	{
                 netType = 3;
        	}
        	else
        	{
        		netType = -1;
        		if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)//是移动电话连接
        		{
			        switch (networkInfo.getSubtype()) 
			        {
						case TelephonyManager.NETWORK_TYPE_GPRS:
						case TelephonyManager.NETWORK_TYPE_EDGE:
					    case TelephonyManager.NETWORK_TYPE_UMTS:                    //3G 
					    case TelephonyManager.NETWORK_TYPE_CDMA:                     //电信2G
					    case TelephonyManager.NETWORK_TYPE_EVDO_0:					//电信3G EVDO
					    case TelephonyManager.NETWORK_TYPE_EVDO_A:
				   	    case TelephonyManager.NETWORK_TYPE_1xRTT:
					    case TelephonyManager.NETWORK_TYPE_HSDPA:
					    case TelephonyManager.NETWORK_TYPE_HSUPA:
					    case TelephonyManager.NETWORK_TYPE_HSPA:
					    case TelephonyManager.NETWORK_TYPE_IDEN:
					    case TelephonyManager.NETWORK_TYPE_EVDO_B:
						case TelephonyManager.NETWORK_TYPE_LTE ://4G
					    case TelephonyManager.NETWORK_TYPE_EHRPD:
					    case TelephonyManager.NETWORK_TYPE_HSPAP:
                		 netType = 4;
						break;
                    default:
						break;
			        }
        		}
			}
        }
        return netType;
    }
}
