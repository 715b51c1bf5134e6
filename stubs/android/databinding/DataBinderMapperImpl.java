// Stand-in for the mapper the data-binding compiler generates from the app's binding layouts (Android
// data binding is not served on Maven Central, and no annotation processor runs here): each binding
// layout's id and the binding class made for it.
package android.databinding;

import android.view.View;

import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.bindings.BottomButtonBinding;
import com.renrilor.south.florida.mobile.campuslife.directory.bindings.ConfigurePublicFeedBinding;
import com.renrilor.south.florida.mobile.campuslife.directory.bindings.FeedActionsBinding;
import com.renrilor.south.florida.mobile.campuslife.directory.bindings.PublicFeedFilterBinding;
import com.renrilor.south.florida.mobile.campuslife.directory.bindings.PublicFeedItemBinding;
import com.renrilor.south.florida.mobile.campuslife.directory.bindings.SwipePublicFeedItemBinding;

class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.view_bottom_button) {
            return new BottomButtonBinding(bindingComponent, view);
        }
        if (layoutId == R.layout.item_public_feed) {
            return new PublicFeedItemBinding(bindingComponent, view);
        }
        if (layoutId == R.layout.item_public_feed_filter) {
            return new PublicFeedFilterBinding(bindingComponent, view);
        }
        if (layoutId == R.layout.layout_swipe_public_feed_item) {
            return new SwipePublicFeedItemBinding(bindingComponent, view);
        }
        if (layoutId == R.layout.configure_public_feed) {
            return new ConfigurePublicFeedBinding(bindingComponent, view);
        }
        if (layoutId == R.layout.feed_actions) {
            return new FeedActionsBinding(bindingComponent, view);
        }
        // An unknown layout throws here, where the generated mapper returns null.
        throw new IllegalArgumentException("No binding class for layout " + layoutId);
    }
}
