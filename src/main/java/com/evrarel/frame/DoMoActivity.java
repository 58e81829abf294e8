/*
 * A base activity that builds its toolbar and navigation drawer each time content is set. It sends
 * back, home and key events through an optional key handler, then the navigation helper, then the
 * drawer, and finally to exit handling. onCreate inflates the default layout and passes it to
 * setContentView, whose overrides fill the toolbar and drawer fields before navigationHelper is
 * created. Subclasses change behaviour by overriding the boolean hooks. Drawer open and close
 * events reach the optional listener through the inner toggle, which tells the left drawer from
 * others by its layout gravity.
 */
package com.evrarel.frame;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evrarel.frame.util.UiUtils;

import lib.frame.res.Drawables;
import lib.frame.res.Ids;
import lib.frame.res.Layouts;

public abstract class DoMoActivity extends AppCompatActivity {

    /**
     * Created in onCreate after the content view is set, so it is null during
     * initToolbarAndDrawer.
     */
    private NavigationHelper navigationHelper;
    /**
     * When set, it is asked first in every key callback and in onBackPressed; returning true stops
     * the default handling.
     */
    private KeyEventHandler keyEventHandler;
    /**
     * When null, the four drawer callbacks below return false.
     */
    private DrawerStateListener drawerStateListener;

    public Toolbar toolbar;
    public DrawerLayout drawerLayout;
    public ActionBarDrawerToggle drawerToggle;

    public interface KeyEventHandler {

        boolean onKeyUp(int keyCode, KeyEvent event);

        boolean onKeyDown(int keyCode, KeyEvent event);

        boolean onKeyLongPress(int keyCode, KeyEvent event);

        boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event);

