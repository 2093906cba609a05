/*
 * Lists favorite records by giving the shared list screen its FAVORITES selector.
 */
package ru.prirelix.ui.records;

import ru.prirelix.enu.RecordSelector;

public class FavoriteRecordsListActivity extends RecordsListActivity {

    @Override
    protected RecordSelector getRecordSelector() {
        return RecordSelector.FAVORITES;
    }

}
