// Stand-in for the QuickJS engine binding (native, not here): a small working replacement that hands the scripts to Mozilla Rhino.
package fi.selbenix.quickjs;

import java.io.Closeable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/** One JavaScript global scope; scripts run interpreted, on the calling thread. */
public final class QuickJs implements Closeable {
  private ScriptableObject mScope;

  private QuickJs() {
    mScope = call(cx -> cx.initStandardObjects());
  }

  public static QuickJs create() {
    return new QuickJs();
  }

  /** Runs script; its value as Java: null, Boolean, Integer or Double, String, or the Java object set earlier. */
  public Object evaluate(String script) {
    return call(cx -> {
      Object result = cx.evaluateString(mScope, script, "?", 1, null);
      if (result == null || result instanceof Undefined) return null;
      if (result instanceof Wrapper) return ((Wrapper) result).unwrap();
      if (result instanceof CharSequence) return result.toString();
      return result instanceof Scriptable ? Context.toString(result) : result;
    });
  }

  /** Makes object a global named name; scripts see the members of type only. */
  public <T> void set(String name, Class<T> type, T object) {
    call(cx -> {
      ScriptableObject.putProperty(mScope, name, new NativeJavaObject(mScope, object, type));
      return null;
    });
  }

  @Override
  public void close() {
    mScope = null;
  }

  private interface Body<R> {
    R run(Context cx);
  }

  @SuppressWarnings("deprecation")
  private static <R> R call(Body<R> body) {
    Context cx = Context.enter();
    try {
      cx.setOptimizationLevel(-1);
      return body.run(cx);
    } finally {
      Context.exit();
    }
  }
}
