/*
 * Shows a list of custom-effect settings in which header rows carry a checkbox and component rows
 * carry a seek bar, and user changes are written back into the model objects held in mData.
 * getItemType gives header items the HEADER type, createViewHolder inflates the matching layout
 * for that type, and bind fills the views and attaches listeners that update the item at the bound
 * position. Seek bar progress is divided by 100 to get the stored value, and only changes made by
 * the user are reported through CustomEffectAdapterInterface.
 */
package com.almefen.editor.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.solmerel.voice.nw.R;
import com.almefen.editor.customView.AutoResizeTextView;
import com.almefen.editor.helpers.FontsManager;
import com.almefen.editor.models.ComponentCustomEffectItem;
import com.almefen.editor.models.HeaderCustomEffectItem;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class CustomEffectAdapter extends NativeAdAdapter {

    /**
     * View type returned for header rows; createViewHolder and bind both compare against it.
     */
    private final int HEADER = 3;

    public interface CustomEffectAdapterInterface {
        void onCustomEffectSeekBarChnged(int position);
    }

    private CustomEffectAdapterInterface mCustomEffectAdapterInterface;
    /**
     * Pattern "00.00" keeps at least two integer digits and exactly two fraction digits, so 0.45
     * is shown as "00.45".
     */
    private DecimalFormat df = new DecimalFormat("00.00");

    public CustomEffectAdapter(Activity activity, ArrayList<Object> data, CustomEffectAdapterInterface customEffectAdapterInterface) {
        super(activity, data);
        mCustomEffectAdapterInterface = customEffectAdapterInterface;
    }

    @Override
    public int getItemType(int position) {
        // Only HeaderCustomEffectItem entries get the HEADER type; the superclass decides the type
        // for every other entry.
        if (mData.get(position) instanceof HeaderCustomEffectItem)
            return HEADER;
        else
            return super.getItemType(position);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(final LayoutInflater inflator, ViewGroup parent, int itemType) {
        RecyclerView.ViewHolder ret;
        View v;

        // Any type other than HEADER, including whatever the superclass returns, gets the
        // component layout and holder.
        if (itemType == HEADER) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_custom_effect_header, parent, false);
            ret = new CustomEffectHeaderViewHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_custom_effect, parent, false);
            ret = new CustomEffectViewHolder(v);
        }
        return ret;
    }

    @Override
    public void bind(final RecyclerView.ViewHolder holder, final int position) {
        super.bind(holder, position);

        // Non-header holders are treated as component rows only when the item is a
        // ComponentCustomEffectItem; otherwise nothing is bound beyond super.bind.
        if (holder.getItemViewType() == HEADER) {
            final CustomEffectHeaderViewHolder effectHeaderViewHolder = (CustomEffectHeaderViewHolder) holder;
            effectHeaderViewHolder.nameT.setText(((HeaderCustomEffectItem) mData.get(position)).getText());
            effectHeaderViewHolder.checkedBoxC.setChecked(((HeaderCustomEffectItem) mData.get(position)).isChecked());

            // The click has already toggled the checkbox when this runs, so its new state is
            // copied into the item at the position captured during bind.
            effectHeaderViewHolder.checkedBoxC.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((HeaderCustomEffectItem) mData.get(position)).setIsChecked(((CustomEffectHeaderViewHolder) holder).checkedBoxC.isChecked());
                }
            });
        } else if (mData.get(position) instanceof ComponentCustomEffectItem) {
            final CustomEffectViewHolder customEffectViewHolder = (CustomEffectViewHolder) holder;

            customEffectViewHolder.nameT.setText(((ComponentCustomEffectItem) mData.get(position)).getText());

            // The listener is attached before setProgress below, so a programmatic progress change
            // also reaches it with b false: the model and label update but no callback fires.
            customEffectViewHolder.mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Progress is treated as hundredths, e.g. i = 37 gives 0.37, stored with
                    // setValuePercent and shown as "00.37".
                    float value = (float) i / 100;
                    ((ComponentCustomEffectItem) mData.get(position)).setValuePercent(value);
                    ((CustomEffectViewHolder) holder).valueT.setText(df.format(value));
                    // Only user drags (b true) are reported, and only when a listener was
                    // supplied.
                    if (b && mCustomEffectAdapterInterface != null)
                        mCustomEffectAdapterInterface.onCustomEffectSeekBarChnged(position);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // The stored value is scaled by 100 and truncated, e.g. 0.456 becomes progress 45.
            customEffectViewHolder.mSeekBar.setProgress((int) (((ComponentCustomEffectItem) mData.get(position)).getValue() * 100));
            // This overwrites any label the listener just wrote and shows the raw value through
            // String.valueOf, e.g. 0.5 as "0.5", until the bar is moved.
            customEffectViewHolder.valueT.setText(String.valueOf(((ComponentCustomEffectItem) mData.get(position)).getValue()));

        }
    }

    class CustomEffectHeaderViewHolder extends RecyclerView.ViewHolder {
        AutoResizeTextView nameT;
        CheckBox checkedBoxC;

        /**
         * Typeface and colours are applied once when the holder is created, using mActivity from
         * the superclass.
         */
        CustomEffectHeaderViewHolder(View v) {
            super(v);
            nameT = v.findViewById(R.id.nameT);
            nameT.setTypeface(FontsManager.getInstance(mActivity).getTypeface());
            nameT.setTextColor(ContextCompat.getColor(mActivity, R.color.customEffectHeaderTextColor));
            checkedBoxC = v.findViewById(R.id.checkedBoxC);
            v.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.customEffectsHeaderBgdColor));
        }
    }

    class CustomEffectViewHolder extends RecyclerView.ViewHolder {
        AutoResizeTextView nameT;
        AutoResizeTextView valueT;
        SeekBar mSeekBar;

        /**
         * Name and value labels share the FontsManager typeface but use different colour
         * resources.
         */
        CustomEffectViewHolder(View v) {
            super(v);
            nameT = v.findViewById(R.id.nameT);
            nameT.setTypeface(FontsManager.getInstance(mActivity).getTypeface());
            nameT.setTextColor(ContextCompat.getColor(mActivity, R.color.customEffectTextColor));
            valueT = v.findViewById(R.id.valueT);
            valueT.setTypeface(FontsManager.getInstance(mActivity).getTypeface());
            valueT.setTextColor(ContextCompat.getColor(mActivity, R.color.customEffectValueColor));
            mSeekBar = v.findViewById(R.id.seekBar);
        }
    }
}
