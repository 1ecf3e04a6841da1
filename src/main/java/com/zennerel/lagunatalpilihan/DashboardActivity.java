package com.zennerel.lagunatalpilihan;

/**
 * Base of a screen that lists the app's sections; ActionBarListDashboardActivity builds on it and
 * supplies the list's item clicks.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
