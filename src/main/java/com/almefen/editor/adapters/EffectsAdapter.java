/*
 * Shows effect icons in which a tap selects one effect exclusively and reports its id through
 * EffectsAdapterInterface. The canPlay flag and the single mCountDownTimer are shared by every
 * row, so after any tap all rows ignore further taps for 350 ms. Selection is stored on the Effect
 * models, and a full notifyDataSetChanged redraws each icon in its selected or plain form.
 */
package com.almefen.editor.adapters;

import android.app.Activity;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.solmerel.voice.nw.R;
import com.almefen.editor.models.Effect;

import java.util.ArrayList;

public class EffectsAdapter extends NativeAdAdapter {
    public interface EffectsAdapterInterface {
        void clickOnPlay(int effectId);
    }

    private EffectsAdapterInterface mEffectsAdapterInterface;
    private CountDownTimer mCountDownTimer;

    public EffectsAdapter(Activity activity, ArrayList<Object> data, EffectsAdapterInterface effectsAdapterInterface) {
        super(activity, data);
        mEffectsAdapterInterface = effectsAdapterInterface;

    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(final LayoutInflater inflator, ViewGroup parent, int itemType) {
        return new ViewItemHolder(inflator.inflate(R.layout.item_effect, parent, false));
    }

    /**
     * Shared across all rows: false from a tap until the timer finishes.
     */
    private boolean canPlay = true;

    @Override
    public void bind(final RecyclerView.ViewHolder holder, final int position) {
        super.bind(holder, position);
        ViewItemHolder itemHolder = (ViewItemHolder) holder;

        int imgRes = 0;
        try {
            // The drawable is looked up by reflection from the effect's resource name, with "_sel"
            // appended when the effect is selected, so a name "x" resolves to R.drawable.x or
            // R.drawable.x_sel.
            imgRes = !((Effect) mData.get(position)).isSelected() ? R.drawable.class.getField(((Effect) mData.get(position)).getResName()).getInt(null) :
                    R.drawable.class.getField(((Effect) mData.get(position)).getResName() + "_sel").getInt(null);
        } catch (Exception e) {

        }
        // When the field lookup fails, imgRes stays 0 and the image is left untouched, so a reused
        // holder keeps its previous icon.
        if (imgRes > 0)
            itemHolder.effectI.setImageResource(imgRes);


        itemHolder.effectI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps arriving while canPlay is false are dropped completely: no selection change
                // and no callback.
                if (canPlay) {
                    canPlay = false;
                    // Cancelling the old timer ensures only one pending onFinish can re-enable
                    // taps.
                    if (mCountDownTimer != null) {
                        mCountDownTimer.cancel();
                    }
                    // 350 ms lockout; the 50 ms ticks do nothing.
                    mCountDownTimer = new CountDownTimer(350, 50) {
                        @Override
                        public void onTick(long milisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            canPlay = true;
                        }
                    }.start();


                    // Selection is exclusive: every Effect is cleared before this one is set, and
                    // the whole list is redrawn so each icon switches between its plain and "_sel"
                    // drawable.
                    if (!((Effect) mData.get(position)).isSelected()) {
                        for (int i = 0; i < mData.size(); i++) {
                            if (mData.get(i) instanceof Effect)
                                ((Effect) mData.get(i)).setSelected(false);
                        }
                        ((Effect) mData.get(position)).setSelected(true);
                        notifyDataSetChanged();
                    }

                    // Fires even when the tapped effect was already selected, so tapping the
                    // current effect plays it again.
                    if (mEffectsAdapterInterface != null) {
                        mEffectsAdapterInterface.clickOnPlay(((Effect) mData.get(position)).getEffectId());
                    }
                }
            }
        });
    }

    public class ViewItemHolder extends RecyclerView.ViewHolder {
        public ImageView effectI;

        ViewItemHolder(View view) {
            super(view);
            effectI = view.findViewById(R.id.effectI);
        }
    }
}
