/*
 * Dialog offering to take a photo with the camera or pick an image from the gallery, starting the
 * matching activity for result from the stored activity with the request code for that choice. The
 * camera entry is listed only when an image-capture intent can be resolved; otherwise the list
 * holds a single gallery entry. Items and request codes go into the instance state and are
 * restored in onCreateDialog, with the context re-read from the current activity, so a dialog
 * recreated through the empty constructor still works.
 */
package ru.prirelix.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;

import ru.prirelix.util.Utils;

public class PhotoChooserDialog extends DialogFragment {
    private CharSequence[] items = new CharSequence[2];
    private boolean cameraAvailable = true;
    private Context context;
    private int takeActionCode;
    private int chooseActionCode;

    public PhotoChooserDialog() {
    }

    public PhotoChooserDialog(Context context, int takeActionCode, int chooseActionCode) {
        this.context = context;
        this.chooseActionCode = chooseActionCode;
        this.takeActionCode = takeActionCode;
        // With a camera both entries are filled and index 0 means camera; without one the array is
        // replaced by a one-entry array.
        if (Utils.isIntentAvailable(context, MediaStore.ACTION_IMAGE_CAPTURE)) {
            items[0] = "Сделать снимок";
            items[1] = "Загрузить из галереи";
        } else {
            items = new CharSequence[] {"Загрузить из галереи"};
            cameraAvailable = false;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder adb = new AlertDialog.Builder(
                getActivity());

        if (savedInstanceState != null) {
            items = savedInstanceState.getCharSequenceArray("items");
            // cameraAvailable is not saved but rebuilt from the item count: two items mean the
            // camera entry exists.
            cameraAvailable = items.length > 1;
            takeActionCode = savedInstanceState.getInt("takeActionCode");
            chooseActionCode = savedInstanceState.getInt("chooseActionCode");
            context = getActivity();
        }

        adb.setCancelable(false);

        adb.setTitle("Фотография");
        adb.setItems(items, new DialogInterface.OnClickListener() {
            // Without a camera every index leads to the gallery, since the only item is the
            // gallery entry; the dialog dismisses itself after either action.
            public void onClick(DialogInterface dialog, int item) {
                // Если выбор камеры - делаем снимок камерой
                if (!cameraAvailable) choosePhoto();
                else if (item == 0) takePhoto();
                else choosePhoto();
                dismiss();
            }
        });

        return adb.create();
    }

    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("return-data", true);
        ((Activity) context).startActivityForResult(
                intent, takeActionCode);
    }

    /**
     * The result returns to the activity's onActivityResult, where chooseActionCode and
     * takeActionCode tell the two sources apart.
     */
    private void choosePhoto() {
        ((Activity) context).startActivityForResult(Intent.createChooser(getIntentToSelect("image/*"), "Choose photo"), chooseActionCode);
    }

    private Intent getIntentToSelect(String intentType) {
        Intent intent = new Intent();
        intent.setType(intentType);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        return intent;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequenceArray("items", items);
        outState.putInt("takeActionCode", takeActionCode);
        outState.putInt("chooseActionCode", chooseActionCode);
    }
}
