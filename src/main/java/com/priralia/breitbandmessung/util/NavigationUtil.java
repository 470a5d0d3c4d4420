/*
 * Shows a modal error dialog. Only when the user presses OK does it replace the main frame with a
 * fresh FirstTab and reset the action bar title to the home text. Closing the dialog any other way
 * leaves the current screen in place.
 */
package com.priralia.breitbandmessung.util;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.priralia.breitbandmessung.R;
import com.priralia.breitbandmessung.fragments.FirstTab;

public class NavigationUtil
{
    /**
     * Zeigt einen Fehlerdialog und springt danach zurück zur Startseite.
     */
    public static void jumpBackToStart(Activity activity)
    {

        //opens a Dialog about the error and takes the user to the startpage
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("Es ist ein Fehler aufgetreten! Bitte führen Sie die Schritte erneut aus.")
                .setTitle("Fehler bei der Abfrage")
                .setPositiveButton("OK", (dialog, id) -> {
                    // The activity must be an AppCompatActivity because the support fragment
                    // manager and action bar come from it; any other Activity makes this cast
                    // throw when OK is pressed.
                    AppCompatActivity oActivity = ((AppCompatActivity) activity);

                    //Navigation to FirstTab
                    FirstTab oFTab = new FirstTab();

                    FragmentTransaction aTransaction = oActivity.getSupportFragmentManager().beginTransaction();

                    // addToBackStack(null) keeps the replaced screen reachable with the back
                    // button instead of discarding it.
                    aTransaction.replace(R.id.frame_container, oFTab, "firstTab").addToBackStack(null).commit();

                    oActivity.getSupportActionBar().setTitle(activity.getResources().getString(R.string.app_home));
                });
        builder.show();
    }
}
