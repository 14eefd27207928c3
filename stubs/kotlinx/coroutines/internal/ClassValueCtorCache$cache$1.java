// Stand-in for an anonymous class inside kotlinx-coroutines-core, which Kotlin source cannot name:
// a ClassValue that computes, once per class, that class's public constructors.
package kotlinx.coroutines.internal;

import java.lang.reflect.Constructor;

public class ClassValueCtorCache$cache$1 extends ClassValue<Constructor<?>[]> {
    @Override
    protected Constructor<?>[] computeValue(Class<?> type) {
        // This stub yields public constructors; kotlinx-coroutines computes an exception-building
        // function here instead.
        return type.getConstructors();
    }
}
