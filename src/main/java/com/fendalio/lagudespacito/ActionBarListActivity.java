/*
 * Abstract activity base that also handles list item clicks.
 */
package com.fendalio.lagudespacito;

import android.widget.AdapterView;

public abstract class ActionBarListActivity
        extends AndromoActivity
        implements AdapterView.OnItemClickListener
{
}
