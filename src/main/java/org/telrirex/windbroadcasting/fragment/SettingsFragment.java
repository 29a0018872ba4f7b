/*
 * Shows the settings preference screen as the settings item of the bottom bar. It keeps that bar
 * item id, so MainFragment can tell whether this screen is already shown. It displays a shortened
 * device id and opens the interaction unit from the "myinfo" entry. Its two switches store the
 * user's choice for automatic station order and audio quality through AppHelper. In onResume both
 * switches are set again from AppHelper, because a rejected change can leave the stored choice and
 * the shown state apart.
 */
package org.telrirex.windbroadcasting.fragment;

import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;

import com.takisoft.fix.support.v7.preference.PreferenceFragmentCompat;

import org.telrirex.android.SOH.R;
import org.telrirex.windbroadcasting.SohApplication;
import org.telrirex.windbroadcasting.activity.MainActivity;
import org.telrirex.windbroadcasting.database.Station;
import org.telrirex.windbroadcasting.util.AppHelper;
import org.telrirex.windbroadcasting.util.LocationFetcher;
import org.telrirex.windbroadcasting.util.RemoteConfigKeys;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Stays 0 when no arguments are set. MainFragment creates this fragment with id 0.
     */
    private int tabId;

    public static SettingsFragment newInstance(int tabId) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putInt("tab", tabId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreatePreferencesFix(Bundle bundle, String rootKey) {
        setPreferencesFromResource(R.xml.settings, rootKey);

        final String uid = AppHelper.getFcmUid();
        // Shows the first six characters of the FCM uid, or "000000" while there is no uid. A uid
        // shorter than six characters would make substring throw.
        findPreference("soh_device_id").setSummary(uid == null ? "000000" : uid.substring(0, 6));

        if (getArguments() != null) {
            tabId = getArguments().getInt("tab");
        }
        // The handler casts the host to MainActivity, so this screen must live in that activity.
        findPreference("myinfo").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ((MainActivity) getActivity()).openSunit(RemoteConfigKeys.interactionSuid);
                return true;
            }
        });
        findPreference("auto_station_order").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean accepted = true;
                // Turning the switch on stores the user's wish first, even when location is
                // unavailable. In that case false is returned, so the switch stays off while the
                // stored choice is true. onResume later sets the switch from
                // AppHelper.shouldUseStationOrder().
                if ((Boolean) newValue) {
                    AppHelper.setAutoStationOrderUser(true);
                    if (!LocationFetcher.isLocationAvailable()) {
                        ((MainActivity) getActivity()).showLocationRequiredMessage();
                        accepted = false;
                    } else {
                        // With location available the stations are sorted again right away on the
                        // shared Realm.
                        Station.asoSortStations(SohApplication.getInstance().getItemRealm(), true);
                    }
                } else {
                    // Turning the switch off is always accepted, and Station.restoreOrderOnServer
                    // is called on the shared Realm.
                    AppHelper.setAutoStationOrderUser(false);
                    Station.restoreOrderOnServer(SohApplication.getInstance().getItemRealm());
                }
                return accepted;
            }
        });
        findPreference("auto_audio_quality").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean accepted = true;
                // Same pattern as station order, but nothing is sorted; only the flag is stored.
                if ((Boolean) newValue) {
                    AppHelper.setAutoAudioQualityUser(true);
                    if (!LocationFetcher.isLocationAvailable()) {
                        ((MainActivity) getActivity()).showLocationRequiredMessage();
                        accepted = false;
                    }
                } else {
                    AppHelper.setAutoAudioQualityUser(false);
                }
                return accepted;
            }
        });
    }

    /**
     * Read by MainFragment to decide whether a bar selection needs a new fragment.
     */
    public int getTabId() {
        return tabId;
    }

    @Override
    public void onResume() {
        // The switches are set from the stored settings on every resume, so a change made while
        // this screen was hidden shows up when it returns.
        super.onResume();
        ((SwitchPreferenceCompat) findPreference("auto_station_order"))
                .setChecked(AppHelper.shouldUseStationOrder());
        ((SwitchPreferenceCompat) findPreference("auto_audio_quality"))
                .setChecked(AppHelper.shouldUseAudioQuality());
    }

}
