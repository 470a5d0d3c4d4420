/*
 * Home screen fragment with two entry buttons and a legal text link. The measurement button
 * compares the stored tariff database versions with those listed in the tariff_db_versions
 * preference. When they match it opens SecondTab directly; otherwise it first runs
 * DownloadingProgressTask, which shows a progress dialog, downloads the mobile database and then
 * opens SecondTab. The availability button needs a ready SIM and active GPS, shows an error dialog
 * when either is missing, and otherwise opens CoverageMapPage. From onCreateView until
 * onDestroyView the fragment listens to the "preferences" file and disables both buttons while the
 * "update" preference marks an update as required. Each navigation replaces frame_container and
 * pushes onto the back stack.
 */
package com.priralia.breitbandmessung.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.priralia.breitbandmessung.R;
import com.priralia.breitbandmessung.activities.HomeActivity;
import com.priralia.moduleCommon.Log;
import com.priralia.moduleCommon.Tool;
import com.priralia.speedtest.WrapperKlasse;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class FirstTab extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Inflated root view; showDialog and DownloadingProgressTask take their context from it, so
     * they depend on onCreateView having run.
     */
    private View mView;
    private Tool mTool = new Tool();
    private static final String TAG = "FirstTab";
    /**
     * Both buttons are LinearLayouts used as clickable areas; enableButtons dims and disables them
     * together.
     */
    private LinearLayout imgButttonStart;
    private LinearLayout imgButttonAvailability;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        //handle missing or null context
        if (WrapperKlasse.getCtx() == null)
        {
            // Later steps read preferences through WrapperKlasse.getCtx(), so a context must be
            // stored first when none is set; the application context is used because it outlives
            // this fragment's activity.
            WrapperKlasse.setCtx(requireActivity().getApplicationContext());
        }

        mView = inflater.inflate(R.layout.activity_home, container, false);
        imgButttonStart = mView.findViewById(R.id.btnBMStart);
        imgButttonAvailability = mView.findViewById(R.id.btnNCStart);

        SharedPreferences mPrefs = WrapperKlasse.getCtx().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Paired with the unregister call in onDestroyView, so the listener is attached only while
        // this view exists.
        mPrefs.registerOnSharedPreferenceChangeListener(this);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.app_home));

        //force inital value
        onSharedPreferenceChanged(mPrefs, "update");


        imgButttonStart.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    SharedPreferences prefs = WrapperKlasse.getCtx().getSharedPreferences("preferences", Context.MODE_PRIVATE);
                    // A missing preference defaults to version 0 for both entries, and optInt also
                    // yields 0 for a missing field. Example: stored {"mobile":5,"fixed":3} with
                    // remoteDatabaseVersion_mobile 5 and remoteDatabaseVersion_fixed 2 gives
                    // upToDate false, so the download task runs.
                    JSONObject tariffDbVersion = new JSONObject(prefs.getString("tariff_db_versions", "{\"mobile\":0,\"fixed\":0}"));

                    boolean upToDate = true;

                    // A local version that was never stored reads as -1, which differs from the
                    // default 0, so before any download has been recorded the databases count as
                    // outdated.
                    if (prefs.getInt("remoteDatabaseVersion_mobile", -1) != tariffDbVersion.optInt("mobile"))
                    {
                        upToDate = false;
                    }

                    if (prefs.getInt("remoteDatabaseVersion_fixed", -1) != tariffDbVersion.optInt("fixed"))
                    {
                        upToDate = false;
                    }

                    if (upToDate)
                    {
                        SecondTab nextFrag = new SecondTab();
                        // addToBackStack lets the back button return to this home screen.
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, nextFrag, "secondTab").addToBackStack(null).commit();
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.tab_measure_title));
                    } else
                    {
                        // Navigation to SecondTab then happens in the task's onPostExecute instead
                        // of here.
                        new DownloadingProgressTask().execute();
                    }
                } catch (JSONException e)
                {
                    // Unparseable JSON in the preference is only logged; the click then does
                    // nothing.
                    Log.warning(TAG, e);
                }
            }
        });

        imgButttonAvailability.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The checks run in order: the SIM error is shown before the GPS error is
                // considered, and each early return keeps the coverage map from opening.
                if (mTool.isSimReady(WrapperKlasse.getCtx()) != TelephonyManager.SIM_STATE_READY )
                {
                    showDialog(getResources().getString(R.string.error_title_sim), getResources().getString(R.string.error_message_sim), getString(R.string.app_plan_info_ok), getString(R.string.app_plan_info_settings));

                    return;
                }

                if (!WrapperKlasse.getActivatedGPS(WrapperKlasse.getCtx()) )
                {
                    showDialog(getResources().getString(R.string.error_title_gps), getResources().getString(R.string.error_message_gps), getString(R.string.app_plan_info_ok), getString(R.string.app_plan_info_settings));
                    return;
                }

                CoverageMapPage nextFrag = new CoverageMapPage();
                requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, nextFrag, "CoverageMapTab").addToBackStack(null).commit();
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.tab_measure_title));

            }
        });

        TextView legalText = mView.findViewById(R.id.textViewLegalStart);

        // The cast requires the text to be a plain String; styled resource text would come back as
        // a Spanned type.
        String legalTextString = (String) legalText.getText();

        SpannableString legalSpannableString = new SpannableString(legalText.getText());

        ClickableSpan clickableSpan = new ClickableSpan()
        {
            @Override
            public void onClick(@NonNull View widget)
            {
                showAbout();
            }
        };

        // Only the first occurrence of the R.string.info text becomes the link, and that text must
        // occur in the legal text, since indexOf returns -1 otherwise. Example: legal text "See
        // Info." with info "Info" gives the span 4 to 8.
        int startPositionInfoLink = legalTextString.indexOf(getResources().getString(R.string.info));
        int endPositionInfoLink = startPositionInfoLink + getResources().getString(R.string.info).length();

        legalSpannableString.setSpan(clickableSpan, startPositionInfoLink, endPositionInfoLink, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        legalText.setText(legalSpannableString);
        // LinkMovementMethod routes taps to the ClickableSpan; without it the span does not react
        // to clicks.
        legalText.setMovementMethod(LinkMovementMethod.getInstance());

        return mView;
    }

    @Override
    public void onDestroyView()
    {
        // onCreateView registers the listener again for a new view.
        WrapperKlasse.getCtx().getSharedPreferences("preferences", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroyView();
    }

    /**
     * Display About Information
     */
    public void showAbout()
    {
        // Requires the hosting activity to be a HomeActivity; the cast fails for any other
        // activity.
        HomeActivity homeActivity = (HomeActivity) this.getActivity();
        homeActivity.displayInfo();
    }

    private void enableButtons(boolean enabled)
    {
        // Disabled buttons are drawn at half opacity so their state is visible.
        imgButttonStart.setAlpha(enabled ? 1 : (float) 0.5);
        imgButttonStart.setEnabled(enabled);

        imgButttonAvailability.setAlpha(enabled ? 1 : (float) 0.5);
        imgButttonAvailability.setEnabled(enabled);
    }

    /**
     * Shows an error dialog with an OK button and a button to the app settings
     */
    private void showDialog(String sTitle, String sMessage, String sButton, String sSettings)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mView.getContext());
        dialog.setIcon(R.mipmap.ic_launcher);
        dialog.setTitle(sTitle);
        dialog.setMessage(sMessage);
        // A null listener makes the positive button simply close the dialog.
        dialog.setPositiveButton(sButton, null);
        dialog.setNeutralButton(sSettings, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Opens the system app-details page for the fixed package
                // com.priralia.breitbandmessung.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + "com.priralia.breitbandmessung");
                intent.setData(uri);
                startActivity(intent);
            }
        });

        // The message and title views exist only after show(), so their alignment is set
        // afterwards.
        AlertDialog alert = dialog.show();
        TextView messageText = alert.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.START);
        // The title view is found by its platform resource name; getIdentifier returns 0 when no
        // such id exists, and the null check then skips the alignment.
        int titleId = mView.getContext().getResources().getIdentifier("alertTitle", "id", "android");
        TextView alertTitle = alert.findViewById(titleId);
        if (alertTitle != null)
        {
            alertTitle.setGravity(Gravity.START);
        }
        // Touches outside no longer close the dialog; the buttons or back must be used.
        alert.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences mPrefs, String key)
    {

        // Only the update key is handled; changes to other keys are ignored.
        if (key.equals("update"))
        {
            JSONObject jvalue;
            try
            {
                // An absent value parses as an empty object, giving required "-1" and enabled
                // buttons; only required "1" disables them. Example: {"required":"1"} disables
                // both buttons, {"required":"0"} enables them.
                jvalue = new JSONObject(mPrefs.getString("update", new JSONObject().toString()));
                String update = jvalue.optString("required", "-1");
                enableButtons(!update.equals("1"));
            } catch (JSONException e)
            {
                // On malformed JSON the buttons keep their current state.
                Log.warning(TAG, e);
            }
        }
    }

    /*
   Downloading Progress & Progressbar Task: doInBackground
  */
    private class DownloadingProgressTask extends AsyncTask<String, Void, Boolean>
    {
        /**
         * Built together with the task object in the click handler on the main thread, and used by
         * onPreExecute, doInBackground and onPostExecute.
         */
        private final ProgressDialog dialog = new ProgressDialog(mView.getContext());

        protected void onPreExecute()
        {
            dialog.setIcon(R.mipmap.ic_launcher);
            dialog.setTitle(getResources().getString(R.string.info_title_update_tariff_db));
            // Starts at 0 in horizontal style; doInBackground raises it by 100 in one step,
            // whether or not a download happened.
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setProgress(0);
            dialog.show();

            Log.addBreadcrumb("Progress dialog shown", "db.update");

        }

        @Override
        protected Boolean doInBackground(final String... args)
        {

            // Declared outside the try so the catch block can attach the stored version string
            // once reading preferences has succeeded.
            SharedPreferences mPrefs = null;

            try
            {
                mPrefs = WrapperKlasse.getCtx().getSharedPreferences("preferences", Context.MODE_PRIVATE);
                // Defaults to an empty object, for which optInt gives 0.
                JSONObject remoteDatabaseVersion = new JSONObject(Objects.requireNonNull(mPrefs.getString("tariff_db_versions", "{}")));

                if (mPrefs.getInt("remoteDatabaseVersion_mobile", -1) != remoteDatabaseVersion.optInt("mobile"))
                {
                    Log.debug(TAG, "Mobile Provider Database different - updating to version: " + remoteDatabaseVersion.optInt("mobile"));
                    Log.addBreadcrumb("Downloading mobile DB", "db.update");

                    // Called from doInBackground, so the download runs off the main thread.
                    WrapperKlasse.getDB("mobile",remoteDatabaseVersion.optInt("mobile"));

                    Log.addBreadcrumb("Finished downloading mobile DB", "db.update");
                }
                else
                {
                    Log.addBreadcrumb("mobile DB was up-to-date (version: " + mPrefs.getInt("remoteDatabaseVersion_mobile", -1) + ")", "db.update");
                    Log.debug(TAG, "Mobile Provider Database up-to-date (version: " + mPrefs.getInt("remoteDatabaseVersion_mobile",-1)+ ").");
                }

                dialog.incrementProgressBy(100);

            } catch (Exception e)
            {
                HashMap<String, String> additionalInformation = new HashMap<>();

                if (mPrefs != null)
                {
                    additionalInformation.put("tariff_db_versions_shared_preferences", Objects.requireNonNull(mPrefs.getString("tariff_db_versions", "{}")));
                }

                // Any failure, including a failed download, is logged with the stored version JSON
                // and does not stop the move to SecondTab.
                Log.warning(TAG, "", additionalInformation, e);
            }

            // Returns true on every path, so onPostExecute always moves on to SecondTab.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {
            // The dialog may already be closed, so it is only dismissed while it is showing.
            if (dialog.isShowing())
            {
                dialog.dismiss();
                Log.addBreadcrumb("Progress dialog hide", "db.update");
            }

            // next Page
            SecondTab secondTab = new SecondTab();

            try
            {
                // requireActivity throws IllegalStateException once the fragment is detached, and
                // commit throws it after the activity has saved its state; both are caught so a
                // late finish is only logged.
                requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, secondTab, "secondTab").addToBackStack(null).commit();
                ((AppCompatActivity) requireActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.tab_measure_title));
            } catch (IllegalArgumentException | IllegalStateException e)
            {
                Log.warning(TAG, "onPostExecute: ISE while finishing download", e);
            } catch (NullPointerException e)
            {
                Log.warning(TAG, "onPostExecute: NPE while finishing download", e);
            }

            // Clears the breadcrumbs so those from this update run do not carry over.
            Log.clearBreadcrumbs();

        }
    }
}
