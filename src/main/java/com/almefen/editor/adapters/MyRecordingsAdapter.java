/*
 * Lists saved recordings in swipeable rows, each showing an effect icon, a name and a duration
 * taken from a MyRecord. Tapping a row opens EffectActivity for that recording, and the delete
 * button under the swipe removes the recording through SaveEffectHelper and drops the row. bind
 * registers every row with the inherited mItemManger, and a delete removes the row from it and
 * closes all open rows.
 */
package com.almefen.editor.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.solmerel.voice.nw.EffectActivity;
import com.solmerel.voice.nw.R;
import com.daimajia.swipe.SwipeLayout;
import com.almefen.editor.customView.AutoResizeTextView;
import com.almefen.editor.helpers.FontsManager;
import com.almefen.editor.helpers.SaveEffectHelper;
import com.almefen.editor.models.MyRecord;

import java.util.ArrayList;

public class MyRecordingsAdapter extends NativeAdAdapter {

    public MyRecordingsAdapter(Activity activity, ArrayList<Object> data) {
        super(activity, data);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(final LayoutInflater inflator, ViewGroup parent, int itemType) {
        return new MyRecordViewHolder(inflator.inflate(R.layout.item_my_recording, parent, false));
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // The same id is returned for every position and matches the SwipeLayout looked up in
        // MyRecordViewHolder.
        return R.id.swipe;
    }

    @Override
    public void bind(final RecyclerView.ViewHolder holder, final int position) {
        super.bind(holder, position);

        MyRecordViewHolder myRecordViewHolder = (MyRecordViewHolder) holder;
        final MyRecord mMyRecord = (MyRecord) mData.get(position);

        // Set on each bind because holders are reused.
        myRecordViewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);

        // The recording is identified by name: the sound path is resolved from the name, and both
        // path and name are passed as extras.
        myRecordViewHolder.myRecContainerR.setOnClickListener(v -> {
            Intent intent = new Intent(mActivity, EffectActivity.class);
            intent.putExtra("mRecordFilePath", SaveEffectHelper.
                    getInstance(mActivity).getSoundPathForRecordName(mActivity, mMyRecord.getName()));
            intent.putExtra("mMyRecordName", mMyRecord.getName());
            mActivity.startActivity(intent);
        });

        myRecordViewHolder.effectI.setImageResource(mMyRecord.getEffectResId());
        myRecordViewHolder.recordNameT.setText(mMyRecord.getName());
        myRecordViewHolder.recordDurationT.setText(mMyRecord.getDuration());

        // Order matters: the stored recording is deleted first, then the row leaves mItemManger,
        // the list and the adapter, and open rows are closed afterwards.
        myRecordViewHolder.deleteI.setOnClickListener(view -> {
            SaveEffectHelper.getInstance(mActivity).deleteRecord(mActivity, mMyRecord.getName());
            mItemManger.removeShownLayouts(myRecordViewHolder.swipeLayout);
            // Listeners capture position at bind time, so later rows must be rebound to pick up
            // their shifted positions.
            mData.remove(position);
            notifyItemRemoved(position);
            // Rebinding from the removed index refreshes those rows, e.g. deleting row 2 of 5
            // leaves 4 items and rebinds from index 2 on.
            notifyItemRangeChanged(position, mData.size());
            mItemManger.closeAllItems();
        });

        // Registered after the listeners are set, once per bind, with the current position.
        mItemManger.bind(myRecordViewHolder.itemView, position);

    }

    public class MyRecordViewHolder extends RecyclerView.ViewHolder {
        /**
         * The field initializer runs right after super(view), so itemView is already set when it
         * runs.
         */
        SwipeLayout swipeLayout = itemView.findViewById(R.id.swipe);
        public ImageView effectI;
        public ImageView arrowI;
        public ImageView deleteI;
        public RelativeLayout myRecContainerR;

        public AutoResizeTextView recordNameT;
        public AutoResizeTextView recordDurationT;

        /**
         * Both text views share the FontsManager typeface and the default text colour; arrowI is
         * looked up but not used by bind.
         */
        MyRecordViewHolder(View view) {
            super(view);
            effectI = view.findViewById(R.id.effectI);
            arrowI = view.findViewById(R.id.arrowI);
            deleteI = view.findViewById(R.id.deleteI);
            myRecContainerR = view.findViewById(R.id.myRecContainerR);

            recordNameT = view.findViewById(R.id.recordNameT);
            recordNameT.setTypeface(FontsManager.getInstance(mActivity).getTypeface());
            recordNameT.setTextColor(ContextCompat.getColor(mActivity, R.color.defaultTextColor));
            recordDurationT = view.findViewById(R.id.recordDurationT);
            recordDurationT.setTypeface(FontsManager.getInstance(mActivity).getTypeface());
            recordDurationT.setTextColor(ContextCompat.getColor(mActivity, R.color.defaultTextColor));

        }
    }
}
