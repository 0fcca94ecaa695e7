/*
 * Abstract dashboard activity base that also handles list item clicks.
 */
package com.fendalio.lagudespacito;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity
        extends DashboardActivity
        implements AdapterView.OnItemClickListener
{
}
