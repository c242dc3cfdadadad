package com.dorrazo.gus.azmi.offline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The app's base screen: sets the content and the toolbar (the action bar), and navigates up to
 * the first parent named by {@link #getParentClassNamesArray()}.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells which style the app is built in (the string resource app_style). */
    public static class ActivityHelper {
        public boolean isStyle(Context context, String style) {
            return style.equals(context.getString(R.string.app_style));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkUtils.init(getApplicationContext());
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (!isToolbarEnabled()) {
                toolbar.hide();
            }
            toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar is coloured by the theme's colorPrimary; no swatch colour is taken from art.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Called once the toolbar's colours are known; -1 stands for none. */
    protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            for (String className : getParentClassNamesArray()) {
                try {
                    Intent intent = new Intent(this, Class.forName(className).asSubclass(Activity.class));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    return true;
                } catch (ClassNotFoundException e) {
                    // Try the next parent.
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    protected String getAnalyticsEventName() {
        return getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics();
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public abstract String[] getParentClassNamesArray();

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return true;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }
}
