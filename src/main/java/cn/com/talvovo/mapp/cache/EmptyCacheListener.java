package cn.com.talvovo.mapp.cache;

/**
 * No-op listener for callers that must register something but need only some of the callbacks.
 */
public class EmptyCacheListener implements BackForegroundListener {
    @Override
    public void onLowMemory() {
    }

    @Override
    public void onTrimMemory() {
    }

    @Override
    public void onBackground() {
    }

    @Override
    public void onForeground() {
    }
}
