/*
 * Shows two kinds of dialog. One is a single-choice list of rendering options with the first row
 * preselected, where OK reports the checked row through a callback. The other is a plain message
 * with one button.
 */
package com.calvavik.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.calvavik.R;

public class DialogFactory {


    private static final String TAG = DialogFactory.class.getSimpleName();

    /**
     * The callback gets the index of the checked row in R.array.rendering_options.
     */
    public static void showRenderingOptionDialog(Context context, final GeneralCallBack<Integer> callBack) {
        showChooseItemsDialog(context, context.getString(R.string.rendering_option_title), R.array.rendering_options, callBack);
    }

    private static void showChooseItemsDialog(Context context, String title, final int arrayId, final GeneralCallBack<Integer> callBack) {
        new AlertDialog.Builder(context)
                .setTitle(title).setSingleChoiceItems(arrayId, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A tap only logs its row; the choice is read when OK is pressed.
                        LogService.log(TAG, "onClick : " + which);
                    }
                }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The first row is preselected, so the position is normally 0 or higher.
                        // Closing the dialog without OK never calls the callback.
                        int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        LogService.log(TAG, "selectedPosition : " + selectedPosition);
                        if (callBack != null) {
                            callBack.callback(selectedPosition);
                        }
                    }
                }).show();
    }

    public static void showSimpleErrorDialig(Context context, String errorMsg) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setMessage(errorMsg);
        alertDialog.setPositiveButton(context.getResources().getString(R.string.color_picker_ok), null);
        alertDialog.create();
        alertDialog.show();
    }


    /**
     * With no callback, the OK press only logs the chosen row.
     */
    public static void showRenderingOptionDialog(Context context) {
        showChooseItemsDialog(context, context.getString(R.string.rendering_option_title), R.array.rendering_options, null);
    }
}
