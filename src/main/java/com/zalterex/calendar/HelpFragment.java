/*
 * Shows the help screen with two actions, each bound to both a text and a button. One opens a help
 * video in whatever app handles a view intent for its link. The other composes a support email
 * whose subject carries the app version. While this screen shows, the options menu is emptied and
 * the title is set to the app name.
 */
package com.zalterex.calendar;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class HelpFragment extends Fragment {

    public HelpFragment() {
    }

    void sendEmail() {

        // Stays "vc0" if the package lookup throws. Otherwise it ends as "vc" plus versionCode,
        // such as "vc12", because the second assignment replaces versionName.
        String version = "vc0";
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = pInfo.versionName;
            version = "vc" + pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        // message/rfc822 narrows the resolved apps to ones that handle mail.
        emailIntent.setType("message/rfc822");

        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.developer_email_id)});
        // The subject is the app name, the version in parentheses, a colon, then the query text.
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + "(" + version + "): " + getString(R.string.query_email_sub));

        // With no matching app, the tap does nothing instead of throwing
        // ActivityNotFoundException.
        if (emailIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(emailIntent);
        }


    }

    void openYouTubeVideo() {
        // Exceptions, such as having no app for the link, are only printed, so the tap then does
        // nothing.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=8Ukck77ucVc"));
            startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes every item, including those the activity added, while help is shown.
        menu.clear();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_help, container, false);

        TextView helpYouTubeUrlText = view.findViewById(R.id.helpYouTubeUrl);
        Button helpYouTubeUrl = view.findViewById(R.id.btnHelpYouTubeUrl);
        Button helpEmail = view.findViewById(R.id.btnHelpEmail);
        TextView email = view.findViewById(R.id.helpEmail);

        getActivity().setTitle(getString(R.string.app_name));


        // Without this, onCreateOptionsMenu above is never called.
        setHasOptionsMenu(true);

        helpYouTubeUrlText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openYouTubeVideo();
            }
        });

        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sendEmail();
            }
        });

        helpYouTubeUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openYouTubeVideo();
            }
        });

        helpEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sendEmail();
            }
        });
        return view;
    }

}
