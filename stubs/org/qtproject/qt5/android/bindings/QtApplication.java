// Stand-in for the Qt host's application class (Qt for Android bindings). No Qt delegate is loaded
// here, so nothing is ever invoked.
package org.qtproject.qt5.android.bindings;

public class QtApplication {

    public static class InvokeResult {
        public boolean invoked = false;
    }

    public static InvokeResult invokeDelegate(Object... args) {
        return new InvokeResult();
    }
}
