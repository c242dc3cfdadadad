package com.dorrazo.gus.azmi.offline;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Store links. Which store this build targets is set in market.properties, which ships with the app.
 */
public class MarketUtils {

    private static final Properties settings = new Properties();

    static {
        try (InputStream in = MarketUtils.class.getResourceAsStream("/market.properties")) {
            if (in != null) settings.load(in);
        } catch (IOException e) {
            // No settings: Google Play.
        }
    }

    private static String market() {
        return settings.getProperty("market", "google").trim();
    }

    public static boolean isAmazon() {
        return market().equals("amazon");
    }

    public static boolean isAlternateMarket() {
        return market().equals("alternate");
    }

    /**
     * Converts a Play sublink (details?id=, developer?id= or search?q=) to Amazon's form,
     * or to "" when it has none.
     */
    public static String toAmazonLink(String sublink) {
        int eq = sublink.indexOf('=');
        if (eq < 0) return "";
        String value = sublink.substring(eq + 1);
        if (sublink.startsWith("details?")) return "android?p=" + value;
        if (sublink.startsWith("developer?") || sublink.startsWith("search?")) return "android?s=" + value;
        return "";
    }

    /**
     * The alternate store's link for a Play sublink, or null when none is set.
     */
    public static String getAlternateMarketLink(Context context, String sublink) {
        String link = settings.getProperty("alternate.link", "").trim();
        if (link.length() == 0) return null;
        return link.replace("{sublink}", sublink);
    }

    /**
     * Opens url, or fallbackUrl when nothing handles url.
     */
    public static void openLink(Context context, String url, String fallbackUrl) {
        try {
            view(context, url);
        } catch (ActivityNotFoundException e) {
            try {
                view(context, fallbackUrl);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void view(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
