package androidx.databinding;

/**
 * The component that data binding generates into each app; this app's layouts use no binding
 * adapters, so it declares none.
 */
public interface DataBindingComponent {
}
