package com.rennenia.applib.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

/**
 * Activity that provides action buttons like start/share/facebook/other.
 */
public abstract class ActionButtonActivity extends BaseActivity2 {

    /**
     * Runs the base class's initialize instead of super.onCreate, which is why the
     * missing-super-call lint warning is suppressed.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {
        super.initialize(savedInstanceState, 245);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding runs on every resume. Each call replaces any click listener set on these views
        // earlier.
        bindButtons();
    }

    /**
     * Method responsible for binding buttons events to click actions.
     */
    private void bindButtons() {
        // findViewById returns null when the layout lacks the id, including the id -1. That button
        // is then left unbound, not treated as an error.
        View startButton = findViewById(getStartButtonId());
        if (startButton != null){
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActionButtonActivity.this.onStartButtonClicked();
                }
            });
        }

        View shareButton = findViewById(getShareButtonId());
        if (shareButton != null){
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActionButtonActivity.this.onShareButtonClicked();
                }
            });
        }

        View facebookButton = findViewById(getFacebookButtonId());
        if (facebookButton != null){
            facebookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActionButtonActivity.this.onFacebookButtonClicked();
                }
            });
        }

        View otherButton = findViewById(getOtherButtonId());
        if (otherButton != null){
            otherButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActionButtonActivity.this.onOtherButtonClicked();
                }
            });
        }
    }

    /**
     * @return Proper resource id required for "share action".
     */
    protected abstract int getShareButtonId();

    /**
     * @return Proper resource id required for "startButton action".
     */
    protected abstract int getStartButtonId();

    /**
     * @return Proper resource id required for "fb action".
     */
    protected abstract int getFacebookButtonId();

    /**
     * @return Proper resource id required for "other stuff"
     */
    protected abstract int getOtherButtonId();
}
