// Stand-in for androidx.viewbinding:viewbinding, which the package registry does not serve.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A generated binding: the views of one layout, reachable from its root. */
public interface ViewBinding {
  @NonNull
  View getRoot();
}
