/*
 * Settings screen whose state depends on Costanti.tokenUser: a non-empty token means logged in,
 * and the name and surname are then read from the "userdata" preferences. The login label toggles
 * between logging out, which clears the token and stored credentials, and opening a login
 * fragment. The login and favourite-topics fragments are added on top of frameSettings rather than
 * replacing it, and each is also recorded in Costanti.myFragList. Other entries open an email
 * chooser and the privacy page, and the version label is filled from the package info.
 */
package com.brivenor.eso;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class FragmentSettings extends Fragment {
    /**
     * Name of the preferences file read for the user's name and cleared of credentials on logout.
     */
    private static final String PREFS_NAME_USER = "userdata";
    ImageView imgFilter;

    TextView tvSetFavourite, tvLogin, tvSendEmail, tvHandling, tvVersion;

    public FragmentSettings() {
    }

    /**
     * Only logs the visibility change and has no other effect.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Log.d("setUserVisibleHint", String.valueOf(isVisibleToUser));
        } else {
            Log.d("setUserVisibleHint", String.valueOf(isVisibleToUser));
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (hidden) {
            Log.d("onHiddenChanged", String.valueOf(hidden));
        } else {
            Log.d("onHiddenChanged", String.valueOf(hidden));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The filter icon sits in the activity's header rather than in this fragment's layout, so
        // it is looked up from the window's root view.
        imgFilter = (ImageView) getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.imgHeaderFilter);

        tvVersion = (TextView) view.findViewById(R.id.tvVersion);
        tvLogin = (TextView) view.findViewById(R.id.tvLogin);
        tvSetFavourite = (TextView) view.findViewById(R.id.tvSetFavourite);
        tvSendEmail = (TextView) view.findViewById(R.id.tvSendEmail);
        tvHandling = (TextView) view.findViewById(R.id.tvHandling);

        String name = "";
        String surname = "";
        SharedPreferences setting_user;

        // A user counts as logged in only when the token is non-null and non-empty; the same test
        // is repeated in the click handler, chekTextLogin and openSettingTopics.
        if (Costanti.tokenUser != null && !Costanti.tokenUser.isEmpty()) {
            try {
                setting_user = getActivity().getSharedPreferences(PREFS_NAME_USER, Context.MODE_PRIVATE);
                name = setting_user.getString("name", "");
                surname = setting_user.getString("surname", "");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // For stored values "Ada" and "Lee" the label reads "Ada Lee: logout". If reading the
            // preferences failed, both parts stay empty and the label reads " : logout".
            tvLogin.setText(name + " " + surname + ": logout");
        }

        tvLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The token is checked at click time rather than when the view was built, so a
                // login completed meanwhile is respected.
                if (Costanti.tokenUser != null && !Costanti.tokenUser.isEmpty()) {
                    removeData();
                    tvLogin.setText(getResources().getString(R.string.tvLogin));
                } else {
                    FragmentLogin newLogin = new FragmentLogin();
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

                    Costanti.myFragList.add(newLogin);
                    // Using add rather than replace keeps the settings view underneath the login
                    // fragment in the same container.
                    fragmentTransaction.add(R.id.frameSettings, newLogin);
                    fragmentTransaction.commit();
                }
            }
        });

        tvSendEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chooser lets the user pick a mail app, with the recipient filled in and the
                // subject and body left empty.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                        new String[]{"contact@learning-portal.example"});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");

                startActivity(Intent.createChooser(emailIntent, ""));
            }
        });

        tvSetFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettingTopics();
            }
        });

        tvHandling.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHandlingPersonalData();
            }
        });

        PackageInfo pi = null;
        try {
            pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String vCode = "";
        String vName = "";
        if (pi != null) {
            vName = pi.versionName;
            vCode = String.valueOf(pi.versionCode);
            if (vName != null && vCode != null) {
                // For versionName "1.2" and versionCode 7 this shows "Version:1.2(7)". vCode is
                // never null, so only a missing versionName skips the update.
                tvVersion.setText("Version:" + vName + "(" + vCode + ")");
            }
        }
    }

    private void openHandlingPersonalData() {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.learning-portal.example/pages/privacy"));
        startActivity(i);
    }

    /**
     * Public refresh of the login label for use after a login elsewhere. It only writes the
     * logged-in text and never resets the label when no token is present.
     */
    public void chekTextLogin() {
        String name = "";
        String surname = "";

        if (Costanti.tokenUser != null && !Costanti.tokenUser.isEmpty()) {
            try {
                SharedPreferences setting = getActivity().getSharedPreferences(PREFS_NAME_USER, Context.MODE_PRIVATE);
                name = setting.getString("name", "");
                surname = setting.getString("surname", "");
                tvLogin.setText(name + " " + surname + ": logout");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Logged-in users go straight to the favourite-topics fragment. Otherwise a login fragment is
     * shown, with the argument list=setting_favourite attached.
     */
    private void openSettingTopics() {
        if (Costanti.tokenUser != null && !Costanti.tokenUser.isEmpty()) {
            SettingFavouriteTopics fragFav = new SettingFavouriteTopics();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

            Costanti.myFragList.add(fragFav);
            fragmentTransaction.add(R.id.frameSettings, fragFav);
            fragmentTransaction.commit();

        } else {
            Bundle args = new Bundle();
            args.putString("list", "setting_favourite");

            FragmentLogin newLogin = new FragmentLogin();
            newLogin.setArguments(args);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

            Costanti.myFragList.add(newLogin);
            fragmentTransaction.add(R.id.frameSettings, newLogin);
            fragmentTransaction.commit();
        }
    }

    /**
     * The in-memory token is cleared first, so any later token check in this class treats the user
     * as logged out even if writing the preferences fails.
     */
    private void removeData() {
        Costanti.tokenUser = null;
        removecurrentUser();
    }

    private void removecurrentUser() {
        try {
            SharedPreferences settings_user = getActivity().getSharedPreferences(PREFS_NAME_USER, Context.MODE_PRIVATE);
            SharedPreferences.Editor setting_editor = settings_user.edit();
            // Only username, password and token are blanked; name and surname stay stored but are
            // shown only while a token is present.
            setting_editor.putString("username", "");
            setting_editor.putString("password", "");
            setting_editor.putString("token", "");
            // commit writes synchronously, so the cleared values are on disk before the label is
            // reset.
            setting_editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
