package com.SolsaZa.HatemEraqi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogHelper {
    static AlertDialog createAboutDialog(Context context) {
        String appName = context.getString(R.string.app_name);
        String dialogTitle = context.getString(R.string.about_dialog_title, appName);
        // One themed context inflates the layout and also backs the builder below, so the content
        // and the dialog frame both take the AboutDialog style.
        ContextThemeWrapper themeContext = new ContextThemeWrapper(context, R.style.AboutDialog);
        View dialogLayout = View.inflate(themeContext, R.layout.about_dialog, null);

        TextView versionView = (TextView)dialogLayout.findViewById(R.id.app_version);
        if (versionView != null) {
            // The version format string goes through Html.fromHtml, so any markup in the resource
            // renders. The version name is empty when the package lookup fails.
            versionView.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, getAppVersionName(context))));
        }
        TextView developedByView = (TextView)dialogLayout.findViewById(R.id.app_developer);
        if (developedByView != null) {
            // The developer name is passed wrapped in bold tags. The tags take effect only because
            // the formatted string goes through Html.fromHtml.
            developedByView.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by, "<b>Demo Studio</b>")));
            developedByView.setVisibility(View.VISIBLE);
        }
        TextView buildVersionView = (TextView)dialogLayout.findViewById(R.id.build_version);
        if (buildVersionView != null) {
            buildVersionView.setText(context.getString(R.string.about_dialog_build_version, "4.6.2/336"));
        }
        TextView copyrightView = (TextView)dialogLayout.findViewById(R.id.copyright);
        if (copyrightView != null) {
            copyrightView.setText(context.getString(R.string.about_dialog_copyright, "2016"));
        }
        View separator1 = dialogLayout.findViewById(R.id.about_separator);
        if (separator1 != null) {
            separator1.setVisibility(View.VISIBLE);
        }
        
        View andromoAdView = dialogLayout.findViewById(R.id.about_andromo);
        if (andromoAdView != null) {
            andromoAdView.setVisibility(View.GONE);
        }
        View logoView = dialogLayout.findViewById(R.id.andromo_logo);
        if (logoView != null) {
            logoView.setVisibility(View.GONE);
        }
        View bannerView = dialogLayout.findViewById(R.id.andromo_banner);
        if (bannerView != null) {
            bannerView.setVisibility(View.GONE);
        }
        TextView customTextView = (TextView)dialogLayout.findViewById(R.id.custom_text);
        if (customTextView != null) {
            customTextView.setVisibility(View.GONE);
        }
        
        // AnalyticsHelper.init() runs on every build of the dialog. The notice view below is
        // hidden whatever init does.
        AnalyticsHelper.init();
        View analyticsView = dialogLayout.findViewById(R.id.analytics_notice);
        if (analyticsView != null) {
            analyticsView.setVisibility(View.GONE);
        }
        
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(themeContext)
                                        .setTitle(dialogTitle)
                                        .setView(dialogLayout);
        // With a null click listener, OK only closes the dialog.
        alertDialogBuilder.setPositiveButton(android.R.string.ok, null)
                          .setIcon(R.drawable.ic_launcher_icon);
        return alertDialogBuilder.create();
    }
    
    /**
     * Reads versionName for this app's own package. A NameNotFoundException is swallowed, leaving
     * the initial empty string as the result.
     */
    private static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
		} catch (PackageManager.NameNotFoundException ignore) {
        }
        return versionName;
    }
}
