/*
 * Builds a static about screen: the inflated layout gets a fixed version label and three tappable
 * text views. Two of them open a web address read from string resources with an ACTION_VIEW
 * intent, and the third opens an email chooser addressed to the support address from resources.
 * Each click handler catches any exception from building or starting its intent and passes it to
 * ErrorLogger, so a failed tap leaves the screen as it was instead of crashing.
 */
package com.dalrevel.elbenix.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalrevel.elbenix.R;
import com.dalrevel.elbenix.util.ErrorLogger;

/**
 * Show the app version, links to the company and app pages, and a support email link.
 */
public class AboutFragment extends Fragment {

    private TextView mVersionNumber;
    private TextView mCompanyName;
    private TextView mAppLandingPage;
    private TextView mFacebookAppLandingPage;
    private TextView mSupportEmail;

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    public AboutFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.a0, container, false);

        mVersionNumber = (TextView) view.findViewById(R.id.gf);
        // The label is this literal, not read from the installed package, so it changes only when
        // this line does.
        mVersionNumber.setText("v 8.2");

        mCompanyName = (TextView) view.findViewById(R.id.a3);
        mCompanyName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // startActivity throws ActivityNotFoundException when no installed app handles the
                // intent, and the catch turns that into a logged error instead of a crash.
                try {
                    Uri webpage = Uri.parse(getString(R.string.j1));
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
                    startActivity(myIntent);
                }
                catch(Exception ex) {
                    ErrorLogger.logException("AboutFragment - mCompanyName - onClick", ex, true, true, true);
                }
            }
        });

        mAppLandingPage = (TextView) view.findViewById(R.id.K1);
        mAppLandingPage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Same pattern as the company link, with a different string resource as the
                    // address.
                    Uri webpage = Uri.parse(getString(R.string.J0));
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
                    startActivity(myIntent);
                }
                catch(Exception ex) {
                    ErrorLogger.logException("AboutFragment - mAppLandingPage - onClick", ex, true, true, true);
                }
            }
        });

        mSupportEmail = (TextView) view.findViewById(R.id.K8);
        mSupportEmail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // SENDTO with a mailto URI limits the chooser to apps that handle email
                    // addresses; the address comes from a string resource, and the extras prefill
                    // the subject and leave the body empty.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.k3), null));
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "App Support");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                    startActivity(Intent.createChooser(intent, "Send email"));
                }
                catch(Exception ex) {
                    ErrorLogger.logException("AboutFragment - mSupportEmail - onClick", ex, true, true, true);
                }
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
