/*
 * Lists the best records by giving the shared list screen its BEST selector.
 */
package ru.prirelix.ui.records;

import ru.prirelix.enu.RecordSelector;

public class BestRecordsListActivity extends RecordsListActivity {

    @Override
    protected RecordSelector getRecordSelector() {
        return RecordSelector.BEST;
    }
}
