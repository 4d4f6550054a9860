package com.obsalia.gamecommunity.utils.script;

import java.util.ArrayList;

public class GameTool
{

	public static native void enableLuaFunc( String funcName, boolean isEnable );
	public static native void setScreenImgWH( int w, int h, int dpi );
	public static native void setJniEnv( Object activity, Object context );
	public static native void setPackageName( String packageName, String dataPath, String nativePath );
	public static native ArrayList<LuaFuncObj> getLuaFuncs();
	public static native boolean loadLuaFile( String fileName, String filePathName, int sum );
	public static native void unloadLuaFile();
	public static void LoadLibGameTool()
	{
		try
		{
			System.loadLibrary("XtGameTool");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}

}
