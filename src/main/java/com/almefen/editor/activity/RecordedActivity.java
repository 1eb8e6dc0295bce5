/*
 * Lists the saved recordings, each with an effect icon, its name and its duration, in a swipeable
 * RecyclerView with a native ad slot. The list is rebuilt on every resume from the names stored by
 * SaveEffectHelper. Each name's effect id is mapped to a drawable by field lookup on R.drawable.
 * When the screen is stopped without finishing, native ad items in the list are swapped for empty
 * placeholders. Back navigation, by the header button or the system back key, first asks for an
 * interstitial using a configured frequency.
 */
package com.almefen.editor.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solmerel.voice.nw.R;
import com.daimajia.swipe.util.Attributes;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.almefen.editor.adapters.MyRecordingsAdapter;
import com.almefen.editor.adapters.NativeAdAdapter;
import com.almefen.editor.customView.AutoResizeTextView;
import com.almefen.editor.helpers.BasicConst;
import com.almefen.editor.helpers.FileHelper;
import com.almefen.editor.helpers.FontsManager;
import com.almefen.editor.helpers.SaveEffectHelper;
import com.almefen.editor.helpers.TimeConvertorHelper;
import com.almefen.editor.helpers.image.PixelUtil;
import com.almefen.editor.models.MyRecord;

import java.util.ArrayList;
import java.util.Collections;

public class RecordedActivity extends BasicActivity {
    MyRecordingsAdapter mMyRecordingsAdapter;
    /**
     * Holds MyRecord rows mixed with ad and empty placeholder items, so it is typed as Object and
     * the adapter must tell them apart.
     */
    ArrayList<Object> myRecords = new ArrayList<>();
    ArrayList<String> recordsName;
    RecyclerView mRecyclerView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recorded);

        // The flag lives in HomeActivity as a static field, so the swipe hint toast appears only
        // on the first opening of this screen while the process lives.
        if (!HomeActivity.swipeToDeleteTutorialShowed) {
            Toast.makeText(this, this.getString(R.string.swipelefttodelete), Toast.LENGTH_SHORT).show();
        }
        HomeActivity.swipeToDeleteTutorialShowed = true;

        AutoResizeTextView titleT = findViewById(R.id.titleT);
        titleT.setTextColor(ContextCompat.getColor(this, R.color.headerTitleColor));
        titleT.setTypeface(FontsManager.getInstance(RecordedActivity.this).getTypeface());
        ImageView backI = findViewById(R.id.backI);
        backI.setOnClickListener(view -> {
            showInterstitialForAction(getString(R.string.back_interstitial), getResources().getInteger(R.integer.back_frequency));
            finish();
        });

        mRecyclerView = findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(PixelUtil.dpToPx(this, 10)));
        initBanner();

        initInterstitial(getString(R.string.back_interstitial));

    }

    @Override
    public void onResume() {
        // Cleared and rebuilt on each resume so that recordings added or deleted elsewhere show
        // up; a new adapter is created for every rebuild.
        myRecords.clear();
        recordsName =  SaveEffectHelper.getInstance(this).loadRecordNames();
        for (int i = 0; i < recordsName.size(); i++) {
            int resourceId = -1;
            try {
                int effectId = SaveEffectHelper.getInstance(RecordedActivity.this).getEffectIdForRecordName(recordsName.get(i));
                // The effect id chooses the icon: the normal and custom ids map to fixed
                // drawables, and any other id n maps to the drawable named "effect_icon_" + n; if
                // no such field exists, the exception leaves resourceId at -1.
                resourceId = (effectId == BasicConst.NORMAL_EFFECT_ID) ? R.drawable.class.getField("normal_icon").getInt(null) : (effectId == BasicConst.CUSTOM_EFFECT_ID) ?
                        R.drawable.class.getField("custom_icon").getInt(null) :
                        R.drawable.class.getField("effect_icon_" + effectId).getInt(null);
            } catch (Exception ignore) {
            }
            myRecords.add(new MyRecord(
                    resourceId,
                    recordsName.get(i),
                    TimeConvertorHelper.convert(FileHelper.getStringDuration(SaveEffectHelper.getInstance(this).getSoundPathForRecordName(RecordedActivity.this, recordsName.get(i))))
            ));
        }
        // Reverses the order in which SaveEffectHelper returned the names before the ad slot is
        // placed.
        Collections.reverse(myRecords);
        if (recordsName.size() > 2) {
            // For example, 5 records put the ad at index 2, in the middle.
            myRecords.add(myRecords.size() / 2, new NativeAdAdapter.NativeAdItem());
        } else {
            // With two or fewer recordings, the list ends with an empty placeholder instead of an
            // ad.
            myRecords.add(new NativeAdAdapter.EmptyItem());
        }
        mMyRecordingsAdapter = new MyRecordingsAdapter(this, myRecords);
        // Multiple mode lets several rows stay swiped open at once.
        mMyRecordingsAdapter.setMode(Attributes.Mode.Multiple);
        mRecyclerView.setAdapter(mMyRecordingsAdapter);
        super.onResume();
    }

    @Override
    public void onBannerLoaded(AdView banner) {
        RelativeLayout mBannerR = findViewById(R.id.bannerR);
        mBannerR.addView(banner);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!isFinishing()) {
            if (myRecords != null) {
                for (int i = 0; i < myRecords.size(); i++) {
                    // Only entries that are UnifiedNativeAd objects are replaced, and the adapter
                    // is then told to redraw its rows.
                    if (myRecords.get(i) instanceof UnifiedNativeAd) {
                        myRecords.set(i, new NativeAdAdapter.EmptyItem());
                    }
                }
            }
            if (mMyRecordingsAdapter != null)
                mMyRecordingsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // The interstitial is requested before the default back handling finishes the activity.
        showInterstitialForAction(getString(R.string.back_interstitial), getResources().getInteger(R.integer.back_frequency));
        super.onBackPressed();
    }

    public static class DividerItemDecoration extends RecyclerView.ItemDecoration {

        private final int space;

        public DividerItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            // Every item gets the gap below it, and the first item also gets it above, so the list
            // starts with the same 10 dp gap that separates its rows.
            outRect.bottom = space;

            // Add top margin only for the first item
            if (parent.getChildAdapterPosition(view) == 0)
                outRect.top = space;
        }
    }
}
