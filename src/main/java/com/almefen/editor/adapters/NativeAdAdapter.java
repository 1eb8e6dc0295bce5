/*
 * Serves a RecyclerView list that mixes the subclass's own rows with native ad rows and blank
 * rows. getItemType sorts each entry into ITEM, AD or EMPTY. The base creates and binds AD and
 * EMPTY rows itself and passes every other type to createViewHolder and bind. An ad row starts as
 * a NativeAdItem; binding it starts a load, and the loaded ad replaces the slot in mData so the
 * next bind draws it. mData is the caller's own list, not a copy, so the caller's changes and the
 * ad swaps act on the same object.
 */
package com.almefen.editor.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solmerel.voice.nw.R;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;

/**
 * Base of the app's lists: mData mixes the subclass's own items with ad slots (NativeAdItem, then
 * the UnifiedNativeAd loaded for it), EmptyItem rows and null spacers, which this class shows.
 */
public abstract class NativeAdAdapter extends RecyclerSwipeAdapter<RecyclerView.ViewHolder> {

    /**
     * View types of the base; subclasses add their own from 3 on.
     */
    public static final int ITEM = 0;
    public static final int AD = 1;
    public static final int EMPTY = 2;

    protected final Activity mActivity;
    protected final ArrayList<Object> mData;

    public NativeAdAdapter(Activity activity, ArrayList<Object> data) {
        mActivity = activity;
        mData = data;
    }

    /**
     * The view type of the entry at position.
     */
    public int getItemType(int position) {
        Object item = mData.get(position);
        // Ad entries are checked first, and a null entry counts as a blank row, like an EmptyItem,
        // so it never reaches bind.
        if (item instanceof NativeAdItem || item instanceof UnifiedNativeAd)
            return AD;
        if (item == null || item instanceof EmptyItem)
            return EMPTY;
        return ITEM;
    }

    /**
     * Called for every view type other than AD and EMPTY, meaning ITEM and any type a subclass
     * adds.
     */
    public abstract RecyclerView.ViewHolder createViewHolder(LayoutInflater inflator, ViewGroup parent, int itemType);

    /**
     * Binds one of the subclass's own items.
     */
    public void bind(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        return getItemType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // An ad row gets an empty FrameLayout that bindAd fills at bind time; a blank row is a
        // bare View with nothing to bind.
        if (viewType == AD || viewType == EMPTY) {
            View view = viewType == AD ? new FrameLayout(mActivity) : new View(mActivity);
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(view) {
            };
        }
        return createViewHolder(LayoutInflater.from(mActivity), parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The branch follows the holder's type, so a row binds as the kind it was created for.
        int type = holder.getItemViewType();
        if (type == AD)
            bindAd((FrameLayout) holder.itemView, mData.get(position));
        else if (type != EMPTY)
            bind(holder, position);
    }

    private void bindAd(FrameLayout container, Object item) {
        // A recycled container may still hold the view of an earlier ad.
        container.removeAllViews();
        if (item instanceof UnifiedNativeAd) {
            UnifiedNativeAd ad = (UnifiedNativeAd) item;
            UnifiedNativeAdView adView = (UnifiedNativeAdView) LayoutInflater.from(mActivity).inflate(R.layout.native_ad_row, container, false);
            TextView headline = adView.findViewById(R.id.adHeadline);
            headline.setText(ad.getHeadline());
            adView.setHeadlineView(headline);
            adView.setNativeAd(ad);
            container.addView(adView);
            return;
        }
        NativeAdItem slot = (NativeAdItem) item;
        // A slot bound again while its load is running, for example after scrolling back, starts
        // no second load.
        if (slot.loading) return;
        slot.loading = true;
        new AdLoader.Builder(mActivity, mActivity.getString(R.string.ad_mob_native_id))
                .forUnifiedNativeAd(ad -> {
                    // The slot is searched for again because rows may have moved or gone while the
                    // ad loaded. A slot at 4 with two rows inserted above it is replaced at 6, and
                    // a removed slot drops the ad.
                    int index = mData.indexOf(slot);
                    if (index < 0) return;
                    mData.set(index, ad);
                    // Rebinding the row now takes the UnifiedNativeAd branch and shows the ad.
                    notifyItemChanged(index);
                })
                .build()
                .loadAd(new AdRequest.Builder().build());
    }

    /**
     * A slot whose native ad is still to be loaded.
     */
    public static class NativeAdItem {
        /**
         * Set when the load starts and never cleared; the slot itself is replaced when the ad
         * arrives.
         */
        boolean loading;
    }

    /**
     * A blank row, left where an ad was taken away.
     */
    public static class EmptyItem {
    }
}
