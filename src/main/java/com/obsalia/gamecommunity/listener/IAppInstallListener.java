package com.obsalia.gamecommunity.listener;

public interface IAppInstallListener{
    /**
     * Called with the package broadcast's action (added, removed or replaced) and the package name.
     */
    public void onAppInstalled(String strAction, String strPackageName);
}
