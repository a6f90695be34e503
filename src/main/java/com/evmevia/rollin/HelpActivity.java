/*
 * Displays the help screen layout and keeps a reference to its WebView, looked up by id when the
 * activity is created.
 */
package com.evmevia.rollin;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

public class HelpActivity extends AppCompatActivity  {

    private WebView helpWebView;
    private int option;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        helpWebView = (WebView) findViewById(R.id.help_web_view);

    }
}
