/*
 * Callback that receives a selected item's details as a Bundle of arguments.
 */
package ru.prirelix.ui;

import android.os.Bundle;

public interface OnItemSelectedListener {
    public void onItemSelected(Bundle arguments);
}
