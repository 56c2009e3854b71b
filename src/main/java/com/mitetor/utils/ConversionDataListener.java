/*
 * Implements the AppsFlyer conversion listener by logging each callback at debug level. The two
 * data callbacks log only the size of the map they receive, and the two failure callbacks log the
 * raw text. Nothing is stored or passed on.
 */
package com.mitetor.utils;

import com.appsflyer.AppsFlyerConversionListener;

import java.util.Map;

public class ConversionDataListener implements AppsFlyerConversionListener {
    
    @Override
    public void onInstallConversionDataLoaded(Map<String,String> map) {
        ULULogger.getInstance().debug(getClass().getSimpleName(),"onInstallConversionDataLoaded==" + map.size());
    }

    @Override
    public void onInstallConversionFailure(String s) {
        ULULogger.getInstance().debug(getClass().getSimpleName(),"onInstallConversionFailure s ==" + s);
    }

    @Override
    public void onAppOpenAttribution(Map<String,String> map) {
        ULULogger.getInstance().debug(getClass().getSimpleName(),"onAppOpenAttribution   ==" + map.size());
    }

    @Override
    public void onAttributionFailure(String s) {
        ULULogger.getInstance().debug(getClass().getSimpleName(),"onAttributionFailure   s==" + s);
    }
}
