/*
 * Runs the voice-effect screen for one recorded file. It draws the recording's waveform, lists
 * preset effects in a four-column grid, lets the user edit a custom chain of filters, and plays,
 * saves, shares or sets the result as a ringtone through native FMOD calls. onCreate wires the
 * views and reads the file path and any saved record from the intent. Once the window gains focus
 * the waveform is built; when its bitmaps are ready, the current effect's parameters are loaded
 * and playback starts. Play, stop and export each run as a WorkTaskFmod on the thread pool, while
 * the public fmod* methods report the selected range, loop flag and the custom rows' header and
 * property values, or react to start, stop and save-finished notices.
 */
package com.solmerel.voice.nw;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.almefen.editor.activity.BasicActivity;
import com.almefen.editor.activity.HomeActivity;
import com.almefen.editor.activity.RecordedActivity;
import com.almefen.editor.adapters.CustomEffectAdapter;
import com.almefen.editor.adapters.EffectsAdapter;
import com.almefen.editor.adapters.NativeAdAdapter.EmptyItem;
import com.almefen.editor.adapters.NativeAdAdapter.NativeAdItem;
import com.almefen.editor.customView.AutoResizeTextView;
import com.almefen.editor.customView.RangeSeekBar;
import com.almefen.editor.customView.SaveDialog;
import com.almefen.editor.customView.amp.AmpSurfaceView;
import com.almefen.editor.helpers.BasicConst;
import com.almefen.editor.helpers.FileHelper;
import com.almefen.editor.helpers.FontsManager;
import com.almefen.editor.helpers.RingtoneSetter;
import com.almefen.editor.helpers.SaveEffectHelper;
import com.almefen.editor.helpers.ShareManager;
import com.almefen.editor.helpers.TimeConvertorHelper;
import com.almefen.editor.helpers.image.PathToBitmapHelper;
import com.almefen.editor.helpers.image.PixelUtil;
import com.almefen.editor.helpers.resources.ResourceLoader;
import com.almefen.editor.models.ComponentCustomEffectItem;
import com.almefen.editor.models.Effect;
import com.almefen.editor.models.HeaderCustomEffectItem;
import com.almefen.editor.parsers.EffectParamsParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.fmod.FMOD;

/**
 * Serves as the click listener for both the effect grid and the custom editor, and as the share
 * manager's status callback. Banner and interstitial handling come from the BasicActivity methods
 * called below.
 */
