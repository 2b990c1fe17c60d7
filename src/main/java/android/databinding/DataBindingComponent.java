package android.databinding;

/**
 * Data-binding glue the build tool would generate: the app's layouts use no binding adapters, so
 * the component has no members.
 */
public interface DataBindingComponent {
}
