// Stand-in for Android data binding's DataBindingComponent (com.android.databinding:library, served
// only outside Maven Central): the component handed to bindings; the app's bindings use no adapters
// from it, so it has no members.
package android.databinding;

public interface DataBindingComponent {
}
