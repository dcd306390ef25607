/*
 * Opens web content for games, news and trending keywords. It prefers a Custom Tab and otherwise
 * falls back to this activity's own WebView, with the url and title passed as extras. The game
 * entry points read the "GameZop" SharedPreferences for the url, the enable and isQureka switches,
 * and two acceptance flags. Until acceptance is stored, they show a notice dialog before opening.
 * As an activity, it loads the given url into AdvancedWebView, shows load progress, and passes
 * pause, resume and destroy on to the view. Back steps through the page history first.
 */
package com.welrovan.smart.android.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.news.model.Document;
import com.welrovan.smart.android.news.model.Trending;
import com.welrovan.smart.android.news.utils.CustomTabActivityHelper;

import org.chromium.customtabsclient.shared.CustomTabsHelper;

public class FullNewsActivity extends Activity {
    /**
     * These extra keys are shared by every static launcher and by onCreate.
     */
    private final static String EXTRA_URL = "news_url";
    private final static String EXTRA_TITLE = "news_title";

    /**
     * Returns true when CustomTabActivityHelper reports a custom-tabs package. Otherwise the
     * answer depends on whether Chrome is installed.
     */
    public static boolean hasChrome(Context context) {
        if (CustomTabActivityHelper.getCustomTabsPackage(context) == null) {
            return CustomTabsHelper.isChromeInstalled(context);
        } else {
            return true;
        }
    }

    /**
     * All four conditions must hold: enable (default true), isQureka (default false), a non-empty
     * url, and hasChrome. For example, with no stored values isQureka is false, so the result is
     * false.
     */
    public static boolean shouldLaunchQureka(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("GameZop",Context.MODE_PRIVATE);
        boolean enable= prefs.getBoolean("enable", true);
        boolean qureka= prefs.getBoolean("isQureka", false);
        String url= prefs.getString("url", "");
        boolean isQureka=qureka && !url.isEmpty();
        return enable && isQureka && hasChrome(context);
    }