        boolean onBackPressed();
    }

    /**
     * The activity's drawer methods pass these return values back, but DrawerToggle ignores them.
     */
    public interface DrawerStateListener {

        boolean onStartDrawerOpened();

        boolean onEndDrawerClosed();

        boolean onEndDrawerOpened();

        boolean onStartDrawerClosed();
    }

    /**
     * With the default isExitConfirmRequired of false, this simply finishes the activity.
     */
    public void handleBackPress () {
        if (isExitConfirmRequired()) {
            UiUtils.exit(this);
        } else {
            finish();
        }
    }

    public NavigationHelper getNavigationHelper() {
        return navigationHelper;
    }

    public boolean isDrawerEnabled() {
        return true;
    }

    /**
     * Read only in onCreate, and only when isExitConfirmRequired is also true.
     */
    public boolean shouldShowInitialDialog() {
        return true;
    }

    public boolean isExitConfirmRequired() {
        return false;
    }

    /**
     * Returning true hides the margin view under the toolbar, if the layout has one.
     */
    public boolean shouldHideActionBarMargin() {
        return false;
    }

    // Instance state is intentionally not saved.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * This method and the three below forward to the listener, or return false when there is none.
     */
    public boolean onStartDrawerClosed() {
        if (drawerStateListener != null) {
            return this.drawerStateListener.onStartDrawerClosed();
        }
        return false;
    }

    public boolean onStartDrawerOpened() {
        if (drawerStateListener != null) {
            return this.drawerStateListener.onStartDrawerOpened();
        }
        return false;
    }

    public boolean onEndDrawerClosed() {
        if (drawerStateListener != null) {
            return this.drawerStateListener.onEndDrawerClosed();
        }
        return false;
    }

    public boolean onEndDrawerOpened() {
        if (drawerStateListener != null) {
            return this.drawerStateListener.onEndDrawerOpened();
        }
        return false;
    }

    /**
     * Each overload reruns initToolbarAndDrawer after super, so the view lookups search the new
     * layout and any view it lacks leaves its field null.
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        initToolbarAndDrawer();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initToolbarAndDrawer();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initToolbarAndDrawer();
    }

    public void initToolbarAndDrawer() {

        // With no toolbar in the layout, the action bar stays as it is and the shadow is not shown
        // here.
        toolbar = (Toolbar) findViewById(Ids.action_toolbar);
        if (toolbar != null) {
            // This must come before getSupportActionBar, which otherwise would not return this
            // toolbar's bar.
            setSupportActionBar(toolbar);

            // This shows the home button that onOptionsItemSelected handles as android.R.id.home.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled( true );

            View v = findViewById(Ids.domo_activity_actionbar_margin);
            if ( shouldHideActionBarMargin() && v != null ) {
                v.setVisibility( View.GONE );
            }

            showShadow();
        }

        drawerLayout = (DrawerLayout) findViewById(Ids.drawer_layout);
        if (drawerLayout != null) {

            if ( isDrawerEnabled() ) {

                // The app label resource serves as both the open and the close content
                // description.
                int appLabelRes = getApplicationInfo().labelRes;
                drawerLayout.setDrawerShadow(Drawables.drawerlayout_shadow, Gravity.START);
                this.drawerToggle = new DrawerToggle(this, this.drawerLayout, this.toolbar, appLabelRes, appLabelRes);
                drawerLayout.addDrawerListener( this.drawerToggle );
                // Brings the indicator in line with whether the drawer is already open.
                this.drawerToggle.syncState();
            }
        }
    }

    @TargetApi(21)
    public void showShadow() {
        // Called from initToolbarAndDrawer and again on every onResume; it does nothing when the
        // layout has no shadow view.
        View v = findViewById(Ids.domo_activity_shadow);
        if ( v != null ) {
            v.setVisibility( View.VISIBLE );
        }
    }

    public View createContentView() {
        LayoutInflater inflater = getLayoutInflater();
        // With a null parent, the root element's own layout attributes are not turned into layout
        // params.
        return inflater.inflate(Layouts.domo_activity, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Order: the key handler, then closing an open left drawer, then the default behaviour. Unlike
     * onKeyDown, it does not step back in the navigation helper.
     */
    @Override
    public void onBackPressed() {
        if (keyEventHandler == null || !keyEventHandler.onBackPressed()) {
            if (drawerLayout != null && drawerLayout.isDrawerOpen( Gravity.LEFT ) ) {
                drawerLayout.closeDrawers();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        // setContentView runs initToolbarAndDrawer, so toolbar and drawerLayout are ready before
        // the helper is built.
        setContentView( createContentView() );
        navigationHelper = new NavigationHelper( this );

        // For example, a subclass that requires exit confirmation but returns false from
        // shouldShowInitialDialog skips the entry dialog.
        if (isExitConfirmRequired() && shouldShowInitialDialog()) {
            UiUtils.enter( this );
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyEventHandler != null && keyEventHandler.onKeyDown(keyCode, event)) {
            return true;
        }

        // Only the first SEARCH press is consumed; repeats fall through to the checks below.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
            return true;
        }

        // Only the first BACK event acts, stepping back in the navigation helper, then closing an
        // open left drawer, before leaving. Held-key repeats skip this block and go on to super.
        boolean firstBackPress = keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0;
        if ( firstBackPress ) {
            if (getNavigationHelper().canGoBack()) {
                getNavigationHelper().goBack();
            } else if (drawerLayout != null && drawerLayout.isDrawerOpen( Gravity.LEFT ) ) {
                drawerLayout.closeDrawers();
            } else {
                handleBackPress();
            }
            return true;
        }

        boolean menuKey = keyCode == KeyEvent.KEYCODE_MENU;
        // Every MENU down event, repeats included, is consumed here and never reaches super.
        if ( menuKey ) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // As in onKeyMultiple, the handler may consume the event; otherwise the default runs.
        if (keyEventHandler != null && keyEventHandler.onKeyLongPress(keyCode, event)) {
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        if (keyEventHandler != null && keyEventHandler.onKeyMultiple(keyCode, repeatCount, event)) {
            return true;
        }
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The handler goes first; anything it does not consume goes to super.
        if (keyEventHandler != null && keyEventHandler.onKeyUp(keyCode, event)) {
            return true;
        }
        boolean menuKey = keyCode == KeyEvent.KEYCODE_MENU;
        if ( menuKey ) {
            event.getRepeatCount();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * The home button steps back in the helper if it can. Otherwise it works the drawer: it closes
     * an open left drawer, else an open right one, else opens the left one. With no drawer it
     * finishes and still falls through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (navigationHelper.canGoBack()) {
                navigationHelper.goBack();
                return true;
            } else if ( drawerLayout != null ) {
                if ( drawerLayout.isDrawerOpen( Gravity.LEFT ) ) {
                    drawerLayout.closeDrawer( Gravity.LEFT );
                } else if ( drawerLayout.isDrawerOpen( Gravity.RIGHT ) ) {
                    drawerLayout.closeDrawer( Gravity.RIGHT );
                } else {
                    drawerLayout.openDrawer( Gravity.LEFT );
                }
                return true;
            } else {
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the shadow view again each time the activity returns to the foreground.
        showShadow();
    }


    /**
     * Sends open and close events to the activity's start or end callbacks according to each
     * drawer view's layout gravity.
     */
    public class DrawerToggle extends ActionBarDrawerToggle {

        public DrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
            super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);

            // Only a gravity of exactly Gravity.LEFT counts as the start drawer; any other value
            // goes to the end callbacks.
            if ( ( (DrawerLayout.LayoutParams) drawerView.getLayoutParams()).gravity == Gravity.LEFT ) {
                onStartDrawerClosed();
            } else {
                onEndDrawerClosed();
            }
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);

            if ( ( (DrawerLayout.LayoutParams) drawerView.getLayoutParams()).gravity == Gravity.LEFT ) {
                onStartDrawerOpened();
            } else {
                onEndDrawerOpened();
            }
        }

        // Only the left drawer animates the toggle indicator.
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            if ( ( (DrawerLayout.LayoutParams) drawerView.getLayoutParams()).gravity == Gravity.LEFT ) {
                super.onDrawerSlide(drawerView, slideOffset);
            }
        }

    }

}
