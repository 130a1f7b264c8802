/*
 * A shop screen with purchase rows for ad removal and for a pack, plus a preview row that plays a
 * lullaby with a spinning play/pause icon. Every tap goes through onClick, which sends each group
 * of view ids to purchaseAdBlock, purchasePack or the preview toggle. The preview player is
 * created in onCreate. Once a tap stops it, the player is released and set to null, and the next
 * tap creates a new one. onPause releases only a player that is playing, onDestroy releases
 * whatever player is left, and onResume hides rows according to the AppPrefs flags.
 */
package com.rennenia.sleepsheep.dialog;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.rennenia.applib.activity.BaseActivity;
import com.rennenia.sleepsheep.R;
import com.rennenia.applib.utils.AppPrefs;

public class AllElementsShowActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout adBlockParent;
    private TextView adBlockText;
    private ImageView adBlockIcon;

    private LinearLayout packParent;
    private TextView packText;

    private LinearLayout previewParent;
    private TextView soundPrevText;
    private ImageView soundPrev;

    /**
     * Null before creation, after a stop tap, onPause or onDestroy has released it, or when
     * MediaPlayer.create fails. onClick, onPause and onDestroy all read and reset this field.
     */
    private MediaPlayer mediaPlayer;
    private Animation rotationAnimation;

    /**
     * MediaPlayer.create returns a prepared player or null, so the listener is attached only when
     * one exists. When the track ends by itself, the listener resets the icon but keeps the
     * player, and the next tap sees isPlaying false and starts it again.
     */
    private void initMediaPlayer() {
        mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.lullaby_set);
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (soundPrev != null) {
                        soundPrev.setBackgroundResource(R.drawable.play);
                        soundPrev.clearAnimation();
                        soundPrev.invalidate();
                    }
                }
            });
        }
    }

    private void initViews() {
        rotationAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotation);

        adBlockParent = (LinearLayout) findViewById(R.id.shop_activity_adblock_parent);
        adBlockParent.setOnClickListener(this);
        adBlockText = (TextView) findViewById(R.id.shop_activity_adblock_text);
        adBlockText.setOnClickListener(this);
        adBlockIcon = (ImageView) findViewById(R.id.shop_activity_adblock_icon);
        adBlockIcon.setOnClickListener(this);

        packParent = (LinearLayout) findViewById(R.id.shop_activity_pack_parent);
        packParent.setOnClickListener(this);
        packText = (TextView) findViewById(R.id.shop_activity_pack_text);
        packText.setOnClickListener(this);

        previewParent = (LinearLayout) findViewById(R.id.shop_activity_preview_parent);
        previewParent.setOnClickListener(this);
        soundPrevText = (TextView) findViewById(R.id.shop_sound_prev_text);
        soundPrevText.setOnClickListener(this);
        soundPrev = (ImageView) findViewById(R.id.shop_sound_prev);
        soundPrev.setOnClickListener(this);

        // Attaching and then clearing the animation leaves the icon still until a play tap calls
        // startAnimation.
        soundPrev.setAnimation(rotationAnimation);
        soundPrev.clearAnimation();
    }

    private void startMusic() {
        mediaPlayer.start();
    }

    private void stopMusic() {
        mediaPlayer.stop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Each row's parent layout and child views are routed to the same action, so a tap
        // anywhere on a row behaves the same.
        switch (v.getId()) {
            case R.id.shop_activity_adblock_icon:
            case R.id.shop_activity_adblock_parent:
            case R.id.shop_activity_adblock_text:
                purchaseAdBlock();
                return;

            case R.id.shop_activity_pack_parent:
            case R.id.shop_activity_pack_text:
                purchasePack();
                return;

            case R.id.shop_activity_preview_parent:
                // The field is null here after a previous stop released the player, so a fresh one
                // is built before isPlaying is read.
                if (mediaPlayer == null) {
                    initMediaPlayer();
                }

                if (mediaPlayer.isPlaying()) {
                    stopMusic();
                    soundPrev.setBackgroundResource(R.drawable.play);
                    // This is break, not return, so control reaches the cleanup after the switch,
                    // which releases the player. The return paths keep the player alive.
                    break;
                }
                // Example: first tap starts playback, shows pause and spins the icon. Second tap
                // stops, shows play, clears the spin, releases and nulls the player. Third tap
                // creates a new player and plays again.
                startMusic();
                soundPrev.setBackgroundResource(R.drawable.pause);
                soundPrev.startAnimation(rotationAnimation);
                return;

            // The icon and its label run the same toggle as the preview row.
            case R.id.shop_sound_prev:
            case R.id.shop_sound_prev_text:
                if (mediaPlayer == null) {
                    initMediaPlayer();
                }

                if (mediaPlayer.isPlaying()) {
                    stopMusic();
                    soundPrev.setBackgroundResource(R.drawable.play);
                    break;
                }
                startMusic();
                soundPrev.setBackgroundResource(R.drawable.pause);
                soundPrev.startAnimation(rotationAnimation);
                return;

            default:
                return;
        }
        // Playback was stopped: reset the preview icon and free the player
        soundPrev.clearAnimation();
        soundPrev.invalidate();
        // A stopped MediaPlayer must be prepared again before it can start, so it is dropped here
        // and rebuilt through MediaPlayer.create on the next tap.
        mediaPlayer.release();
        mediaPlayer = null;
    }

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {
        // The two-argument BaseActivity overload is called here instead of the plain
        // super.onCreate, which is why MissingSuperCall is suppressed.
        super.onCreate(savedInstanceState, 4);

        // Window.setStatusBarColor exists only from API 21 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.dark_main_dark));
        }

        // The layout must be set before initViews looks up its views.
        setContentView(R.layout.shop_activity_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        initViews();
        // Created up front so the first preview tap can play at once. startMusic and stopMusic
        // dereference the field without a null check.
        initMediaPlayer();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow enabled above closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Only a playing player is released here, and the icon is reset with it. An idle player is
        // kept until onDestroy.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            stopMusic();
            mediaPlayer.release();
            mediaPlayer = null;
            soundPrev.setBackgroundResource(R.drawable.play);
            soundPrev.clearAnimation();
            soundPrev.invalidate();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // An idle player kept by onPause is freed here.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These checks run on every resume rather than once in onCreate, so flags changed while
        // the screen was away take effect when it returns.
        if (AppPrefs.isAdFree(this)) {
            adBlockParent.setVisibility(View.GONE);
        }
        // A premium unlock hides the pack row, the preview row and the pack title together.
        if (AppPrefs.isPremiumUnlocked(this)) {
            packParent.setVisibility(View.GONE);
            previewParent.setVisibility(View.GONE);
            findViewById(R.id.shop_activity_pack_title).setVisibility(View.GONE);
        }
    }
}
