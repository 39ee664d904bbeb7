/*
 * Test helpers shared with MainActivityTest, plus a test that runs the app for a host. It installs
 * the billing service, launches MainActivity, navigates to each URL from the urls system property,
 * and prints every javascript: URL the app loaded in reply. RecordingWebView collects loads into a
 * static list, installBilling must run before the activity is built, and settle and navigate pump
 * the main looper so posted billing results arrive.
 */
package com.jalsavel.simulator;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.StandInBillingService;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

// Starts the app as its host would: mvn -q test -Dtest=Start -Durls="URL URL ..."
@RunWith(RobolectricTestRunner.class)
public class Start
{
    // Keeps every URL that the app loads into its WebView (installed through robolectric.properties)
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView
    {
        /**
         * Static and never cleared here, so it grows across activities within one run; callers
         * clear it or remember its size.
         */
        static final List<String> loaded = new ArrayList<String>();

        @Implementation
        @Override
        protected void loadUrl(String url)
        {
            loaded.add(url);
            // Still passes the call to the base shadow, so its own handling of the load goes on.
            super.loadUrl(url);
        }
    }

    // The host's part: Google Play's billing stand-in behind the billing bind intent
    static void installBilling(IInAppBillingService.Stub service)
    {
        // The intent must have the same action and package that IabHelper.startSetup binds with,
        // so that bind reaches the given service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "StandInBillingService"), service);
    }

    static Properties catalogue() throws IOException
    {
        Properties catalogue = new Properties();
        // The path is relative to the working directory, so this works only when tests run from
        // the project root; a missing file throws.
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs/billing-catalogue.properties")))
        {
            catalogue.load(reader);
        }
        return catalogue;
    }

    // Lets the main looper run while the billing helper's threads answer
    static void settle() throws InterruptedException
    {
        // Twenty rounds with 10 ms sleeps give worker threads at least about 200 ms. A result
        // posted later than that is not seen before settle returns.
        for (int i = 0; i < 20; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    // Navigates as the web page would, through the WebViewClient that MainActivity installs
    static void navigate(MainActivity activity, String url) throws InterruptedException
    {
        WebView webView = activity.findViewById(100);
        // The client is called directly and its return value is ignored, so the WebView itself
        // loads nothing for the URL.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        settle();
    }

    static void printLoaded(int from)
    {
        for (String url : RecordingWebView.loaded.subList(from, RecordingWebView.loaded.size()))
        {
            if (url.startsWith("javascript:")) System.out.println(url);
        }
    }

    @Test
    public void start() throws Exception
    {
        ShadowLog.stream = System.out;
        installBilling(new StandInBillingService(catalogue()));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        printLoaded(0);
        for (String url : System.getProperty("urls", "").split(" "))
        {
            // An empty urls property splits into one empty string, and repeated spaces give more;
            // both are skipped here.
            if (url.isEmpty()) continue;
            // Remembers the list size, so only the loads caused by this URL are printed.
            int from = RecordingWebView.loaded.size();
            System.out.println("> " + url);
            navigate(activity, url);
            printLoaded(from);
        }
    }
}
