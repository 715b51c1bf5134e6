// Stand-in for Android data binding's DataBindingUtil (com.android.databinding:library, served only
// outside Maven Central): inflates a layout and makes its binding through the mapper of the app's
// binding classes (DataBinderMapperImpl).
package android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {

    private static final DataBinderMapper sMapper = new DataBinderMapperImpl();
    private static DataBindingComponent sDefaultComponent = null;

    private DataBindingUtil() {
    }

    public static DataBindingComponent getDefaultComponent() {
        return sDefaultComponent;
    }

    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
                                                        boolean attachToParent, DataBindingComponent bindingComponent) {
        boolean useChildren = parent != null && attachToParent;
        int startChildren = useChildren ? parent.getChildCount() : 0;
        View view = inflater.inflate(layoutId, parent, attachToParent);
        // Only the first added view is bound here, while the library binds every root that a merge
        // layout adds.
        if (useChildren) {
            // With attachToParent the parent comes back; the layout's root is the child just added.
            view = parent.getChildAt(startChildren);
        }
        return (T) bind(bindingComponent, view, layoutId);
    }

    static ViewDataBinding bind(DataBindingComponent bindingComponent, View root, int layoutId) {
        ViewDataBinding binding = ViewDataBinding.getBinding(root);
        if (binding != null) {
            return binding;
        }
        return sMapper.getDataBinder(bindingComponent, root, layoutId);
    }
}
