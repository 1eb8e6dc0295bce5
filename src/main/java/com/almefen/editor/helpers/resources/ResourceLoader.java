/*
 * Lists drawable names with a given prefix, read from the generated drawable class by reflection,
 * and when checkFromGooglePlay reports false also gathers missing "_sel" counterparts and fixed
 * icons into one alert whose OK button finishes the calling Activity. checkFromGooglePlay records
 * the installer package in the shared storeName field, and isNetworkConnected decides whether that
 * lookup runs. extractNumber separately pulls the first digit run from a string.
 */
package com.almefen.editor.helpers.resources;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.util.Log;

import com.solmerel.voice.nw.R;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class ResourceLoader {
    /**
     * Installer package from the last checkFromGooglePlay call that passed the network check;
     * unchanged when offline, and may be null.
     */
    public static String storeName;

    /**
     * The list is returned straight after the dialog is shown, without waiting for it, and holds
     * base names only; mContext must be an Activity, since OK casts it to one.
     */
    public static ArrayList<String> getResourcesByPrefixName(final Context mContext, String prefixName) {
        Field[] drawables = R.drawable.class.getFields();
        ArrayList<String> resList = new ArrayList<String>();
        int indexItem = 0;
        boolean canLoadNow = checkFromGooglePlay(mContext);
        String notFoundResources = "";
        for (Field field : drawables) {
            String drawableName = field.getName();
            //Choose only the non-selected graphic elements and append them to the list
            if (drawableName.startsWith(prefixName) && !drawableName.contains("_sel")) {
                try {
                    // Added before the "_sel" lookup, so a missing counterpart is reported but
                    // never drops the base name from the result.
                    resList.add(drawableName);

                    if (!canLoadNow) {
                        //Show dialog for developers to notify them about missing image resources
                        field = R.drawable.class.getField(drawableName + "_sel");
                    }
                } catch (NoSuchFieldException nsfe) {
                    // getField threw before assigning, so field still names the base drawable; for
                    // "icon_a" with no "icon_a_sel" this appends "icon_a_sel" and a newline.
                    notFoundResources += field.getName() + "_sel";
                    notFoundResources += "\n";
                } catch (Exception e) {
                    Log.e("MyTag", "Failure to get drawable id.", e);
                }
            }
        }

        if (!canLoadNow) {
            ArrayList<String> imagesForCheck = new ArrayList<String>();
            imagesForCheck.add("normal_icon");
            imagesForCheck.add("normal_icon_sel");
            imagesForCheck.add("custom_icon");
            imagesForCheck.add("custom_icon_sel");

            for (; indexItem < imagesForCheck.size(); indexItem++) {
                String item = imagesForCheck.get(indexItem);

                try {
                    Field field = R.drawable.class.getField(item);
                } catch (NoSuchFieldException nsfe) {
                    notFoundResources += item;
                    notFoundResources += "\n";
                }
            }
        }

        if (notFoundResources.length() > 0 && !canLoadNow) {
            new AlertDialog.Builder(mContext).setTitle("Nedostaje sledeca grafika")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((Activity) mContext).finish();
                        }
                    })
                    .setMessage(notFoundResources)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }

        return resList;
    }

    // get the first number from string
    public static int extractNumber(String filterName) {
        if (filterName == null || filterName.isEmpty()) {
            return -1;
        }

        StringBuilder sba = new StringBuilder();
        int i = 0;
        boolean found = false;
        while (i < filterName.length()) {
            char c = filterName.charAt(i);
            if (Character.isDigit(c)) {
                found = true;
                sba.append(c);
                i++;
            } else {
                if (found) {
                    // If we already found a digit before and this char is not a digit, stop looping
                    break;
                }
                i++;
            }
        }

        // If no digit was seen the builder is empty, and if the run is too long for an int valueOf
        // throws; either way -1 is returned. For "filter12b3" the loop stops at "b" and the result
        // is 12.
        int number = -1;
        try {
            number = Integer.valueOf(sba.toString());
        } catch (NumberFormatException e) {

        }

        return number;
    }

    /**
     * Returns true when offline or when the lookup throws, and otherwise true only if the
     * installer package starts with the Play Store's package name.
     */
    public static boolean checkFromGooglePlay(Context mContext) {
        if (!isNetworkConnected(mContext)) // treat as a store install when not connected to the internet
            return true;

        try {
            final String installerPackageName = mContext.getPackageManager().getInstallerPackageName(mContext.getPackageName());
            storeName = installerPackageName;
            if (installerPackageName == null)
                return false;

            return (installerPackageName != null && installerPackageName.startsWith("com.android.vending"));

        } catch (Exception e) {
            return true;
        }
    }

    private static boolean isNetworkConnected(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null;
    }
}
