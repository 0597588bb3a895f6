// Stand-in for Qiniu's Android SDK (the served one resolves hosts through fixed public DNS servers): asked while uploading whether to stop.
package com.qiniu.android.storage;

public interface UpCancellationSignal {
    boolean isCancelled();
}
