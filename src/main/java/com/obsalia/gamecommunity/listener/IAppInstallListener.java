package com.obsalia.gamecommunity.listener;

public interface IAppInstallListener{
    /**
     * Called with the package name and the app name of an installed app.
     */
    public void onAppInstalled(String strAppPackage, String strAppName);
}
