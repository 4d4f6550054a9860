package com.obsalia.gamecommunity.utils.script;

public class LuaFuncObj
{
	public void setFunc(String name, String desc)
	{
		luaFuncName=name;
		luaFuncDesc=desc;
	}
	public String luaFuncName;
	public String luaFuncDesc;

}
