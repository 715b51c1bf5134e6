/*
 * Shows launch items as equal-width cells of a RecyclerView, each with a title, an icon, a
 * selection bar and an optional badge. The constructor fixes the cell width from the container
 * width and the item count, and createItemHolder sizes every cell to it. A click on a cell goes to
 * the activity when it implements View.OnClickListener, and a long press starts a drag of the
 * cell. selectItem and clearSelection decide which cell's selection bar is visible.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.adapters;

import android.app.Activity;
import android.content.ClipData;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.campus.app.analytics.Analytics;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.common.NotificationCounter;
import com.renrilor.south.florida.mobile.campuslife.common.model.LaunchConfig;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.tasks.GenericTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageTask;

import java.util.List;

public class FeedAdapter extends RecyclerView.Adapter implements View.OnLongClickListener {

    private List<LaunchConfig> items;
    private Activity activity;
    private View.OnClickListener clickListener;
    /**
     * Starts at 0, so the first cell shows its bar until selectItem or clearSelection runs; -1
     * means no cell is selected.
     */
    private int selectedPosition;
    private int itemWidth;

    public FeedAdapter(final Activity activity, final List<LaunchConfig> items, final int containerWidth) {
        this.activity = activity;
        this.items = items;
        if (activity instanceof View.OnClickListener) {
            clickListener = (View.OnClickListener) activity;
        }
        // A 1080 px container with 4 items gives 270 px per cell. An empty list divides by 1, so
        // one cell would take the whole container. The width is not recomputed when the items
        // change later.
        itemWidth = containerWidth / (items.size() > 0 ? items.size() : 1);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        bindItem((ItemViewHolder)viewHolder, position);

    }

    public void selectItem(String urlTag){
        selectedPosition = -1;
        for(int i = 0; i < items.size(); i++){
            // Matches on iconUrl. When nothing matches, selectedPosition stays -1 and no bar is
            // shown.
            if (items.get(i).iconUrl.equals(urlTag)){
                selectedPosition = i;
                break;
            }
        }
       notifyDataSetChanged();
    }
    public void clearSelection(){
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    @Override
    public boolean onLongClick(View view) {
        // The clip data is empty; the dragged view itself is passed as the drag's local state.
        ClipData clipData = ClipData.newPlainText("","");
        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);

        // API 24 and later use startDragAndDrop; older levels use the startDrag call it replaced.
        if(Build.VERSION.SDK_INT >= 24){
            view.startDragAndDrop(clipData,shadowBuilder,view,0);
        } else {
            view.startDrag(clipData, shadowBuilder, view, 0);
        }
        // The cell is hidden so that only its shadow appears to move. Returning true consumes the
        // long press.
        view.setVisibility(View.INVISIBLE);
        return true;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder{
        public View itemView;
        public TextView titleView;
        public TextView subtitleView;
        public ImageView iconView;
        public RelativeLayout itemLayout;
        private View selectorView;

        ItemViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            titleView = (TextView) itemView.findViewById(R.id.list_text_id_1);
            subtitleView = (TextView) itemView.findViewById(R.id.list_text_id_2);
            iconView = (ImageView) itemView.findViewById(R.id.ivIcon);
            itemLayout = (RelativeLayout) itemView.findViewById(R.id.list_item_id);
            selectorView = itemView.findViewById(R.id.vSelector);

            // The bar is tinted once when the holder is made; bindItem only toggles its
            // visibility.
            selectorView.setBackgroundColor(Style.getAppThemeColor(itemView.getContext()));


        }

    }


    /**
     * Fixes the remaining ImageTask arguments so that callers pass only the URL and the target
     * view.
     */
    private static class ImageLoadTask extends ImageTask{
        public ImageLoadTask(final String imageUrl, final ImageView imageView) {
            super(imageView, imageUrl, 96, 96, false, true);
        }
    }

    public ItemViewHolder createItemHolder(final ViewGroup parent, final int viewType) {
        View group = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_list_item_8_icon, parent, false);
        ViewGroup.LayoutParams params = group.getLayoutParams();
        // The inflater supplies layout params from the RecyclerView parent because a parent is
        // given, so only the width needs overriding.
        params.width = itemWidth;
        return new ItemViewHolder(group);
    }

    public void bindItem(final ItemViewHolder holder, int i) {
        final LaunchConfig launchConfig = items.get(i);
        if(!launchConfig.iconUrl.equalsIgnoreCase(Analytics.EXCLUDED_MODULE_KEY))
            holder.itemLayout.setTag(Integer.valueOf(i));
        holder.itemView.setContentDescription(launchConfig.name  + " ? " + holder.itemView.getContext().getString(R.string.double_tap_to_open_content_desc));
        holder.itemLayout.setId(R.id.feed_item_id);
        // The item's LaunchConfig travels on the clicked view's tag to the activity's click
        // listener.
        holder.itemLayout.setTag(launchConfig);
        holder.itemLayout.setOnClickListener(new View.OnClickListener(){
                                               @Override
                                               public void onClick(View v) {
                if (clickListener != null)
                    clickListener.onClick(v);
            }
        });

        String text = launchConfig.name != null ? launchConfig.name : "";
        if(!CommonUtils.isBlank(text)) {
            holder.titleView.setText(text);
            holder.titleView.setVisibility(View.VISIBLE);
        }

        // colorIndex is shown first as a drawable resource. When subtitle names an image, the
        // cached bitmap replaces it, or on a cache miss the image is loaded into the same view on
        // the task thread pool.
        holder.iconView.setImageResource(launchConfig.colorIndex);
        if(!CommonUtils.isBlank(launchConfig.subtitle)) {
            Bitmap image = PushNotificationStateStore.bitmapCache.get(launchConfig.subtitle);
            if (image != null)
                holder.iconView.setImageBitmap(image);
            else new FeedAdapter.ImageLoadTask(launchConfig.subtitle,
                    holder.iconView).executeOnExecutor(GenericTask.THREAD_POOL_EXECUTOR, new Object[0]);
        }
        // The holder's current adapter position is compared, not the bound index, so the bar
        // follows where the holder sits now.
        int visibility= selectedPosition == holder.getAdapterPosition()? View.VISIBLE:View.INVISIBLE;
        holder.selectorView.setVisibility(visibility);
        // Only dismissible items get a badge, and NotificationCounter looks up its count by
        // iconUrl.
        if(launchConfig.dismissible)
            NotificationCounter.setBadgeFromKey((TextView) holder.itemView.findViewById(R.id.tvBadgeCount), launchConfig.iconUrl);

    }

}
