/*
 * Empty abstract base type that declares no fields or methods.
 */
package m.client.android.library.core.customview;

public abstract class CustomViewBase {

}
