/*
 * Turns a layout id or a root view's tag into the binding for one of the two bound layouts, and
 * answers null or 0 for anything else.
 */
package android.databinding;

import android.view.View;

import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.binding.ConnectionActBinding;
import com.taltario.pi.solo.camera.binding.ConnectionFragBinding;

/**
 * Data-binding glue the build tool would generate: maps each bound layout (its root tagged
 * "layout/&lt;name&gt;_0") to its binding class, for DataBindingUtil.
 */
class DataBinderMapper {
    static final int TARGET_MIN_SDK = 21;

    /**
     * The layoutId picks the binding class, and bind attaches it to the given root view; any other
     * id gives null.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.connection_act) {
            return ConnectionActBinding.bind(view, bindingComponent);
        } else if (layoutId == R.layout.connection_frag) {
            return ConnectionFragBinding.bind(view, bindingComponent);
        }
        return null;
    }

    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    /**
     * Tag "layout/connection_frag_0" gives R.layout.connection_frag; any other tag, null included,
     * gives 0, because equals is called on the literal.
     */
    int getLayoutId(String tag) {
        if ("layout/connection_act_0".equals(tag)) {
            return R.layout.connection_act;
        } else if ("layout/connection_frag_0".equals(tag)) {
            return R.layout.connection_frag;
        }
        return 0;
    }

    /**
     * Only id 0 has a name, "_all"; every other id gives null.
     */
    String convertBrIdToString(int id) {
        return id == 0 ? "_all" : null;
    }
}
