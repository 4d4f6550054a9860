package com.obsalia.gamecommunity.utils.script;

import java.io.IOException;
import java.io.OutputStream;

public class TouchScreen
{
	private OutputStream _outS=null;
	private Process _process=null;
	
	public TouchScreen()
	{
		
	}
	
	private boolean exec(String cmd)
	{
		boolean ret=false;
		try 
		{
			if(_process==null)
			{
				_process = Runtime.getRuntime().exec("su");
				if(_process==null)
				{
					System.out.println("-----create su process err");
					return ret;
				}
			}
			if(_outS==null)
			{
				_outS = _process.getOutputStream();
				if(_outS==null)
				{
					System.out.println("----outS null");
					return ret;
				}
			}
			System.out.println("-----"+cmd);
			_outS.write(cmd.getBytes());
			_outS.flush();
			ret=true;
		} catch (Exception e1) {
				e1.printStackTrace();
				System.out.println("----catch----");
			} 
		return ret;
	 }
	
	public boolean downTouch(int x,int y)
	{
		return exec("input tap " + x + " " + y+"\n");
	}
	
	public boolean moveTouch(int x1,int y1,int x2,int y2,int msTime)
	{
		return exec("input swipe "+x1 +" "+y1+" "+x2+" "+y2+" "+msTime+"\n");
	}
	public void kill()
	{
		System.out.println("---touch kill");		
		if(_outS!=null)
		{
			try
			{
				_outS.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		if(_process!=null)
		{
			_process.destroy();
		}
	}
	
}
