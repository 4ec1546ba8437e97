/*
 * Stand-in for the JavaScript engine of android.webkit.WebView, which Robolectric does not have.
 * A Robolectric shadow, registered for every run in robolectric.properties: loadUrl of a
 * file:///android_asset/ page reads the page's scripts from the app's assets into a Rhino scope,
 * and evaluateJavascript evaluates the statement there and posts its value, JSON-encoded as a
 * WebView hands it on, to the callback on the main looper.
 */

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ScriptWebView extends ShadowWebView {

    private static final String ASSETS = "file:///android_asset/";
    private Scriptable scope;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        if (!url.startsWith(ASSETS)) {
            return;
        }
        StringBuilder script = new StringBuilder();
        try (InputStream page = RuntimeEnvironment.getApplication().getAssets().open(url.substring(ASSETS.length()))) {
            Matcher matcher = Pattern.compile("<script[^>]*>(.*?)</script>", Pattern.DOTALL)
                    .matcher(new String(page.readAllBytes(), StandardCharsets.UTF_8));
            while (matcher.find()) {
                script.append(matcher.group(1)).append('\n');
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Context context = enter();
        try {
            scope = context.initStandardObjects();
            context.evaluateString(scope, script.toString(), url, 1, null);
        } finally {
            Context.exit();
        }
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        String value;
        Context context = enter();
        try {
            java.lang.Object json = NativeJSON.stringify(context, scope, context.evaluateString(scope, script, "evaluateJavascript", 1, null), null, null);
            value = json instanceof String ? (String) json : "null";
        } finally {
            Context.exit();
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(value));
        }
    }

    private static Context enter() {
        Context context = Context.enter();
        context.setOptimizationLevel(-1);
        context.setLanguageVersion(Context.VERSION_ES6);
        return context;
    }
}