public class EffectActivity extends BasicActivity
        implements EffectsAdapter.EffectsAdapterInterface, CustomEffectAdapter.CustomEffectAdapterInterface, ShareManager.IShareTaskStatus {
    /**
     * Adapter for the preset grid, kept so the grid can be put back when the custom editor closes.
     */
    RecyclerView.Adapter mAdapter;
    RecyclerView.LayoutManager mEffectsLayoutManager;
    /**
     * Vertical list manager used only while the custom editor is shown; openAllEfect swaps the
     * grid manager back in.
     */
    RecyclerView.LayoutManager mCustomEffectsLayoutManager;
    CustomEffectAdapter mCustomEffectAdapter;

    RecyclerView mRecyclerView;

    /**
     * animDown and animUp slide the effect list. The listener on animDown is replaced each time
     * the editor opens or closes, so the adapter swap runs only after the list has slid out.
     */
    Animation animDown;
    Animation animUp;
    /**
     * Separate instances loaded from the same resources as animDown and animUp, so the footer's
     * animation never fires the list's listener.
     */
    Animation footerDown;
    Animation footerUp;
    Animation editAnimationBlink;

    /**
     * True while the custom editor panel is shown; fmodSoundLoopActive reports a loop only in this
     * state.
     */
    boolean customEfectOpen = false;
    /**
     * Set once the custom parameters have been confirmed, or when a reopened record used the
     * custom effect. After that, picking the custom tile only blinks the edit icon instead of
     * opening the editor.
     */
    boolean customEffectSaved = false;

    /**
     * True once the recording is stored under a name. It decides which name custom parameters are
     * saved under, and it stops onStop from deleting the file.
     */
    boolean isSavedUse = false;
    /**
     * Guards onWindowFocusChanged so the waveform is built only once per screen.
     */
    boolean isSignalDraw = false;
    /**
     * Debounce flag shared by the share, ringtone, edit and effect tap handlers: set on a tap and
     * cleared by a short timer, so taps in between are ignored.
     */
    boolean clickEditOrShareOrRingtone = false;

    /**
     * -1 means no effect has been chosen yet; fillEffects then picks the entry at list position 1.
     */
    int currentEffectID = -1;
    /**
     * A row index into mCustomEffectItems, not an id: the first header whose component a preset
     * sets, used to scroll the editor there. It is -1 when there is none.
     */
    int currentCustomEffectComponentHeaderID = -1;

    String soundPath;
    Bundle mBundle;
    /**
     * Selected range as whole percents of the track, 0 to 100. The range bar sets them, the
     * surface animation and time label use them, and fmodGetStartPosition and fmodGetEndPosition
     * return them.
     */
    int minRangePercant = 0;
    int maxRangePercant = 100;
    /**
     * Length from FileHelper.getStringDuration, multiplied by the percents and divided by 100 to
     * show times.
     */
    int soundDuration;

    RelativeLayout centerContainerR;
    RelativeLayout amplitudeContainerR;

    LinearLayout footerL;

    ImageView backI;
    ImageView editI;
    ImageView saveI;
    ImageView shareI;
    ImageView ringToneI;
    CheckBox customPlayI;
    CheckBox customLoopC;
    ImageView customCheckI;

    ImageView mAmplitudeView;
    PathToBitmapHelper pathToBitmapHelper;
    /**
     * Jittered waveform samples built in setUpAndDrawSignal; the same list is stored with a saved
     * record.
     */
    ArrayList<Integer> mWaveformPoints = new ArrayList<>();
    /**
     * Running extremes of mWaveformPoints. Both start at 0, so the drawn range always includes 0.
     */
    int maxAmp = 0;
    int minAmp = 0;
    AmpSurfaceView mAmpSurfaceView;
    ImageView progressBarI;
    ImageView progressBarMainI;
    Animation loadingAnimation;
    /**
     * Rows of the custom editor: headers, components, ad items and null spacers. The whole list is
     * replaced when stored custom parameters are loaded.
     */
    ArrayList<Object> mCustomEffectItems = new ArrayList<>();
    /**
     * Grid rows: Effect tiles, plus ad or empty items at the positions recorded in
     * nativePositions.
     */
    ArrayList<Object> mEffects = new ArrayList<>();
    /**
     * Set before a stop that is issued while sound is playing, and cleared again in
     * fmodSoundStoped.
     */
    boolean isStopCallFromPlay = false;
    /**
     * Set by fmodSoundStarted and cleared by fmodSoundStoped; each stop path reads it to decide
     * whether to mark isStopCallFromPlay.
     */
    boolean isSoundIsPlaying = false;
    String myRecordName;

    /**
     * Chooses what fmodFinishSaveing does with the exported file: share it when true, show the
     * ringtone dialog when false. It also picks the permission messages.
     */
    boolean saveForShare = true;

    /**
     * Used both for the storage permission request and for the app settings screen opened after a
     * denial without rationale; onActivityResult rechecks the permission under this code.
     */
    static final int REQUEST_EXTERNAL_STORAGE_CODE = 102;
    static final int REQUEST_WRITE_SETTINGS_CODE = 103;

    AutoResizeTextView titleT;
    TextView timeT;

    /**
     * Grid positions of full-width ad or empty rows, read by the span size lookup.
     */
    ArrayList<Integer> nativePositions = new ArrayList<>();

    static {
        // Each pair of native libraries is tried on its own, and a missing pair is only logged, so
        // the class still loads whichever pairs are packaged.
        try {
            System.loadLibrary("fmodD");
            System.loadLibrary("fmodstudioD");
        } catch (UnsatisfiedLinkError e) {
            Log.i("TAGTEST", "Can not load fmodD, fmodstudioD");
        }

        try {
            System.loadLibrary("fmodL");
            System.loadLibrary("fmodstudioL");
        } catch (UnsatisfiedLinkError e) {
            Log.i("TAGTEST", "Can not load fmodL, fmodstudioL");
        }

        try {
            System.loadLibrary("fmod");
            System.loadLibrary("fmodstudio");
        } catch (UnsatisfiedLinkError e) {
            Log.i("TAGTEST", "Can not load fmod, fmodstudio");
        }

        try {
            System.loadLibrary("stlport_shared");
            System.loadLibrary("mylibrary");
        } catch (UnsatisfiedLinkError e) {
            Log.i("TAGTEST", "Can not load stlport_shared, mylibrary");
        }

    }

    /**
     * Plays the file at the given sample rate through the native layer; it is called only from
     * WorkTaskFmod, off the UI thread.
     */
    private native void fmodStartPlay(String path, float sampleRate);

    private native void fmodStopPlay();

    /**
     * Renders pathA with the current effect into pathB at the given sample rate.
     */
    private native void fmodSaveEffect(String pathA, String pathB, float sampleRate);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_effect);

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // FMOD is set up with this context before any native play or save call, and onDestroy
        // closes it again.
        FMOD.init(this);

        animDown = AnimationUtils.loadAnimation(this, R.anim.translate_y_down);
        animUp = AnimationUtils.loadAnimation(this, R.anim.translate_y_up);

        footerDown = AnimationUtils.loadAnimation(this, R.anim.translate_y_down);
        footerUp = AnimationUtils.loadAnimation(this, R.anim.translate_y_up);

        footerL = findViewById(R.id.footerL);

        progressBarI = findViewById(R.id.progressBarI);
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
        // The small spinner runs until WorkTaskCreateBitmap finishes; the main spinner stays
        // hidden until an export starts.
        progressBarI.startAnimation(loadingAnimation);

        progressBarMainI = findViewById(R.id.progressBarMainI);
        progressBarMainI.setVisibility(View.GONE);

        centerContainerR = findViewById(R.id.centerContainerR);

        customLoopC = findViewById(R.id.customLoopC);
        customPlayI = findViewById(R.id.customPlayI);

        titleT = findViewById(R.id.titleT);
        titleT.setTextColor(ContextCompat.getColor(this, R.color.headerTitleColor));
        titleT.setTypeface(FontsManager.getInstance(this).getTypeface());
        timeT = findViewById(R.id.timeT);
        timeT.setTextColor(ContextCompat.getColor(this, R.color.playTimeColor));
        timeT.setTypeface(FontsManager.getInstance(this).getTypeface());

        backI = findViewById(R.id.backI);
        backI.setOnClickListener(view -> exit());
        customCheckI = findViewById(R.id.customCheckI);

        // Fades the edit icon out and back with five reversing repeats, 6 × 200 ms = 1.2 s in all,
        // as a hint that the selected effect can be edited.
        editAnimationBlink = new AlphaAnimation(1.0f, 0.0f);
        editAnimationBlink.setDuration(200);
        editAnimationBlink.setInterpolator(new LinearInterpolator());
        editAnimationBlink.setRepeatCount(5);
        editAnimationBlink.setRepeatMode(Animation.REVERSE);

        editI = findViewById(R.id.editI);
        saveI = findViewById(R.id.saveI);
        shareI = findViewById(R.id.shareI);

        // Share: only one tap per 200 ms window is handled. Without storage permission the request
        // is made and onRequestPermissionsResult continues the export; otherwise the export starts
        // right away.
        shareI.setOnClickListener(view -> {
            if (!clickEditOrShareOrRingtone) {
                clickEditOrShareOrRingtone = true;
                saveForShare = true;
                if (ContextCompat.checkSelfPermission(EffectActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(EffectActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_EXTERNAL_STORAGE_CODE);

                } else {
                    saveForShareOrRingtone();
                }
                // Clears the debounce flag after 200 ms; the ticks do nothing.
                new CountDownTimer(200, 10) {
                    @Override
                    public void onTick(long l) {
                    }

                    @Override
                    public void onFinish() {
                        clickEditOrShareOrRingtone = false;
                    }
                }.start();
            }
        });
        ringToneI = findViewById(R.id.ringToneI);
        // Ringtone: same debounce as share, but checkPermissionAndRun first needs permission to
        // write system settings, and only then checks storage.
        ringToneI.setOnClickListener(view -> {
            if (!clickEditOrShareOrRingtone) {
                clickEditOrShareOrRingtone = true;
                saveForShare = false;
                checkPermissionAndRun();

                new CountDownTimer(200, 10) {
                    @Override
                    public void onTick(long l) {
                    }

                    @Override
                    public void onFinish() {
                        clickEditOrShareOrRingtone = false;
                    }
                }.start();
            }
        });

        // Playback is stopped first, so the save dialog opens over silence.
        saveI.setOnClickListener(view -> {

            if (isSoundIsPlaying) {
                isStopCallFromPlay = true;
            }
            stopSound();

            SaveDialog saveDialog = new SaveDialog(EffectActivity.this, titleT.getText().toString());
            saveDialog.setSaveDialogInterface(new SaveDialog.SaveDialogInterface() {
                boolean myRecordingsExists;

                @Override
                public void save(String recordName) {
                    // Read before saving, so it tells whether any saved recording existed before
                    // this one.
                    myRecordingsExists = SaveEffectHelper.getInstance(EffectActivity.this).checkIfMyRecordingExsists();
                    myRecordName = recordName;
                    SaveEffectHelper.getInstance(EffectActivity.this).saveCustomEffectParamsForRecordName(myRecordName, mCustomEffectItems);
                    // Only the file name after the last separator is stored, together with the
                    // waveform points, effect id and sample rate, which onCreate reads back when
                    // the record is reopened.
                    SaveEffectHelper.getInstance(EffectActivity.this).saveRecord(recordName, soundPath.substring(soundPath.lastIndexOf(File.separator) + 1), mWaveformPoints, currentEffectID, HomeActivity.mSampleRate);
                    // From here on, the file is kept when the screen closes.
                    isSavedUse = true;
                }

                @Override
                public void finish(String recordName) {
                    titleT.setText(recordName);
                    // On the first save the user is taken to the recordings list and this screen
                    // closes; later saves just show the save interstitial.
                    if (!myRecordingsExists) {
                        Intent intent = new Intent(EffectActivity.this, RecordedActivity.class);
                        startActivity(intent);
                        EffectActivity.this.finish();
                    } else {
                        showInterstitialForAction(getString(R.string.save_interstitial), getResources().getInteger(R.integer.save_frequency));
                    }
                    Toast.makeText(EffectActivity.this, "Saved!", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void cancel() {
                    showInterstitialForAction(getString(R.string.save_interstitial), getResources().getInteger(R.integer.save_frequency));
                }
            });

            saveDialog.show();
            saveDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

            saveDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        });
        amplitudeContainerR = findViewById(R.id.amplitudeContainerR);
        amplitudeContainerR.setBackgroundColor(ContextCompat.getColor(EffectActivity.this, R.color.waveBgdColor));

        mAmplitudeView = new ImageView(this);
        amplitudeContainerR.addView(mAmplitudeView);

        mAmpSurfaceView = new AmpSurfaceView(this);
        // Keeps the animated surface above the ImageView that holds the static waveform bitmap.
        mAmpSurfaceView.setZOrderOnTop(true);
        amplitudeContainerR.addView(mAmpSurfaceView);

        mBundle = getIntent().getExtras();
        // Only with a file path are the duration, range bar and saved-record data set up.
        if (mBundle != null && mBundle.getString("mRecordFilePath") != null) {
            soundPath = mBundle.getString("mRecordFilePath");
            soundDuration = FileHelper.getStringDuration(soundPath);
            timeT.setText(TimeConvertorHelper.convert(soundDuration));

            RangeSeekBar<Integer> rangeSeekBar = findViewById(R.id.rangeSekkBarR);
            rangeSeekBar.setDefaultColor(ContextCompat.getColor(EffectActivity.this, R.color.waveCuttingColor));
            rangeSeekBar.setNotifyWhileDragging(true);
            // Only one thumb is handled per user event, the min thumb first. While the user drags,
            // the label shows the moved thumb's time: duration 60000 and min 25 give 25*60000/100
            // = 15000. Other updates show the span instead: 20 to 80 gives 48000 - 12000 = 36000.
            rangeSeekBar.setOnRangeSeekBarChangeListener((bar, minValue, maxValue, fromUser) -> {
                if (fromUser) {
                    if (minRangePercant != minValue) {
                        minRangePercant = minValue;
                        timeT.setText(TimeConvertorHelper.convert(minRangePercant * soundDuration / 100));
                        if (mAmpSurfaceView != null) {
                            mAmpSurfaceView.setStartOffset(minRangePercant);
                        }
                    } else if (maxRangePercant != maxValue) {
                        maxRangePercant = maxValue;
                        timeT.setText(TimeConvertorHelper.convert(maxRangePercant * soundDuration / 100));
                        if (mAmpSurfaceView != null) {
                            mAmpSurfaceView.setEndOffset(maxRangePercant);
                        }
                    }
                } else {
                    timeT.setText(TimeConvertorHelper.convert((maxValue * soundDuration / 100) - (minValue * soundDuration / 100)));
                }
            });

            // Reopening a saved record: its amplitude points, sample rate and effect id are put
            // into HomeActivity's shared fields before the waveform is drawn from them.
            if (mBundle.containsKey("mMyRecordName")) {
                isSavedUse = true;
                myRecordName = mBundle.getString("mMyRecordName");
                titleT.setText(myRecordName);
                HomeActivity.mPointsAmplitude.clear();
                HomeActivity.mPointsAmplitude.addAll(SaveEffectHelper.getInstance(this).getAmpPointsForRecordName(mBundle.getString("mMyRecordName")));
                HomeActivity.mSampleRate = SaveEffectHelper.getInstance(this).getSampleRateForRecordName(mBundle.getString("mMyRecordName"));
                currentEffectID = SaveEffectHelper.getInstance(this).getEffectIdForRecordName(mBundle.getString("mMyRecordName"));
                // A record saved with the custom effect counts as already confirmed, so tapping
                // the custom tile will not reopen the editor.
                if (currentEffectID == BasicConst.CUSTOM_EFFECT_ID) {
                    customEffectSaved = true;
                }
            } else {
                myRecordName = getString(R.string.newRecording);
            }
            Log.d("SampleRate", String.valueOf(HomeActivity.mSampleRate));
        }

        mRecyclerView = findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mCustomEffectsLayoutManager = new LinearLayoutManager(this);
        mEffectsLayoutManager = new GridLayoutManager(this, 4);

        mRecyclerView.setLayoutManager(mEffectsLayoutManager);
        // Orders resource names by their extracted number, ascending, so the grid order follows
        // the effect numbers.
        Collections.sort(HomeActivity.resourcesNames, (s, t1) -> {
            if (ResourceLoader.extractNumber(s) > ResourceLoader.extractNumber(t1)) {
                return 1;
            } else {
                return -1;
            }
        });
        // Tiles are built first, then ad rows are inserted, and only then is the adapter created
        // over the finished list.
        fillEffects();
        createEmptyOrNativeForEffectsList(true);
        mAdapter = new EffectsAdapter(this, mEffects, this);
        mRecyclerView.setAdapter(mAdapter);
        // Brings the selected tile into view; for a reopened record, its effect may be far down
        // the grid.
        mEffectsLayoutManager.scrollToPosition(getEffectOffsetForEffectId());

        customEffectSetup();

        // The toggle's new checked state decides: unchecked stops, and checked restarts from the
        // beginning through playSound.
        customPlayI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!customPlayI.isChecked()) {
                    stopSound();
                } else {
                    playSound();
                }
            }
        });

        // Changing the loop box only updates the surface animation here; fmodSoundLoopActive
        // reports the box to callers.
        customLoopC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mAmpSurfaceView != null) {
                    mAmpSurfaceView.setIsLoop(customLoopC.isChecked());
                }
            }
        });
        editI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!clickEditOrShareOrRingtone) {
                    clickEditOrShareOrRingtone = true;
                    // Waits 50 ms, then opens the editor and restarts playback. The flag stays set
                    // until 200 ms after that.
                    new CountDownTimer(50, 10) {
                        @Override
                        public void onTick(long l) {
                        }

                        @Override
                        public void onFinish() {
                            openCustomEfect();
                            playSound();
                            new CountDownTimer(200, 10) {
                                @Override
                                public void onTick(long l) {
                                }

                                @Override
                                public void onFinish() {
                                    clickEditOrShareOrRingtone = false;
                                }
                            }.start();
                        }
                    }.start();
                }
            }

        });

        // Confirms the custom chain. Parameters are saved under the record name, or under
        // "default" for an unsaved recording, and the selection moves to the custom tile before
        // the screen returns to the grid.
        customCheckI.setOnClickListener(view -> {
            if (isSavedUse)
                SaveEffectHelper.getInstance(EffectActivity.this).saveCustomEffectParamsForRecordName(myRecordName, mCustomEffectItems);
            else
                SaveEffectHelper.getInstance(EffectActivity.this).saveCustomEffectParamsForRecordName("default", mCustomEffectItems);

            customEffectSaved = true;

            // The old tile is deselected before currentEffectID changes, because
            // getEffectOffsetForEffectId finds the tile through that id.
            if (mEffects.get(getEffectOffsetForEffectId()) instanceof Effect) {
                ((Effect) mEffects.get(getEffectOffsetForEffectId())).setSelected(false);
            }
            currentEffectID = BasicConst.CUSTOM_EFFECT_ID;
            if (mEffects.get(getEffectOffsetForEffectId()) instanceof Effect) {
                ((Effect) mEffects.get(getEffectOffsetForEffectId())).setSelected(true);
            }
            openAllEfect();
        });

        // Each interstitial is set up with its string resource, the same one later passed to
        // showInterstitialForAction with a frequency.
        initBanner();

        initInterstitial(getString(R.string.back_interstitial));
        initInterstitial(getString(R.string.save_interstitial));
        initInterstitial(getString(R.string.set_interstitial));
        initInterstitial(getString(R.string.share_interstitial));
    }

    /**
     * Rebuilds mEffects with one tile per resource name, numbered by ResourceLoader.extractNumber,
     * the normal tile first and the custom tile last. Any ad rows are dropped, so callers add them
     * back afterwards.
     */
    private void fillEffects() {
        mEffects.clear();
        for (int i = 0; i < HomeActivity.resourcesNames.size(); i++) {
            mEffects.add(new Effect(HomeActivity.resourcesNames.get(i), ResourceLoader.extractNumber(HomeActivity.resourcesNames.get(i))));
        }
        mEffects.add(0, new Effect("normal_icon", BasicConst.NORMAL_EFFECT_ID));
        mEffects.add(new Effect("custom_icon", BasicConst.CUSTOM_EFFECT_ID));
        // The list always holds at least the normal and custom tiles, so position 1 exists: it is
        // the first resource effect, or the custom tile when there are no resources.
        if (currentEffectID == -1 && mEffects.size() > 1) {
            if (mEffects.get(1) instanceof Effect) {
                currentEffectID = ((Effect) mEffects.get(1)).getEffectId();
            }
        }
        // If currentEffectID matches no tile, the lookup returns 0 and the normal tile is marked
        // instead.
        if (mEffects.get(getEffectOffsetForEffectId()) instanceof Effect) {
            ((Effect) mEffects.get(getEffectOffsetForEffectId())).setSelected(true);
        }
    }

    /**
     * Shows the share interstitial whatever the outcome; successfullyShared and error are not
     * read.
     */
    @Override
    public void onShareTaskFinished(boolean successfullyShared, String error) {

        showInterstitialForAction(getString(R.string.share_interstitial), getResources().getInteger(R.integer.share_frequency));

    }

    /**
     * Runs one native command per execute: 1 plays, 2 stops, and any other value exports. The
     * native calls block, so they run off the UI thread; the returned 1 is unused.
     */
    class WorkTaskFmod extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {
            if (params[0] == 1) {
                fmodStartPlay(soundPath, HomeActivity.mSampleRate);
            } else if (params[0] == 2) {
                // STOP SOUND
                fmodStopPlay();
            } else {
                // The output path comes from FileHelper.filePathForSaveExternal, the same path the
                // share and ringtone steps read afterwards.
                fmodSaveEffect(soundPath, FileHelper.filePathForSaveExternal(EffectActivity.this), HomeActivity.mSampleRate);
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
        }
    }

    /**
     * Builds the waveform bitmaps in the background, using the points and sizes set in
     * setUpAndDrawSignal, which must run first.
     */
    class WorkTaskCreateBitmap extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {
            pathToBitmapHelper.init(ContextCompat.getColor(EffectActivity.this, R.color.waveColor), ContextCompat.getColor(EffectActivity.this, R.color.waveProgressColor));
            return 1;
        }

        /**
         * Back on the UI thread: shows both bitmaps, swaps the spinner for the effect list, then
         * loads the current effect's parameters and starts the first playback. Sound therefore
         * starts only once the waveform is ready.
         */
        @Override
        protected void onPostExecute(Integer result) {
            mAmplitudeView.setImageBitmap(pathToBitmapHelper.getBitmap());
            mAmpSurfaceView.setBitmap(pathToBitmapHelper.getBitmapForAnimation());
            progressBarI.clearAnimation();
            loadingAnimation.cancel();
            progressBarI.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            mRecyclerView.startAnimation(AnimationUtils.loadAnimation(EffectActivity.this, R.anim.translate_x));

            fillCustomEffectParamsForEffectId(currentEffectID);
            playSound();
        }
    }

    /**
     * Resamples HomeActivity.mPointsAmplitude to width × 5 samples, jitters each one and hands the
     * result to PathToBitmapHelper. For width 200, maxY is 1000: 3000 points give diff 3, and
     * every third point is taken. 400 points give diff 2, so each point is used twice, and only i
     * below 800 lands inside the list, giving 800 samples.
     */
    private void setUpAndDrawSignal() {
        int maxY = mAmpSurfaceView.getWidth() * 5;
        boolean isBiggerSize = false;
        int diff = -1;
        if (HomeActivity.mPointsAmplitude.size() > maxY) {
            diff = HomeActivity.mPointsAmplitude.size() / maxY;
            isBiggerSize = true;
        } else if (HomeActivity.mPointsAmplitude.size() > 0) {
            diff = maxY / HomeActivity.mPointsAmplitude.size();
        }
        // Reached only with an empty list, where diff is still -1. The loop then adds nothing,
        // since no x is below size 0.
        if (diff <= 0) {
            diff = 1;
        }
        Random rand = new Random();
        for (int i = 0; i < maxY; i++) {
            int x = 0;
            if (!isBiggerSize) {
                x = i / diff;
            } else {
                x = i * diff;
            }
            // Indices past the end are skipped; this happens when points are stretched and
            // maxY/size rounds down.
            if (x < HomeActivity.mPointsAmplitude.size()) {
                int min = HomeActivity.mPointsAmplitude.get(x) + 40;
                int max = HomeActivity.mPointsAmplitude.get(x) - 40;

                // min - max is always 80, so nextInt(80) plus p - 40 gives a value from p - 40 to
                // p + 39; a point of 100 gives 60 to 139.
                int randomNum = rand.nextInt((min - max)) + max;

                if (maxAmp < randomNum) {
                    maxAmp = randomNum;
                }
                if (minAmp > randomNum) {
                    minAmp = randomNum;
                }
                mWaveformPoints.add(randomNum);
            }
        }
        // The shared list is emptied once it has been used, so a reopened record has to load it
        // again, as onCreate does.
        HomeActivity.mPointsAmplitude.clear();

        pathToBitmapHelper = new PathToBitmapHelper();
        pathToBitmapHelper.setYs(mWaveformPoints);
        pathToBitmapHelper.setMaxAmpValue(maxAmp);
        pathToBitmapHelper.setMinAmpValue(minAmp);
        pathToBitmapHelper.setMaxX(mAmpSurfaceView.getWidth());
        pathToBitmapHelper.setMaxY(mAmpSurfaceView.getHeight());

        // The helper needs its points, extremes and sizes set before the task calls init.
        new WorkTaskCreateBitmap().execute();
    }

    /**
     * Effect grid tap, debounced like the buttons. The tapped effect becomes current, its
     * parameters are loaded into the editor rows, and playback restarts with it.
     */
    @Override
    public void clickOnPlay(int effectId) {
        if (!clickEditOrShareOrRingtone) {
            clickEditOrShareOrRingtone = true;
            if (!isFinishing()) {
                currentEffectID = effectId;
                fillCustomEffectParamsForEffectId(effectId);
                // The custom tile opens the editor only before the custom effect has been
                // confirmed; in every other case, and for any preset, the edit icon blinks.
                if (effectId == BasicConst.CUSTOM_EFFECT_ID) {
                    if (!customEfectOpen && !customEffectSaved)
                        openCustomEfect();
                    else
                        editI.startAnimation(editAnimationBlink);
                } else {
                    editI.startAnimation(editAnimationBlink);
                }
                playSound();
            }
            new CountDownTimer(200, 10) {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                    clickEditOrShareOrRingtone = false;
                }
            }.start();
        }
    }

    /**
     * Stops any playback and shows the toggle as on. 20 ms later it submits the play command,
     * unless the activity is finishing. Any exception here is dropped.
     */
    private void playSound() {
        try {
            if (isSoundIsPlaying)
                isStopCallFromPlay = true;
            stopSound();
            if (customPlayI != null)
                customPlayI.setChecked(true);

            new Handler().postDelayed(() -> {
                if (!isFinishing()) {
                    new WorkTaskFmod().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1);
                }
            }, 20);
        } catch (Exception e) {
        }
    }

    /**
     * Submits the stop command without waiting, then resets the toggle and the progress animation
     * at once. The command is sent even when nothing is playing.
     */
    private void stopSound() {
        new WorkTaskFmod().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 2);
        if (customPlayI != null)
            customPlayI.setChecked(false);
        if (mAmpSurfaceView != null)
            mAmpSurfaceView.startAnimation(0, 0, 0, false);
    }

    /**
     * Fills the editor rows only when the list is empty, so a second call adds nothing;
     * fillCustomEffectParamsForEffectId clears the list first to get fresh default rows. Each
     * header is followed by the components of its section.
     */
    private void customEffectSetup() {
        if (mCustomEffectItems.size() == 0) {
            mCustomEffectItems.add(new HeaderCustomEffectItem("FREQUENCY"));
            mCustomEffectItems.add(new ComponentCustomEffectItem("MULTIPLY", 3f, 0.5f, 1f, 41));
            mCustomEffectItems.add(new HeaderCustomEffectItem("PITCH"));
            mCustomEffectItems.add(new ComponentCustomEffectItem("SHIFT", 2f, 0.5f, 1f, 0));
            mCustomEffectItems.add(new ComponentCustomEffectItem("SIZE", 4096f, 256f, 1024f, 1));
            mCustomEffectItems.add(new HeaderCustomEffectItem("HIGH PASS"));
            mCustomEffectItems.add(new ComponentCustomEffectItem("CUTOFF", 22000f, 10f, 5000f, 2));
            mCustomEffectItems.add(new ComponentCustomEffectItem("RESONANCE", 10f, 1f, 1f, 3));
            mCustomEffectItems.add(new HeaderCustomEffectItem("LOW PASS"));
            mCustomEffectItems.add(new ComponentCustomEffectItem("CUTOFF", 22000f, 10f, 5000f, 4));
            mCustomEffectItems.add(new ComponentCustomEffectItem("RESONANCE", 10f, 1f, 1f, 5));
            mCustomEffectItems.add(new HeaderCustomEffectItem("ECHO"));
            mCustomEffectItems.add(new ComponentCustomEffectItem("DELAY", 5000f, 10f, 500f, 6));
            mCustomEffectItems.add(new ComponentCustomEffectItem("DRY LEVEL", 10f, -80f, 0f, 7));
            mCustomEffectItems.add(new ComponentCustomEffectItem("FEEDBACK", 100f, 0f, 50f, 8));
            mCustomEffectItems.add(new ComponentCustomEffectItem("WET LEVEL", 10f, -80f, 0f, 9));
            mCustomEffectItems.add(new HeaderCustomEffectItem("FLANGE"));
            mCustomEffectItems.add(new ComponentCustomEffectItem("DEPTH", 1f, 0.01f, 1f, 10));
            mCustomEffectItems.add(new ComponentCustomEffectItem("MIX", 100f, 0f, 50f, 11));
            mCustomEffectItems.add(new ComponentCustomEffectItem("FEEDBACK", 100f, 0f, 50f, 12));
            mCustomEffectItems.add(new HeaderCustomEffectItem("DISTORTION"));
            mCustomEffectItems.add(new ComponentCustomEffectItem("LEVEL", 1f, 0f, 0.5f, 13));
            mCustomEffectItems.add(new HeaderCustomEffectItem("TREMOLO"));
            mCustomEffectItems.add(new ComponentCustomEffectItem("DEPTH", 1f, 0f, 1f, 14));
            mCustomEffectItems.add(new ComponentCustomEffectItem("DUTY", 1f, 0f, 0.5f, 15));
            mCustomEffectItems.add(new ComponentCustomEffectItem("FREQUENCY", 20f, 0.1f, 5f, 16));
            mCustomEffectItems.add(new ComponentCustomEffectItem("PHASE", 1f, 0f, 0f, 17));
            mCustomEffectItems.add(new ComponentCustomEffectItem("SHAPE", 1f, 0f, 0f, 18));
            mCustomEffectItems.add(new ComponentCustomEffectItem("SKEW", 1f, -1f, 0f, 19));
            mCustomEffectItems.add(new ComponentCustomEffectItem("SPREAD", 1f, -1f, 0f, 20));
            mCustomEffectItems.add(new ComponentCustomEffectItem("SQUARE", 1f, 0f, 0f, 21));
            mCustomEffectItems.add(new HeaderCustomEffectItem("NORMALIZE"));
            mCustomEffectItems.add(new ComponentCustomEffectItem("FADETIME", 20000f, 0f, 5000f, 22));
            mCustomEffectItems.add(new ComponentCustomEffectItem("MAXAMP", 100000f, 1f, 1f, 23));
            mCustomEffectItems.add(new ComponentCustomEffectItem("THRESHOLD", 1f, 0f, 0.1f, 24));
            mCustomEffectItems.add(new HeaderCustomEffectItem("SFX REVERB"));
            mCustomEffectItems.add(new ComponentCustomEffectItem("DECAY TIME", 20000f, 100f, 1500f, 25));
            mCustomEffectItems.add(new ComponentCustomEffectItem("DENSITY", 100f, 0f, 100f, 26));
            mCustomEffectItems.add(new ComponentCustomEffectItem("DIFFUSION", 100f, 0f, 100f, 27));
            mCustomEffectItems.add(new ComponentCustomEffectItem("DRY LEVEL", 20f, -80f, 0f, 28));
            mCustomEffectItems.add(new ComponentCustomEffectItem("EARLY DELAY", 300f, 0f, 20f, 29));
            mCustomEffectItems.add(new ComponentCustomEffectItem("EARLY/LATE MIX", 100f, 0f, 50f, 30));
            mCustomEffectItems.add(new ComponentCustomEffectItem("DECAY HF RATIO", 100f, 10f, 50f, 31));
            mCustomEffectItems.add(new ComponentCustomEffectItem("HF REFERENCE", 20000f, 20f, 5000f, 32));
            mCustomEffectItems.add(new ComponentCustomEffectItem("HIGH CUT", 20000f, 20f, 20000f, 33));
            mCustomEffectItems.add(new ComponentCustomEffectItem("REVERB DELAY", 100f, 0f, 40f, 34));
            mCustomEffectItems.add(new ComponentCustomEffectItem("LOW SHELF FREQUENCY", 1000f, 20f, 250f, 35));
            mCustomEffectItems.add(new ComponentCustomEffectItem("Low Shelf Gain", 12f, -36f, 0f, 36));
            mCustomEffectItems.add(new ComponentCustomEffectItem("WET LEVEL", 20f, -80f, -6f, 37));
            mCustomEffectItems.add(new HeaderCustomEffectItem("CHORUS"));
            mCustomEffectItems.add(new ComponentCustomEffectItem("DEPTH", 100f, 0f, 3f, 38));
            mCustomEffectItems.add(new ComponentCustomEffectItem("VOLUME", 100f, 0f, 50f, 39));
            mCustomEffectItems.add(new ComponentCustomEffectItem("RATE", 20f, 0f, 0.8f, 40));

            // Ad items go at the very top and bottom; the first one shifts every header down by
            // one before the spacer positions are found.
            mCustomEffectItems.add(0, new NativeAdItem());
            mCustomEffectItems.add(new NativeAdItem());

            // a null entry goes in before every third header after the first
            ArrayList<Integer> spacerPositions = new ArrayList<>();
            // Headers are counted in list order, so positions are taken at header numbers 3, 6 and
            // 9: LOW PASS, DISTORTION and SFX REVERB.
            int headingItem = 0;
            for (int i = 0; i < mCustomEffectItems.size(); i++) {
                if (mCustomEffectItems.get(i) instanceof HeaderCustomEffectItem) {
                    if (headingItem != 0 && headingItem % 3 == 0) {
                        spacerPositions.add(i);
                    }
                    headingItem++;
                }
            }
            // The positions were found before any insertion, so each one is shifted by the number
            // of nulls already inserted ahead of it.
            for (int i = 0; i < spacerPositions.size(); i++) {
                mCustomEffectItems.add(spacerPositions.get(i) + i, null);
            }
        }
    }

    /**
     * Resets the editor rows to their defaults, then applies either the stored custom parameters
     * or the preset's filter elements for effectId.
     */
    private void fillCustomEffectParamsForEffectId(int effectId) {
        currentCustomEffectComponentHeaderID = -1;
        mCustomEffectItems.clear();
        customEffectSetup();

        // Stored custom parameters come back as a list that replaces the field, read under the
        // record name when saved or under "default" otherwise.
        if (effectId == BasicConst.CUSTOM_EFFECT_ID) {
            //CUSTOM EFFECT
            if (isSavedUse)
                mCustomEffectItems = SaveEffectHelper.getInstance(EffectActivity.this).getCustomEffectItemForRecName(myRecordName, mCustomEffectItems);
            else
                mCustomEffectItems = SaveEffectHelper.getInstance(EffectActivity.this).getCustomEffectItemForRecName("default", mCustomEffectItems);
        } else {
            // For a preset, each filter element finds the component with the same property index,
            // sets its value and ticks the header above it. The first header ticked this way
            // becomes the scroll target. A null result leaves the defaults untouched.
            ArrayList<EffectParamsParser.FilterElement> mFilterElements = EffectParamsParser.getInstance(EffectActivity.this).getParamsForEffectsId(effectId);

            if (mFilterElements != null) {
                for (int i = 0; i < mFilterElements.size(); i++) {
                    int indexHeaderItem = -1;
                    // The last header seen before a match is that component's section header,
                    // because each header comes before its components; nulls and ad items are
                    // passed over.
                    for (int j = 0; j < mCustomEffectItems.size(); j++) {
                        if (mCustomEffectItems.get(j) instanceof HeaderCustomEffectItem) {
                            indexHeaderItem = j;
                        } else if (mCustomEffectItems.get(j) instanceof ComponentCustomEffectItem) {
                            if (((ComponentCustomEffectItem) mCustomEffectItems.get(j)).getFilterPropertyIndex() == mFilterElements.get(i).getIndexOfCustomEffectComponent()) {
                                ((ComponentCustomEffectItem) mCustomEffectItems.get(j)).setValue(mFilterElements.get(i).getValue());
                                if (indexHeaderItem != -1) {
                                    ((HeaderCustomEffectItem) mCustomEffectItems.get(indexHeaderItem)).setIsChecked(true);
                                    if (currentCustomEffectComponentHeaderID == -1) {
                                        currentCustomEffectComponentHeaderID = indexHeaderItem;
                                    }
                                }
                                // Only the first matching component is set for each element.
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Switches the middle area to the custom editor: the container grows to weight 541 and the
     * confirm icon appears. After the list slides down, the grid adapter is replaced by an editor
     * adapter over the current rows, and the list slides back up.
     */
    private void openCustomEfect() {
        customEfectOpen = true;
        titleT.setText(getString(R.string.custom));
        customLoopC.setVisibility(View.INVISIBLE);
        customPlayI.setVisibility(View.INVISIBLE);
        timeT.setVisibility(View.GONE);
        centerContainerR.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 541));
        customCheckI.setVisibility(View.VISIBLE);
        // The listener is set before animDown starts; openAllEfect reuses the same animation with
        // its own listener.
        animDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                customLoopC.setVisibility(View.VISIBLE);
                customPlayI.setVisibility(View.VISIBLE);
                // The toggle is shown as playing, matching the playSound that both callers start
                // alongside the opening.
                customPlayI.setChecked(true);
                mCustomEffectAdapter = new CustomEffectAdapter(EffectActivity.this, mCustomEffectItems, EffectActivity.this);
                mRecyclerView.setLayoutManager(mCustomEffectsLayoutManager);
                mRecyclerView.setAdapter(mCustomEffectAdapter);
                mRecyclerView.setPadding(0, 0, 0, 0);
                footerL.setVisibility(View.GONE);
                mRecyclerView.startAnimation(animUp);

                // Scrolls to the first header a preset set, checked against the list size because
                // the rows may have been replaced.
                if (currentCustomEffectComponentHeaderID != -1 && currentCustomEffectComponentHeaderID < mCustomEffectItems.size()) {
                    mCustomEffectsLayoutManager.scrollToPosition(currentCustomEffectComponentHeaderID);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        footerL.startAnimation(footerDown);
        mRecyclerView.startAnimation(animDown);
    }

    /**
     * Reverse of openCustomEfect: stops the sound and hides the editor controls at once. After the
     * list slides down, it restores the title, weight 341, padding, grid manager and adapter,
     * scrolled to the selected tile.
     */
    private void openAllEfect() {
        if (isSoundIsPlaying)
            isStopCallFromPlay = true;
        stopSound();
        customLoopC.setVisibility(View.GONE);
        customCheckI.setVisibility(View.GONE);
        customPlayI.setVisibility(View.GONE);

        animDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                customEfectOpen = false;
                titleT.setText(myRecordName);
                centerContainerR.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 341));
                timeT.setVisibility(View.VISIBLE);
                mRecyclerView.setPadding(PixelUtil.dpToPx(EffectActivity.this, 7), 0, PixelUtil.dpToPx(EffectActivity.this, 7), 0);
                mRecyclerView.setLayoutManager(mEffectsLayoutManager);
                mRecyclerView.setAdapter(mAdapter);
                mEffectsLayoutManager.scrollToPosition(getEffectOffsetForEffectId());
                footerL.setVisibility(View.VISIBLE);
                // Applies the animation's starting transform before it begins.
                footerUp.setFillBefore(true);
                footerL.startAnimation(footerUp);
                mRecyclerView.startAnimation(animUp);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mRecyclerView.startAnimation(animDown);
    }

    /**
     * Linear search for the tile with currentEffectID; it returns 0, the normal tile, when nothing
     * matches.
     */
    private int getEffectOffsetForEffectId() {
        for (int i = 0; i < mEffects.size(); i++) {
            if (mEffects.get(i) instanceof Effect) {
                if (((Effect) mEffects.get(i)).getEffectId() == currentEffectID) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Called with the row index of a moved seek bar. It walks upward to the nearest header and
     * ticks it if needed, so changing any value enables its section. Nulls and ad rows are
     * skipped, and the adapter is refreshed only when a header changes.
     */
    @Override
    public void onCustomEffectSeekBarChnged(int indexOfSeek) {
        int i = indexOfSeek - 1;
        while (i >= 0) {
            if (mCustomEffectItems.get(i) instanceof HeaderCustomEffectItem) {
                if (!((HeaderCustomEffectItem) mCustomEffectItems.get(i)).isChecked()) {
                    ((HeaderCustomEffectItem) mCustomEffectItems.get(i)).setIsChecked(true);
                    mCustomEffectAdapter.notifyDataSetChanged();
                }
                break;
            } else {
                i--;
            }
        }
    }

    /**
     * Stops playback, then 10 ms later submits the export command, 3; fmodFinishSaveing handles
     * the result.
     */
    private void saveForShareOrRingtone() {
        if (isSoundIsPlaying)
            isStopCallFromPlay = true;

        stopSound();
        new Handler().postDelayed(() -> new WorkTaskFmod().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 3), 10);
    }

    /**
     * Safe to call from any thread, because the state resets are posted to the UI thread.
     */
    public void fmodSoundStoped() {
        runOnUiThread(() -> {
            isSoundIsPlaying = false;
            if (mAmpSurfaceView != null)
                mAmpSurfaceView.startAnimation(0, 0, 0, false);
            if (customPlayI != null)
                customPlayI.setChecked(false);
            isStopCallFromPlay = false;
        });
    }

    /**
     * Starts the progress animation over the selected percent range for duration, looping only
     * when the loop box is checked. It runs on the caller's thread.
     */
    public void fmodSoundStarted(int duration) {
        isSoundIsPlaying = true;
        if (mAmpSurfaceView != null) {
            mAmpSurfaceView.setDuration(duration);
            mAmpSurfaceView.startAnimation(minRangePercant, maxRangePercant, duration, customLoopC.isChecked());
        }
    }

    public void fmodSoundDurationUpdated(int duration) {
        if (mAmpSurfaceView != null) {
            mAmpSurfaceView.setDuration(duration);
        }
    }

    /**
     * position counts headers only, from 0: with the default rows, 0 is FREQUENCY and 10 is
     * CHORUS. It returns false when position is past the last header or the scan throws.
     */
    public boolean fmodEffectActive(int position) {
        int indexInMList = -1;
        try {
            for (int i = 0; i < mCustomEffectItems.size(); i++) {
                if (mCustomEffectItems.get(i) instanceof HeaderCustomEffectItem) {
                    indexInMList++;
                    if (indexInMList == position) {
                        return ((HeaderCustomEffectItem) mCustomEffectItems.get(i)).isChecked();
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Finds the component whose property index equals indexOfProperty, logs its value and returns
     * getValueForFmod. It returns 0 when nothing matches or the scan throws.
     */
    public float fmodGetPropertyValue(int indexOfProperty) {
        try {
            for (int i = 0; i < mCustomEffectItems.size(); i++) {
                if (mCustomEffectItems.get(i) instanceof ComponentCustomEffectItem) {
                    if (((ComponentCustomEffectItem) mCustomEffectItems.get(i)).getFilterPropertyIndex() == indexOfProperty) {
                        Log.d("Stampa", "<FilterElement Index='" + ((ComponentCustomEffectItem) mCustomEffectItems.get(i)).getFilterPropertyIndex() + "' Value='" + ((ComponentCustomEffectItem) mCustomEffectItems.get(i)).getValueForFmod() + "'/>");
                        return ((ComponentCustomEffectItem) mCustomEffectItems.get(i)).getValueForFmod();
                    }
                }
            }
        } catch (Exception e) {
        }
        return 0f;
    }

    /**
     * A loop is reported only while the editor is open and the loop box is checked, so playback
     * from the grid never loops.
     */
    public boolean fmodSoundLoopActive() {
        if (!customEfectOpen)
            return false;
        if (customLoopC != null)
            return customLoopC.isChecked();
        else
            return false;
    }

    /**
     * A percent from 0 to 100, not a time.
     */
    public float fmodGetStartPosition() {
        return minRangePercant;
    }

    public float fmodGetEndPosition() {
        return maxRangePercant;
    }

    /**
     * Shows and spins the main progress icon on the UI thread; it shares loadingAnimation with the
     * first spinner.
     */
    public void fmodCallLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBarMainI.setVisibility(View.VISIBLE);
                progressBarMainI.startAnimation(loadingAnimation);

            }
        });
    }

    /**
     * Hides the main spinner, then either shares the exported file or asks where to set it as a
     * sound. Any exception is swallowed.
     */
    public void fmodFinishSaveing() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    progressBarMainI.clearAnimation();
                    progressBarMainI.setVisibility(View.GONE);

                    if (saveForShare) {

                        // The saved file's path is turned into a content URI through the app's
                        // FileProvider, whose authority is the package name plus ".provider".
                        Uri myUri = FileProvider.getUriForFile(EffectActivity.this, getPackageName() + ".provider", new File(FileHelper.filePathForSaveExternal(EffectActivity.this)));
                        ShareManager.getInstance().initShareManagerForSharingAudioFromExternalStorage(EffectActivity.this, myUri, "http://play.google.com/store/apps/details?id=" + getPackageName(), getString(R.string.shareMessage), getString(R.string.app_name));
                        ShareManager.getInstance().shareViaSocialNetworks();

                    } else {
                        // which is the tapped list index: 0 ringtone, 1 notification, 2 alarm,
                        // passed as is to RingtoneSetter.
                        final String[] items = new String[]{getString(R.string.ringtone), getString(R.string.notification), getString(R.string.alarm)};
                        AlertDialog.Builder builder = new AlertDialog.Builder(EffectActivity.this);
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showInterstitialForAction(getString(R.string.set_interstitial), getResources().getInteger(R.integer.set_frequency));
                            }
                        });
                        // Back closes the dialog and shows the set interstitial; returning false
                        // lets normal key handling go on.
                        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    showInterstitialForAction(getString(R.string.set_interstitial), getResources().getInteger(R.integer.set_frequency));
                                    dialog.dismiss();
                                }
                                return false;
                            }
                        });
                        builder.setTitle(getString(R.string.set_ringtone_as))
                                .setItems(items, (dialog, which) -> RingtoneSetter.setRingtoneFromExternalStorage(EffectActivity.this, which, new File(FileHelper.filePathForSaveExternal(EffectActivity.this)))).show();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * The waveform is built on the first focus gain, when the surface view has its laid-out width
     * and height, and only when the intent had extras.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (mBundle != null && !isSignalDraw) {
                isSignalDraw = true;
                setUpAndDrawSignal();
            }
        }
    }

    /**
     * Stops playback whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {

        if (isSoundIsPlaying) {
            isStopCallFromPlay = true;
        }
        stopSound();
        super.onPause();
    }

    /**
     * When the screen is finishing, an unsaved recording's file is deleted; when it is only
     * stopped, ad rows are swapped for empty ones.
     */
    @Override
    protected void onStop() {
        if (isFinishing()) {
            if (!isSavedUse) {
                if (soundPath != null)
                    FileHelper.deleteRecFIle(soundPath);
            }
        }
        super.onStop();
        if (!isFinishing())
            removeNative();
    }

    /**
     * Rebuilds the grid with empty items in place of ads, and swaps any UnifiedNativeAd rows in
     * the editor for empty items, refreshing the editor adapter if it exists. fillEffects also
     * re-marks the selected tile.
     */
    private void removeNative() {
        fillEffects();
        createEmptyOrNativeForEffectsList(false);
        for (int i = 0; i < mCustomEffectItems.size(); i++) {
            if (mCustomEffectItems.get(i) instanceof UnifiedNativeAd) {
                mCustomEffectItems.set(i, new EmptyItem());
            }
        }
        if (mCustomEffectAdapter != null) {
            mCustomEffectAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Back key and back icon. From the editor, it returns to the grid. From the grid, an unsaved
     * recording asks for confirmation before finishing, and a saved one finishes at once. Every
     * path that leaves shows the back interstitial.
     */
    private void exit() {
        if (customEfectOpen) {
            showInterstitialForAction(getString(R.string.back_interstitial), getResources().getInteger(R.integer.back_frequency));
            openAllEfect();
        } else {
            if (!isSavedUse) {
                new AlertDialog.Builder(EffectActivity.this)
                        .setTitle(getString(R.string.notSaveDialogTitle))
                        .setMessage(getString(R.string.notSaveDialogMessage))
                        .setPositiveButton(getString(R.string.notSaveDialogYes), (dialog, which) -> {
                            showInterstitialForAction(getString(R.string.back_interstitial), getResources().getInteger(R.integer.back_frequency));
                            dialog.dismiss();
                            finish();
                        })
                        .setNegativeButton(getString(R.string.notSaveDialogNo), (dialog, which) -> dialog.dismiss())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            } else {
                showInterstitialForAction(getString(R.string.back_interstitial), getResources().getInteger(R.integer.back_frequency));
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    @Override
    protected void onDestroy() {
        // Releases the FMOD setup made in onCreate.
        FMOD.close();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        ShareManager.getInstance().onResume();
    }

    /**
     * Ignores requestCode and reads only the first result. Granted starts the export. Denied with
     * a rationale offers to ask again; denied without one sends the user to the app's settings
     * screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveForShareOrRingtone();
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(EffectActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EffectActivity.this);
                    builder.setTitle(getString(R.string.permission_denied));
                    if (saveForShare)
                        builder.setMessage(getString(R.string.permission_storage));
                    else
                        builder.setMessage(getString(R.string.permission_storage_ringtone));
                    builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> ActivityCompat.requestPermissions(EffectActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_EXTERNAL_STORAGE_CODE));
                    builder.setNegativeButton(getString(R.string.no), null);
                    builder.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EffectActivity.this);
                    builder.setTitle(getString(R.string.permission_denied));
                    if (saveForShare)
                        builder.setMessage(getString(R.string.permission_storage_settings));
                    else
                        builder.setMessage(getString(R.string.permission_storage_ringtone_settings));
                    builder.setPositiveButton(getString(R.string.goToSettings), (dialog, which) -> {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        // The result returns to onActivityResult, which exports only if the
                        // permission is now granted.
                        startActivityForResult(intent, REQUEST_EXTERNAL_STORAGE_CODE);
                    });
                    builder.setNegativeButton(getString(R.string.cancel), null);
                    builder.show();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Coming back from settings: the storage result retries the export if permission is now
        // granted, and the write-settings result reruns the full ringtone check.
        if (requestCode == REQUEST_EXTERNAL_STORAGE_CODE) {
            if (ContextCompat.checkSelfPermission(EffectActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                saveForShareOrRingtone();
            }
        } else if (requestCode == REQUEST_WRITE_SETTINGS_CODE) {
            checkPermissionAndRun();
        }
    }

    /**
     * Ringtone path: needs system settings write access first, then storage; when both are held,
     * the export starts right away.
     */
    private void checkPermissionAndRun() {
        if (checkSystemWritePermission()) {
            if (ContextCompat.checkSelfPermission(EffectActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(EffectActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_EXTERNAL_STORAGE_CODE);

            } else {
                saveForShareOrRingtone();
            }
        }
    }

    /**
     * Before API 23 this is always true. Otherwise it returns Settings.System.canWrite and, when
     * that is false, shows a dialog leading to the write settings screen, whose return goes to
     * onActivityResult.
     */
    private boolean checkSystemWritePermission() {
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
            if (!retVal) {
                AlertDialog.Builder builder = new AlertDialog.Builder(EffectActivity.this);
                builder.setTitle(getString(R.string.permission_denied));
                builder.setMessage(getString(R.string.permission_writesettings_ringtone_settings));
                builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_CODE);
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), null);
                builder.show();
            }
        }
        return retVal;
    }

    /**
     * Places the loaded banner inside the bannerR container.
     */
    @Override
    public void onBannerLoaded(AdView view) {
        ViewGroup v = findViewById(R.id.bannerR);
        v.addView(view);
    }

    /**
     * Inserts an ad row, or an empty one, at resource index 8 and at every multiple of 20, each
     * shifted by the rows already added. With 45 names: i = 8 goes to 8, i = 20 to 21 and i = 40
     * to 42, so the positions are 8, 21 and 42. With 8 or fewer names nothing is added.
     */
    private void createEmptyOrNativeForEffectsList(boolean useNative) {
        nativePositions.clear();
        int y = 0;
        for (int i = 8; i < HomeActivity.resourcesNames.size(); i++) {
            if (i == 8 || i % 20 == 0) {
                nativePositions.add(i + y);

                if (useNative)
                    mEffects.add(i + y, new NativeAdItem());
                else
                    mEffects.add(i + y, new EmptyItem());

                y++;
            }
        }

        ((GridLayoutManager) mEffectsLayoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Full-width rows take all four columns; every other row takes one.
                if (nativePositions.contains(position)) {
                    return 4;
                } else {
                    return 1;
                }
            }
        });
        // During onCreate the adapter is still null, so there is nothing to refresh yet.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    /**
     * True when the count of NativeAdItem rows equals the number of recorded positions. After
     * removeNative those rows are EmptyItem, so this holds only when no positions exist.
     */
    private boolean checkIfNativeAddedForEffectsList() {
        int count = 0;
        for (int i = 0; i < mEffects.size(); i++) {
            if (mEffects.get(i) instanceof NativeAdItem) {
                count++;
            }
        }
        if (count == nativePositions.size()) {
            return true;
        }
        return false;
    }
}
