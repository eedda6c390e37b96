// Stand-in for the form validation library's field-adapter interface under the shrunk name CompoundAdapter imports (not served): reads the value of a widget that an annotation checks.
package g.a.a.a.a.b.f;

import android.view.View;

import java.lang.annotation.Annotation;

public interface b<V extends View, T> {
    T a(Annotation annotation, V view);
}
