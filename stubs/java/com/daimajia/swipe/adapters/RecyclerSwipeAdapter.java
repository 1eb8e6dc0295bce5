// Stand-in for the daimajia swipe library, which no registry here serves: only what the app calls.
package com.daimajia.swipe.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.util.Attributes;

import java.util.HashSet;
import java.util.Set;

/**
 * A RecyclerView adapter whose rows hold a SwipeLayout; its item manager keeps which positions
 * are open across recycling.
 */
public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public final ItemManager mItemManger = new ItemManager();

    public abstract int getSwipeLayoutResourceId(int position);

    public void setMode(Attributes.Mode mode) {
        mItemManger.mode = mode;
    }

    public class ItemManager {
        private Attributes.Mode mode = Attributes.Mode.Single;
        private final Set<Integer> openPositions = new HashSet<>();
        private final Set<SwipeLayout> shownLayouts = new HashSet<>();

        public void bind(View itemView, int position) {
            SwipeLayout swipe = itemView.findViewById(getSwipeLayoutResourceId(position));
            if (swipe == null) return;
            shownLayouts.add(swipe);
            swipe.setSwipeListener(null);
            if (openPositions.contains(position)) swipe.open();
            else swipe.close();
            swipe.setSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onOpen(SwipeLayout layout) {
                    if (mode == Attributes.Mode.Single) {
                        openPositions.clear();
                        for (SwipeLayout shown : shownLayouts)
                            if (shown != layout && shown.isOpen()) shown.close();
                    }
                    openPositions.add(position);
                }

                @Override
                public void onClose(SwipeLayout layout) {
                    openPositions.remove(position);
                }
            });
        }

        public void removeShownLayouts(SwipeLayout layout) {
            shownLayouts.remove(layout);
        }

        public void closeAllItems() {
            openPositions.clear();
            for (SwipeLayout shown : shownLayouts) shown.close();
        }
    }
}
