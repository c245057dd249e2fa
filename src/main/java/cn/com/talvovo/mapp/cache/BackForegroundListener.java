package cn.com.talvovo.mapp.cache;

/**
 * Callbacks fired by BackgroundListenerRegistry to every registered listener when memory runs
 * short.
 */
public interface BackForegroundListener {

    void onLowMemory();

    void onTrimMemory();
}
