/*
 * Persists voice-effect recordings in one private SharedPreferences store, keyed by strings built
 * from the record name. A semicolon-joined list under "vcefname" holds every record name. Each
 * name maps to a file name, and that file name maps to its semicolon-joined amplitude points, so
 * several records can share one file and its points. saveRecord writes these entries and the
 * getters read them back through the same two-step lookup. deleteRecord removes the file and its
 * points only when no remaining record still refers to that file.
 */
package com.almefen.editor.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.almefen.editor.models.ComponentCustomEffectItem;
import com.almefen.editor.models.HeaderCustomEffectItem;

import java.util.ArrayList;

public class SaveEffectHelper {

    /**
     * Holds the first instance built by getInstance; later calls ignore their context argument.
     */
    private static SaveEffectHelper sInstance;
    /**
     * One editor is reused for all writes, and each public write method ends with commit, which
     * writes synchronously.
     */
    SharedPreferences.Editor sharedEditor;
    SharedPreferences sharedPref;

    public static synchronized SaveEffectHelper getInstance(Context context) {
        if (sInstance == null) sInstance = new SaveEffectHelper(context);
        return sInstance;
    }

    /**
     * Public, so callers can also build separate instances; all of them read and write the same
     * "vcefrec" store.
     */
    public SaveEffectHelper(Context context) {
        sharedPref = context.getSharedPreferences("vcefrec", Context.MODE_PRIVATE);
        sharedEditor = sharedPref.edit();
    }

    /**
     * Checks only that the stored name list is non-empty; when deleteRecord removes the last name
     * it writes an empty string, so this returns false again.
     */
    public boolean checkIfMyRecordingExsists() {
        return (sharedPref.getString("vcefname", "").length() > 0);
    }

    /**
     * Splits on ';' and drops empty pieces, so the trailing separator saveRecord appends yields no
     * blank name: "a;b;" gives [a, b].
     */
    public ArrayList<String> loadRecordNames() {
        String storedNames = sharedPref.getString("vcefname", "");
        ArrayList<String> names = new ArrayList<>();
        if (storedNames.length() > 0) {
            String[] strings = storedNames.split(";");
            for (int i = 0; i < strings.length; i++) {
                if (strings[i].length() > 0)
                    names.add(strings[i]);
            }
        }
        return names;
    }

    public boolean isRecordExists(String recordName) {
        ArrayList<String> storedNames = loadRecordNames();
        if (storedNames.contains(recordName))
            return true;
        return false;
    }

    /**
     * Writes the points under fileName, adds recordName to the list only if it is absent, then
     * stores the file name, effect id and sample rate under record-name keys; a single commit
     * saves them all.
     */
    public void saveRecord(String recordName, String fileName, ArrayList<Integer> ampPointsPreEffect, int effectId, int sampleRate) {
        Log.d("logicZaSave", fileName);
        // Points [3, 7, 12] become "3;7;12" once the trailing separator is cut below; an empty
        // list stores "".
        String ampPointsString = "";
        for (int i = 0; i < ampPointsPreEffect.size(); i++) {
            ampPointsString += String.valueOf(ampPointsPreEffect.get(i));
            ampPointsString += ";";
        }
        if (ampPointsString.length() > 0) {
            if (ampPointsString.charAt(ampPointsString.length() - 1) == ';')
                ampPointsString = ampPointsString.substring(0, ampPointsString.length() - 1);
        }
        // Keyed by file name, not record name, so saving another record for the same file
        // overwrites the shared points.
        sharedEditor.putString(fileName, ampPointsString);

        // save recordName to shared preferences
        String allStoredNamesString = sharedPref.getString("vcefname", "");
        // Each name is appended with a trailing ';', keeping the list in the form loadRecordNames
        // splits.
        if (!loadRecordNames().contains(recordName)) {
            allStoredNamesString += recordName;
            allStoredNamesString += ";";
            sharedEditor.putString("vcefname", allStoredNamesString);
        }
        // save each of recordnames and coresponding fileName
        sharedEditor.putString(recordName, fileName);
        sharedEditor.putInt(recordName + "eid", effectId);
        sharedEditor.putInt(recordName + "sampR", sampleRate);
        sharedEditor.commit();
    }

    public void deleteRecord(Context context, String recordName) {
        // check for record name in all recordings
        ArrayList<String> storedNames = loadRecordNames();
        if (storedNames.contains(recordName)) {
            // remove name from all record names
            storedNames.remove(recordName);
            // Becomes true when a remaining record maps to the same file name, compared ignoring
            // case; the recording file and its points are then kept.
            boolean isAllreadyUsed = false;
            // file name stored for this record name
            String storedFileName = sharedPref.getString(recordName, "");
            // Rebuilt from the remaining names, each followed by ';'; removing the only name
            // leaves an empty string.
            String allStoredNamesAgain = "";

            for (int i = 0; i < storedNames.size(); i++) {
                allStoredNamesAgain += storedNames.get(i);
                allStoredNamesAgain += ";";
                String stored = sharedPref.getString(storedNames.get(i), "");
                if (stored.equalsIgnoreCase(storedFileName))
                    isAllreadyUsed = true;
            }
            sharedEditor.putString("vcefname", allStoredNamesAgain);
            if (!isAllreadyUsed) {
                // delete recording from phone
                FileHelper.deleteRecFIle(FileHelper.filePathForFileName(context, storedFileName));
                // delete stored amp points for the file
                sharedEditor.remove(storedFileName);
            }
            // These per-record keys are removed whether or not the shared file was kept.
            sharedEditor.remove(recordName);
            sharedEditor.remove(recordName + "eid");
            sharedEditor.remove(recordName + "sampR");

            sharedEditor.commit();
        }
    }

