/*
 * Hosts the navigation drawer and swaps fragments in contentFrame. Drawer items pick top-level
 * screens, and switchContentFragment pushes a detail screen onto the back stack. The drawer toggle
 * shows the drawer icon only when the back stack is empty; otherwise it works as an up button that
 * goes back. On first creation the all-devices list is shown, and appRunning is true between
 * onCreate and onDestroy.
 */
package de.telribex.comsys.usblab;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import de.telribex.comsys.usblab.ui.DeviceManagerFragment;
import de.telribex.comsys.usblab.ui.SettingsActivity;
import de.telribex.comsys.usblab.ui.SpyFragment;
import de.telribex.comsys.usblab.ui.TCPForwarderFragment;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private static final String LOG_LABEL = "MainActivity";
    /**
     * Set in onCreate and cleared in onDestroy. It is static so it can be read without an activity
     * reference.
     */
    public static boolean appRunning = false;
    private Toolbar toolbarActionBar;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ActionBarDrawerToggle drawerToggle;
    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        appRunning = true;

        toolbarActionBar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbarActionBar);
        actionBar = getSupportActionBar();
        assert actionBar != null;

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");

        drawerLayout = (DrawerLayout)findViewById(R.id.drawerLayout);
        navigationView = (NavigationView)findViewById(R.id.navigation);
        navigationView.setNavigationItemSelectedListener(this);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbarActionBar, R.string.drawer_open, R.string.drawer_close);
        drawerToggle.setDrawerIndicatorEnabled(true);
        // The toggle calls this listener only while the drawer indicator is disabled, so the
        // toolbar's up arrow acts as Back.
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        drawerLayout.setDrawerListener(drawerToggle);

        // Runs only on first creation, because after recreation the FragmentManager restores the
        // shown fragment itself. A null item here selects the default device list.
        if (savedInstanceState == null) {
            onNavigationItemSelected(null);
        }
    }

    /**
     * Disables the drawer icon so the toolbar shows up navigation. With addToStack false, the
     * current top entry is popped first, so the new detail screen replaces the previous one and
     * Back still returns to the top-level screen.
     */
    public void switchContentFragment(Fragment fragment, boolean addToStack) {
        drawerToggle.setDrawerIndicatorEnabled(false);
        if(!addToStack) {
            // only single level on the back stack: parent. We can never return now.
            getFragmentManager().popBackStack();
        }
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction t = fragmentManager.beginTransaction();
        t.replace(R.id.contentFrame, fragment);
        // Every switch is recorded, so Back undoes it even when addToStack is false.
        t.addToBackStack(null);
        t.commit();
    }

    @Override
    public void onBackPressed() {
        // Back leaves a detail screen before it leaves the activity.
        if(getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the toggle icon into line with the drawer's open or closed state after creation
        // or restore.
        drawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toggle handles the home button first by opening or closing the drawer. Other items
        // fall through to the default handling.
        return drawerToggle.onOptionsItemSelected(menuItem) || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        appRunning = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The indicator depends on back stack depth: zero entries shows the drawer icon, and any
        // entry shows up navigation. Nothing is inflated, and returning true still displays the
        // empty menu.
        int backStackCount = getFragmentManager().getBackStackEntryCount();
        if(backStackCount == 0) {
            drawerToggle.setDrawerIndicatorEnabled(true);
        } else {
            drawerToggle.setDrawerIndicatorEnabled(false);
        }
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        boolean invokedByStartup = false;
        Fragment fragment;
        if(menuItem == null) {
            invokedByStartup = true;
        }
        Bundle args = new Bundle();

        if(invokedByStartup) {
            fragment = new DeviceManagerFragment();
            args.putString("Filter", "AllDevices");
        } else {
            switch(menuItem.getItemId()) {
                case R.id.nav_all:
                    fragment = new DeviceManagerFragment();
                    args.putString("Filter", "AllDevices");
                    break;
                case R.id.nav_connected:
                    fragment = new DeviceManagerFragment();
                    args.putString("Filter", "ConnectedDevices");
                    break;
                case R.id.nav_known:
                    fragment = new DeviceManagerFragment();
                    args.putString("Filter", "KnownDevices");
                    break;
                case R.id.nav_spy:
                    fragment = new SpyFragment();
                    break;
                case R.id.nav_tcp:
                    fragment = new TCPForwarderFragment();
                    break;
				case R.id.nav_settings:
					Intent intent = new Intent(this, SettingsActivity.class);
                    startActivity(intent);
					return true;
                default:
                    // An unknown id falls back to the all-devices list instead of failing.
                    Log.e(LOG_LABEL, "Invalid navigation menu item: " + menuItem.getTitle());
                    fragment = new DeviceManagerFragment();
                    args.putString("Filter", "AllDevices");
                    break;
            }
        }

        if(getFragmentManager().getBackStackEntryCount() > 0) {
            // Popping inclusively from the first entry's id empties the whole back stack, which
            // discards any detail screens opened earlier.
            getFragmentManager().popBackStack(getFragmentManager().getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        fragment.setArguments(args);

        FragmentManager fragmentManager = getFragmentManager();

        // Just replace the fragment inside the frame no matter what. Same for all cases of the switch.
        fragmentManager.beginTransaction().replace(R.id.contentFrame, fragment).commit();

        // Close drawer
        drawerLayout.closeDrawer(Gravity.LEFT);

        // Returning false tells NavigationView not to show the item as selected.
        return false;
    }
}
