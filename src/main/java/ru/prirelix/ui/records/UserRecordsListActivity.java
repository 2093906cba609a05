package ru.prirelix.ui.records;

import ru.prirelix.enu.RecordSelector;

/**
 * Opens the records list in USER mode.
 */
public class UserRecordsListActivity extends RecordsListActivity {

    @Override
    protected RecordSelector getRecordSelector() {
        return RecordSelector.USER;
    }

}
