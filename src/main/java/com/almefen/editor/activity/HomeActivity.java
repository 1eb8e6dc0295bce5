/*
 * Runs the home screen, where the user records audio and is then sent to the effect screen with
 * the recorded file. On the first window focus, it sets up two looping pulse animations around the
 * record button and installs the button's click handler. The click handler stops a recording in
 * progress, or else checks the microphone permission and starts a new one. A countdown timer
 * updates the elapsed time once per second and ends the recording when it runs out. The lifecycle,
 * permission and ad callbacks stop the recorder and timer, recover from a denied permission, and
 * place the banner and native ads.
 */
package com.almefen.editor.activity;

import static android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.solmerel.voice.nw.EffectActivity;
import com.solmerel.voice.nw.R;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.almefen.editor.helpers.BasicConst;
import com.almefen.editor.helpers.FileHelper;
import com.almefen.editor.helpers.FontsManager;
import com.almefen.editor.helpers.LoadingScreen;
import com.almefen.editor.helpers.SaveEffectHelper;
import com.almefen.editor.helpers.TimeConvertorHelper;
import com.almefen.editor.helpers.record.AudioRecorder;
import com.almefen.editor.helpers.resources.ResourceLoader;

import java.util.ArrayList;

public class HomeActivity extends BasicActivity {


    /**
     * Cleared at the start of each recording; it is public and static, so any other screen reading
     * it sees the points of the latest recording.
     */
    public static ArrayList<Integer> mPointsAmplitude = new ArrayList<>();
    public static int mSampleRate = 44100;


