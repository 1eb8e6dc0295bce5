/*
 * Shows a name prompt for saving, prefilled with the given name, and drives the save through the
 * SaveDialogInterface callbacks. Tapping cancel calls cancel() and dismisses. Tapping OK refuses
 * an empty name with a toast, then asks SaveEffectHelper whether a record with that name exists
 * and, if it does, asks for confirmation before going on. The save runs in WorkTaskSaveRecord:
 * onPreExecute hides the keyboard and controls and spins the progress image, doInBackground calls
 * save() off the main thread, and onPostExecute calls finish() with the same name on the main
 * thread and dismisses the dialog.
 */
package com.almefen.editor.customView;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.solmerel.voice.nw.R;
import com.almefen.editor.helpers.FontsManager;
import com.almefen.editor.helpers.SaveEffectHelper;

public class SaveDialog extends Dialog {

    /**
     * save() runs on the AsyncTask's worker thread, so implementations must not touch views there;
     * finish() follows on the main thread only after save() returns; cancel() comes from the
     * cancel button.
     */
    public interface SaveDialogInterface {
        void save(String name);

        void finish(String name);

        void cancel();
    }

    private EditText mNameEditText;
    private ImageView okI, cancelI;
    private final String name;
    private ImageView progressBarI;
    private Animation loadingAnimation;
    private SaveDialogInterface mSaveDialogInterface;

    /**
     * name must not be null, because onCreate reads its length to place the cursor.
     */
    public SaveDialog(Context context, String name) {
        super(context, R.style.Dialog);
        this.name = name;
    }


    /**
     * The listener is read only when a button is tapped or the task runs, so it may be set after
     * show() as long as that happens before OK. With none set, OK still shows the spinner and
     * dismisses without saving.
     */
    public void setSaveDialogInterface(SaveDialogInterface saveDialogInterface) {
        this.mSaveDialogInterface = saveDialogInterface;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_save);
        progressBarI = findViewById(R.id.progressBarI);
        loadingAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.loading_rotate);
        progressBarI.setVisibility(View.GONE);
        mNameEditText = findViewById(R.id.nameET);
        mNameEditText.setTextColor(ContextCompat.getColor(getContext(), R.color.dialogSaveColor));
        mNameEditText.setTypeface(FontsManager.getInstance(getContext()).getTypeface());
        mNameEditText.setText(name);
        mNameEditText.setSelection(name.length());
        // Once the field gains focus, the window is asked to keep the soft keyboard shown.
        mNameEditText.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus && getWindow() != null) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        cancelI = findViewById(R.id.cancelI);
        cancelI.setOnClickListener(view -> {
            if (mSaveDialogInterface != null) mSaveDialogInterface.cancel();
            dismiss();
        });
        okI = findViewById(R.id.okI);
        okI.setOnClickListener(view -> {
            // Only a zero-length name is refused; a name made of spaces passes.
            if (mNameEditText.getText().toString().length() == 0) {
                Toast.makeText(getContext(), getContext().getString(R.string.enterName), Toast.LENGTH_SHORT).show();
            } else {
                // The existence check runs on the main thread, before any task starts.
                if (SaveEffectHelper.getInstance(getContext()).isRecordExists(mNameEditText.getText().toString())) {
                    new AlertDialog.Builder(getContext())
                            .setTitle(getContext().getString(R.string.fileExists))
                            .setMessage(getContext().getString(R.string.fileExistsDescription))
                            .setPositiveButton(getContext().getString(R.string.notSaveDialogYes), (dialog, which) -> {
                                dialog.dismiss();
                                // The text is read again here, after the confirmation, so the task
                                // gets whatever is in the field now.
                                new WorkTaskSaveRecord().execute(mNameEditText.getText().toString());
                            })
                            .setNegativeButton(getContext().getString(R.string.notSaveDialogNo), (dialog, which) -> dialog.dismiss())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else {
                    new WorkTaskSaveRecord().execute(mNameEditText.getText().toString());
                }
            }

        });

    }

    /**
     * Input, progress and result are all Strings; input and result are the name, and no progress
     * is published.
     */
    class WorkTaskSaveRecord extends AsyncTask<String, String, String> { // 入力型 , 処理中の型 , 出力型

        @Override
        protected void onPreExecute() {
            View focusedView = SaveDialog.this.getCurrentFocus();
            if (focusedView != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                }
            }
            // Hiding OK and cancel while saving keeps the user from starting a second task or
            // cancelling midway.
            okI.setVisibility(View.GONE);
            cancelI.setVisibility(View.GONE);
            mNameEditText.setVisibility(View.GONE);
            progressBarI.setVisibility(View.VISIBLE);
            progressBarI.startAnimation(loadingAnimation);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... inputString) {
            if (mSaveDialogInterface != null) mSaveDialogInterface.save(inputString[0]);
            // Returning the name hands it to onPostExecute, which passes it to finish().
            return inputString[0];
        }

        @Override
        protected void onPostExecute(String resultText) {
            if (mSaveDialogInterface != null) mSaveDialogInterface.finish(resultText);
            dismiss();

        }
    }


}