    /**
     * Two lookups: record name to file name, then file name to points. An unknown name yields ""
     * at both steps and an empty list, and each piece goes through Integer.valueOf, which throws
     * NumberFormatException on a non-numeric piece.
     */
    public ArrayList<Integer> getAmpPointsForRecordName(String recordName) {
        String helperString = sharedPref.getString(recordName, "");
        helperString = sharedPref.getString(helperString, "");
        ArrayList<Integer> helperIntArray = new ArrayList<>();

        if (helperString.length() > 0) {
            String[] helperStringArray = helperString.split(";");

            for (int i = 0; i < helperStringArray.length; i++) {
                helperIntArray.add(Integer.valueOf(helperStringArray[i]));
            }
        }
        return helperIntArray;
    }

    public String getSoundPathForRecordName(Context context, String recordName) {
        String helperString = sharedPref.getString(recordName, "");
        // An unknown record name passes an empty file name to FileHelper.
        return FileHelper.filePathForFileName(context, helperString);
    }

    /**
     * Names never saved get -1 here and 44100 as their sample rate.
     */
    public int getEffectIdForRecordName(String recordName) {
        return sharedPref.getInt(recordName + "eid", -1);
    }

    public int getSampleRateForRecordName(String recordName) {
        return sharedPref.getInt(recordName + "sampR", 44100);
    }

    /**
     * Walks items in order: each header adds 1 or 0 to one list, each component adds its
     * getValueForFmod value to the other, and other types are skipped. Headers checked and
     * unchecked with values 0.5 and 2.0 give "1;0" and "0.5;2.0".
     */
    public void saveCustomEffectParamsForRecordName(String recordName, ArrayList<Object> items) {
        String effectParams = "";
        String headrInc = "";
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof HeaderCustomEffectItem) {
                if (((HeaderCustomEffectItem) items.get(i)).isChecked())
                    headrInc += String.valueOf(1);
                else
                    headrInc += String.valueOf(0);
                headrInc += ";";
            } else if (items.get(i) instanceof ComponentCustomEffectItem) {
                effectParams += String.valueOf(((ComponentCustomEffectItem) items.get(i)).getValueForFmod());
                effectParams += ";";
            }
        }
        if (effectParams.length() > 0) {
            if (effectParams.charAt(effectParams.length() - 1) == ';')
                effectParams = effectParams.substring(0, effectParams.length() - 1);
        }
        if (headrInc.length() > 0) {
            if (headrInc.charAt(headrInc.length() - 1) == ';')
                headrInc = headrInc.substring(0, headrInc.length() - 1);
        }
        sharedEditor.putString(recordName + "vceffparams", effectParams);
        sharedEditor.putString(recordName + "vceffhedinc", headrInc);
        sharedEditor.commit();
    }

    /**
     * Applies the saved lists by position: the n-th header takes the n-th flag and the n-th
     * component the n-th value, so items must be in the order used when saving. Items past the
     * saved counts stay unchanged, and if either list is empty nothing is applied.
     */
    public ArrayList<Object> getCustomEffectItemForRecName(String recordName, ArrayList<Object> items) {
        String effectParams = sharedPref.getString(recordName + "vceffparams", "");
        String effectHeaderData = sharedPref.getString(recordName + "vceffhedinc", "");
        if (effectParams.length() <= 0 || effectHeaderData.length() <= 0)
            return items;
        String[] sepEffectParams = effectParams.split(";");
        String[] sepheaderInclude = effectHeaderData.split(";");
        if (sepEffectParams == null || effectHeaderData == null)
            return items;
        int counterHead = 0;
        int counterEffRef = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof HeaderCustomEffectItem) {
                if (counterHead >= sepheaderInclude.length) continue;
                int isChceked = Integer.valueOf(sepheaderInclude[counterHead]);
                // A saved 0 does not uncheck the header; only 1 changes its state.
                if (isChceked == 1)
                    ((HeaderCustomEffectItem) items.get(i)).setIsChecked(true);
                counterHead++;
            } else if (items.get(i) instanceof ComponentCustomEffectItem) {
                if (counterEffRef >= sepEffectParams.length) continue;
                ((ComponentCustomEffectItem) items.get(i)).setValue(Float.valueOf(sepEffectParams[counterEffRef]));
                counterEffRef++;
            }
        }
        // Returns the same list it mutated.
        return items;
    }
}
