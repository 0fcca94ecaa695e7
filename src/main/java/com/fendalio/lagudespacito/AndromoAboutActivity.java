package com.fendalio.lagudespacito;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity
        extends AppCompatActivity
{
    protected Toolbar toolbar;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.about_layout);
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            // Installing the toolbar first makes getSupportActionBar below return the bar that
            // wraps it; without a toolbar the theme's own bar, or null, is used instead.
            setSupportActionBar(toolbar);
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.a();
            actionBar.b(false);
            actionBar.c();
            // The up arrow reports android.R.id.home, which onOptionsItemSelected turns into
            // finish().
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.b();
            // The about title resource is a format string that takes the app name as its single
            // argument.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }
        
        final TextView appVersionView = findViewById(R.id.app_version);
        if (appVersionView != null)
        {
            // The result is parsed as HTML, so markup in the about_dialog_app_version resource
            // renders as styling rather than as literal tags.
            appVersionView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionUtils.getVersionName(this))));
        }
        
        final TextView appDeveloperView = findViewById(R.id.app_developer);
        if (appDeveloperView != null)
        {
            // The bold tags around the name only take effect because the text goes through
            // Html.fromHtml; the view is then made visible explicitly, whatever its visibility is
            // in the layout.
            appDeveloperView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>sampledev</b>")));
            appDeveloperView.setVisibility(View.VISIBLE);
        }
        
        final TextView buildVersionView = findViewById(R.id.build_version);
        if (buildVersionView != null)
        {
            buildVersionView.setText(getString(R.string.about_dialog_build_version, "5.0.4/394"));
        }
        
        final TextView copyrightView = findViewById(R.id.copyright);
        if (copyrightView != null)
        {
            copyrightView.setText(getString(R.string.about_dialog_copyright, "2017"));
        }
        
        final View analyticsNoticeView = findViewById(R.id.analytics_notice);
        if (analyticsNoticeView != null)
        {
            // From here on only visibility changes: the separator is shown and the remaining
            // optional views are removed from layout with GONE, so they take no space.
            analyticsNoticeView.setVisibility(View.GONE);
        }
        
        final View aboutSeparatorView = findViewById(R.id.about_separator);
        if (aboutSeparatorView != null)
        {
            aboutSeparatorView.setVisibility(View.VISIBLE);
        }
        
        final View aboutAndromoView = findViewById(R.id.about_andromo);
        if (aboutAndromoView != null)
        {
            aboutAndromoView.setVisibility(View.GONE);
        }
        
        final View andromoLogoView = findViewById(R.id.andromo_logo);
        if (andromoLogoView != null)
        {
            andromoLogoView.setVisibility(View.GONE);
        }
        
        final View andromoBannerView = findViewById(R.id.andromo_banner);
        if (andromoBannerView != null)
        {
            andromoBannerView.setVisibility(View.GONE);
        }
        
        final TextView customTextView = findViewById(R.id.custom_text);
        if (customTextView != null)
        {
            customTextView.setVisibility(View.GONE);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // After finishing, control still falls through to the superclass, and its return
                // value is what gets reported for the home item.
                this.finish();
                break;
        }
                    
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop()
    {
        super.onStop();
    }
}
