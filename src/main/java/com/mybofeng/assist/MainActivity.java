/*
 * Opens the Cordova start page in the web view. super.onCreate runs first because it reads the
 * configuration that sets launchUrl.
 */
package com.mybofeng.assist;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The launcher: loads the page named in res/xml/config.xml, which also lists the plugins.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
