/*
 * Abstract activity base that also handles adapter item clicks, declaring nothing itself.
 */
package com.zennerel.lagunatalpilihan;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
}
