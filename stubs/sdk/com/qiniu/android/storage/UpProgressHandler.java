// Stand-in for Qiniu's Android SDK (the served one resolves hosts through fixed public DNS servers): receives an upload's progress (0..1) on the main thread.
package com.qiniu.android.storage;

public interface UpProgressHandler {
    void progress(String key, double percent);
}
