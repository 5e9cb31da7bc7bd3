/*
 * Static overloads, all named m, that wrap single Android framework calls: building a content-URI
 * job trigger, building accessibility touch-delegate info, or setting an editor's accepted content
 * MIME types.
 */
package androidx.emoji2.text.flatbuffer;

import android.app.job.JobInfo;
import android.net.Uri;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import java.util.Map;

public final /* synthetic */ class Utf8Old$$ExternalSyntheticApiModelOutline0 {
    /**
     * Takes nothing and does nothing.
     */
    public static /* synthetic */ void m() {
    }

    public static /* synthetic */ JobInfo.TriggerContentUri m(Uri uri, int i) {
        // The int goes straight through as the trigger's flags.
        return new JobInfo.TriggerContentUri(uri, i);
    }

    public static /* synthetic */ AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static /* synthetic */ void m(EditorInfo editorInfo, String[] contentMimeTypes) {
        // Stores the array reference itself, so later writes to the caller's array show through
        // the editor info.
        editorInfo.contentMimeTypes = contentMimeTypes;
    }
}