    /**
     * The Qureka route is checked first. Otherwise the stored url must start with "http", so an
     * empty or missing url returns without opening anything.
     */
    public static void openGameZop(final Activity launcher){
        if(shouldLaunchQureka(launcher.getApplicationContext())){
            openQureka(launcher);
            return;
        }
        SharedPreferences preferences=launcher.getSharedPreferences("GameZop",MODE_PRIVATE);
        String url=preferences.getString("url","");
        if(!url.startsWith("http")){
            return;
        }
        // Once acceptance is stored the notice is skipped and the url opens immediately.
        if(preferences.getBoolean("eula_accepted",false)){
            open(launcher,url);
        }else{
            LayoutInflater inflater=launcher.getLayoutInflater();
            // Inflated without a parent because the view goes into an AlertDialog.
            final View view=inflater.inflate(R.layout.dialog_notice,null);
            final CheckBox checkBox=view.findViewById(R.id.check);
            view.findViewById(R.id.readmore).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // "Read more" opens the bundled EULA page in this activity while the dialog
                    // stays open behind it.
                    openDisclaimer(launcher);
                }
            });

            final AlertDialog dialog = new AlertDialog.Builder(launcher)
                    .setView(view)
                    .setTitle(R.string.game_title).create();
            view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            view.findViewById(R.id.btn_agree).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // The checkbox decides whether acceptance is remembered. If the user agrees
                    // with it unchecked, the url still opens this time, but the dialog returns on
                    // the next call.
                    preferences.edit().putBoolean("eula_accepted",checkBox.isChecked()).apply();
                    open(launcher,url);
                }
            });
            dialog.show();
        }
    }

    /**
     * Same flow as openGameZop but with its own acceptance key, its own notice text and its own
     * EULA page.
     */
    private static void openQureka(final Activity launcher){
        SharedPreferences preferences=launcher.getSharedPreferences("GameZop",MODE_PRIVATE);
        boolean eulaAccepted=preferences.getBoolean("eula_qureka_accepted",false);
        final String url=preferences.getString("url","");
        if(!url.startsWith("http")){
            return;
        }
        if(eulaAccepted){
            launchQureka(launcher,url);
        }else{
            LayoutInflater inflater=launcher.getLayoutInflater();
            final View view=inflater.inflate(R.layout.dialog_notice,null);
            ((TextView)view.findViewById(R.id.message)).setText(R.string.game_message_qureka);
            final CheckBox checkBox=view.findViewById(R.id.check);
            view.findViewById(R.id.readmore).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDisclaimerQureka(launcher);
                }
            });
            final AlertDialog dialog = new AlertDialog.Builder(launcher)
                    .setView(view)
                    .setTitle(R.string.game_title).create();
            view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            view.findViewById(R.id.btn_agree).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Only a checked box stores acceptance, as in the other game dialog.
                    preferences.edit().putBoolean("eula_qureka_accepted",checkBox.isChecked()).apply();
                    launchQureka(launcher,url);
                }
            });
            dialog.show();
        }
    }

    /**
     * Uses a Custom Tab with a hiding url bar, no title and a fixed toolbar colour. If
     * canChromeTabOpen rejects it, the two-argument openGameZop overload opens the url in this
     * activity rather than showing the dialog again.
     */
    private static void open(Activity context, String url){
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .enableUrlBarHiding()
                .setShowTitle(false)
                .setToolbarColor(0xFF303F9F)
                .build();
        if (CustomTabActivityHelper.canChromeTabOpen(context, customTabsIntent, url)) {
            Uri uri = Uri.parse(url);
            customTabsIntent.intent.setPackage(CustomTabsHelper.getPackageNameToUse(context));
            customTabsIntent.launchUrl(context, uri);
        } else {
            openGameZop(context,url);
        }
    }

    /**
     * Configured the same way as open. The fallback is the same WebView launcher, so a Qureka url
     * also ends up titled "GameZop" there.
     */
    private static void launchQureka(Activity context, String url){
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .enableUrlBarHiding()
                .setShowTitle(false)
                .setToolbarColor(0xFF303F9F)
                .build();
        if (CustomTabActivityHelper.canChromeTabOpen(context, customTabsIntent, url)) {
            Uri uri = Uri.parse(url);
            customTabsIntent.intent.setPackage(CustomTabsHelper.getPackageNameToUse(context));
            customTabsIntent.launchUrl(context, uri);
        } else {
            openGameZop(context,url);
        }
    }

    /**
     * Uses a plain Custom Tab. The fallback passes an empty title so onReceivedTitle replaces it
     * with the page's own title.
     */
    public static void openTaboola(Activity context, String url){
        final CustomTabsIntent intent = (new CustomTabsIntent.Builder()).build();
        if (CustomTabActivityHelper.canChromeTabOpen(context, intent, url)) {
            Uri uri=Uri.parse(url);
            intent.intent.setPackage(CustomTabsHelper.getPackageNameToUse(context));
            intent.launchUrl(context, uri);
        }else{
            Intent intentnews = new Intent(context, FullNewsActivity.class);
            intentnews.putExtra(EXTRA_TITLE, "");
            intentnews.putExtra(EXTRA_URL, url);
            context.startActivity(intentnews);
        }
    }

    /**
     * Opens the url in this activity with the title "GameZop". A url containing "gamezop" or
     * "qureka" also hides the action bar in onCreate.
     */
    private static void openGameZop(final Activity launcher, String url) {
        Intent intentnews = new Intent(launcher, FullNewsActivity.class);
        intentnews.putExtra(EXTRA_TITLE, "GameZop");
        intentnews.putExtra(EXTRA_URL, url);
        launcher.startActivity(intentnews);
    }
    /**
     * Loads the EULA from the app's assets through the same WebView screen.
     */
    private static void openDisclaimer(final Activity launcher) {
        Intent intentnews = new Intent(launcher, FullNewsActivity.class);
        intentnews.putExtra(EXTRA_TITLE, launcher.getString(R.string.read_title));
        intentnews.putExtra(EXTRA_URL, "file:///android_asset/eula.html");
        launcher.startActivity(intentnews);
    }
    private static void openDisclaimerQureka(final Activity launcher) {
        Intent intentnews = new Intent(launcher, FullNewsActivity.class);
        intentnews.putExtra(EXTRA_TITLE, launcher.getString(R.string.read_title));
        intentnews.putExtra(EXTRA_URL, "file:///android_asset/eula_qureka.html");
        launcher.startActivity(intentnews);
    }

    /**
     * The in-app WebView starts only when openCustomTab returns true. On false, nothing more is
     * done here.
     */
    public  static void openNews(Activity context, final Document document){
        final CustomTabsIntent intent = (new CustomTabsIntent.Builder()).build();
        if (CustomTabActivityHelper.openCustomTab(context, intent, Uri.parse(document.getClickUrl()))) {
            Intent intentnews = new Intent(context, FullNewsActivity.class);
            intentnews.putExtra(EXTRA_TITLE, document.getTitle());
            intentnews.putExtra(EXTRA_URL, document.getClickUrl());
            context.startActivity(intentnews);
        }
    }

    /**
     * Same rule as openNews, with the trending keyword used as the title.
     */
    public  static void openKeyword(final Activity context, Trending trending){
        final CustomTabsIntent intent = (new CustomTabsIntent.Builder()).build();
        if (CustomTabActivityHelper.openCustomTab(context, intent, Uri.parse(trending.getClickUrl()))) {
            Intent intent_upd = new Intent(context, FullNewsActivity.class);
            intent_upd.putExtra(EXTRA_TITLE, trending.getKeyword());
            intent_upd.putExtra(EXTRA_URL, trending.getClickUrl());
            context.startActivity(intent_upd);
        }
    }

    /**
     * Assigned in initView during onCreate. Until then it is null, which is why the lifecycle
     * methods check it.
     */
    private AdvancedWebView mView;
    private ProgressBar mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_news);
        mProgress=findViewById(R.id.progress_news);

        String title=getIntent().getStringExtra(EXTRA_TITLE);
        String url=getIntent().getStringExtra(EXTRA_URL);
        if(getActionBar()!=null){
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle(title);
            // Case-sensitive substring match. Game pages get the full screen, but the home button
            // is then hidden with the bar.
            if(url!=null && (url.contains("gamezop") || url.contains("qureka"))){
                getActionBar().hide();
            }
        }
        // initView must run first because it assigns mView, and it attaches the chrome client
        // before loading begins.
        initView(title);
        mView.loadUrl(url);
    }

    private void initView(final String appTitle) {
        mView = findViewById(R.id.newswebview);
        mView.setHapticFeedbackEnabled(true);
        mView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // WebView reports progress as 0 to 100, and it is passed straight to the bar.
                mProgress.setProgress(newProgress);
            }
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The page title is used only when the launcher supplied an empty title, as
                // openTaboola does. A supplied title is kept.
                if(appTitle.isEmpty() && getActionBar()!=null && title!=null){
                    getActionBar().setTitle(title);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow simply closes the screen.
        if(item.getItemId()==android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // The WebView is paused before the activity's own pause handling.
        if (null != mView) {
            mView.onPause();
        }
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (mView != null)
            mView.onResume();
    }
    @Override
    protected void onDestroy() {
        if (null != mView) {
            mView.destroy();
        }
        // After the view is destroyed, the app database named "webviewCache.db" is deleted. If it
        // does not exist, deleteDatabase just returns false.
        deleteDatabase("webviewCache.db");
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history, and only closes the activity when there is no
        // earlier page.
        if (mView.canGoBack()) {
            mView.goBack();
            return;
        }
        super.onBackPressed();
    }
}
