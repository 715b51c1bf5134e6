// Stand-in for Android data binding's DataBinderMapper (com.android.databinding:library, served only
// outside Maven Central): finds the binding class of a layout and makes the binding for its views.
package android.databinding;

import android.view.View;

public abstract class DataBinderMapper {

    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId);
}