    private ImageView recordI;
    private TextView tapToRecordingT;
    private ImageView myR;
    private ImageView recordAnimOneI;
    private ImageView recordAnimTwoI;
    /**
     * Read and set by the recordings list screen so its swipe hint toast appears only once while
     * the process lives.
     */
    public static boolean swipeToDeleteTutorialShowed = false;
    /**
     * Guards the one-time setup in onWindowFocusChanged; onStop resets it after a recording so the
     * next focus gain rebuilds the animations and click handler.
     */
    private boolean isSetUp = false;
    private boolean isRecordingInProgress = false;
    static final int REQUEST_MIC_CODE = 102;
    private AudioRecorder mAudioRecorder;
    private String mRecordFilePath;
    private CountDownTimer mCountDownTimer;
    /**
     * Elapsed recording time shown by the timer; it grows by 1000 per tick and is reset to zero
     * only in onStop.
     */
    private int millis = 0;
    public static ArrayList<String> resourcesNames = new ArrayList<>();
    private ImageView logo;
    private Animation scale_upOne;
    private Animation scale_downOne;
    private Animation scale_upTwo;
    private Animation scale_downTwo;
    LoadingScreen mLoadingScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_home);


        logo=findViewById(R.id.logo);
        mLoadingScreen = new LoadingScreen();
        mLoadingScreen.initStartInterstitial(this);

        // Filled with the names of resources whose names start with "effect_icon_"; the list is
        // public and static for other code to read.
        resourcesNames = ResourceLoader.getResourcesByPrefixName(this, "effect_icon_");

        TextView privacyPolicyTextView = findViewById(R.id.privacyPolicyTextView);
        privacyPolicyTextView.setPaintFlags(privacyPolicyTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        privacyPolicyTextView.setText(getString(R.string.privacyPolicyText));
        //Set privacyPolicy link color
        privacyPolicyTextView.setTextColor(ContextCompat.getColor(this, R.color.privacyPolicyTextColor));
        privacyPolicyTextView.setOnClickListener(view -> {
            String url = getString(R.string.privacyPolicyUrl);
            // An empty URL string disables the link; any failure to start a viewer is swallowed so
            // the tap does nothing instead of crashing.
            if (url.length() > 0) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                }
            }
        });


        tapToRecordingT = findViewById(R.id.tapToRecordingT);
        tapToRecordingT.setTypeface(FontsManager.getInstance(HomeActivity.this).getTypeface());
        recordI = findViewById(R.id.recordI);

        myR = findViewById(R.id.myR);
        myR.setOnClickListener(view -> startActivity(new Intent(this, RecordedActivity.class)));

        initBanner();
        initNative();


    }


    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume so the button to the saved recordings list appears as soon as
        // one exists and hides when none is left.
        if (!SaveEffectHelper.getInstance(HomeActivity.this).checkIfMyRecordingExsists()) {
            myR.setVisibility(View.GONE);
        } else {
            myR.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The setup is done here, not in onCreate, because by the first focus gain the views are
        // laid out, so getWidth, getHeight and getLocationOnScreen return real values instead of
        // zero.
        if (hasFocus && !isSetUp) {
            isSetUp = true;
            tapToRecordingT.setTextColor(ContextCompat.getColor(this, R.color.defaultTextColor));
            tapToRecordingT.setText(getString(R.string.tapToRecord));
            recordI.setImageResource(R.drawable.record_btn);

            int[] location = new int[2];
            recordI.getLocationOnScreen(location);

            scale_upOne = AnimationUtils.loadAnimation(this, R.anim.scale_up);
            scale_downOne = AnimationUtils.loadAnimation(this, R.anim.scale_down);
            // Each of the two scale animations starts the other when it ends, so the ring pulses
            // up and down until the view's animation is replaced or cleared.
            scale_downOne.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    recordAnimOneI.startAnimation(scale_upOne);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            scale_upOne.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    recordAnimOneI.startAnimation(scale_downOne);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            recordAnimOneI = findViewById(R.id.animOneI);
            recordAnimOneI.setImageResource(R.drawable.record_btn_anim1);
            // The first ring is 1.15 times the button's size and is shifted back by half the extra
            // size so it stays centred; for a 200 px wide button it is 230 px wide with a left
            // margin of location[0] - 15.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (recordI.getWidth() * 1.15f),
                    (int) (recordI.getHeight() * 1.15f));
            params.setMargins(location[0] - (int) ((recordI.getWidth() * 1.15f - recordI.getWidth()) / 2),
                    location[1] - (int) ((recordI.getHeight() * 1.15f - recordI.getHeight()) / 2),
                    0,
                    0);
            recordAnimOneI.setLayoutParams(params);
            recordAnimOneI.startAnimation(scale_upOne);

            recordAnimTwoI = findViewById(R.id.animTwoI);
            recordAnimTwoI.setImageResource(R.drawable.record_btn_anim2);
            // The second ring keeps the button's own size, so both offset terms come to zero and
            // its margins equal the button's on-screen position.
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(recordI.getWidth() * 1,
                    recordI.getHeight() * 1);
            params2.setMargins(location[0] - (recordI.getWidth() * 1 - recordI.getWidth()) / 2,
                    location[1] - (recordI.getHeight() * 1 - recordI.getHeight()) / 2,
                    0,
                    0);
            recordAnimTwoI.setLayoutParams(params2);

            scale_upTwo = AnimationUtils.loadAnimation(this, R.anim.scale_up);
            scale_downTwo = AnimationUtils.loadAnimation(this, R.anim.scale_down);
            scale_downTwo.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    recordAnimTwoI.startAnimation(scale_upTwo);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            scale_upTwo.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    recordAnimTwoI.startAnimation(scale_downTwo);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            recordAnimTwoI.startAnimation(scale_upTwo);


            recordI.setOnClickListener(view -> {
                // The same button toggles the state: a tap while recording stops it and opens the
                // effect screen, and a tap while idle asks for the microphone or starts recording.
                if (isRecordingInProgress) {
                    isRecordingInProgress = false;
                    openEffectActivity();
                } else {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        // The recording then starts from onRequestPermissionsResult once the user
                        // grants access.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_MIC_CODE);
                    } else {
                        startRecord();
                    }
                }
            });
        }
    }

    /**
     * Sets the in-progress flag before anything else so that the next tap on the button is treated
     * as a stop.
     */
    private void startRecord() {
        isRecordingInProgress = true;
        mPointsAmplitude.clear();
        mAudioRecorder = AudioRecorder.getInstanse(false);
        // Each recording gets a new file from FileHelper, and its absolute path is kept so
        // openEffectActivity can pass it on.
        mRecordFilePath = FileHelper.newRecordFile(this).getAbsolutePath();
        mAudioRecorder.setOutputFile(mRecordFilePath);
        mAudioRecorder.prepare();
        mAudioRecorder.start();
        recordI.setImageResource(R.drawable.stop_btn);

        recordAnimTwoI.setImageResource(R.drawable.stop_btn_anim2);
        recordAnimOneI.setImageResource(R.drawable.stop_btn_anim1);

        tapToRecordingT.setTextColor(ContextCompat.getColor(this, R.color.recordingTimeColor));
        // Ticks every 1000 ms for up to BasicConst.MAX_REC_TIME; when the time runs out onFinish
        // stops the recording the same way a tap on the button does.
        mCountDownTimer = new CountDownTimer(BasicConst.MAX_REC_TIME, 1000) {

            public void onTick(long millisUntilFinished) {

                // The label shows the value before it is increased, so the first tick shows zero
                // and each later tick shows one second more.
                runOnUiThread(() -> tapToRecordingT.setText(TimeConvertorHelper.convert(millis)));
                millis += 1000;
            }

            public void onFinish() {
                openEffectActivity();
            }
        };
        mCountDownTimer.start();
    }


    /**
     * Shared by the stop tap and the timer's onFinish: it stops and releases the recorder and
     * cancels the timer before the effect screen starts, so the file is complete when that screen
     * opens it.
     */
    private void openEffectActivity() {
        if (mAudioRecorder != null) {
            mAudioRecorder.stop();
            mAudioRecorder.release();
        }

        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }

        Intent intent = new Intent(HomeActivity.this, EffectActivity.class);
        // The effect screen gets the recording's absolute path under the extra key
        // "mRecordFilePath".
        intent.putExtra("mRecordFilePath", mRecordFilePath);
        startActivity(intent);

    }

    @Override
    protected void onStop() {
        if (mLoadingScreen != null)
            mLoadingScreen.onStop();
        // Leaving the screen stops and releases any recorder this activity has created, so a
        // recording does not go on in the background.
        if (mAudioRecorder != null) {
            mAudioRecorder.stop();
            mAudioRecorder.release();
        }

        // A non-null timer means a recording was started, so the flags and counter go back to
        // their idle values and the record button is set up again on the next focus gain.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            isRecordingInProgress = false;
            millis = 0;
            isSetUp = false;
        }
        super.onStop();
        // removeNativeAd runs only when the activity is stopping but not finishing.
        if (!isFinishing())
            removeNativeAd();

    }

    @Override
    public void onBannerLoaded(AdView banner) {
        RelativeLayout mBannerR = findViewById(R.id.bannerR);
        mBannerR.addView(banner);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reached when the user comes back from the app's system settings page opened by the
        // denial dialog; recording starts only if the permission was turned on there.
        if (requestCode == REQUEST_MIC_CODE) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED) {
                startRecord();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, such as from a cancelled request, is ignored.
        if (grantResults.length > 0) {
            // Only one permission is requested, so the first entry is the microphone result.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecord();
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // If the system still allows a rationale, the dialog asks again in place.
                // Otherwise further requests would not show a prompt, so the dialog sends the user
                // to the app's settings page instead.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.permission_denied));
                    builder.setMessage(getString(R.string.permission_mic));
                    builder.setPositiveButton("Yes", (dialogInterface, i) -> ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_MIC_CODE));
                    builder.setNegativeButton("No", null);
                    builder.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.permission_denied));
                    builder.setMessage(getString(R.string.permission_mic_settings));
                    builder.setPositiveButton("Go to Settings", (dialog, which) -> {
                        Intent intent = new Intent(ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
                        intent.setData(uri);
                        // Started for a result with the same request code so that onActivityResult
                        // checks the permission again on return.
                        startActivityForResult(intent, REQUEST_MIC_CODE);
                    });
                    builder.setNegativeButton("Cancel", null);
                    builder.show();
                }
            }
        }
    }
    @Override
    public void onNativeLoaded(NativeAd nativeAd) {

        RelativeLayout mNativeAdR= findViewById(R.id.nativeAd);
        mNativeAdR.addView( populateUnifiedNativeAdView(nativeAd, true));

    }
    @Override
    public void onNativeAdClicked() {

        // A click on the native ad calls the same handler that onStop uses when the activity is
        // not finishing.
        removeNativeAd();
    }
    private void removeNativeAd() {
        // Only makes the logo view visible; nothing is removed from the native ad container here.
        logo.setVisibility(View.VISIBLE);
    }
}
