package cn.com.talvovo.mapp.cache;

/**
 * Callbacks fired by BackgroundListenerRegistry to every registered listener when memory runs
 * short, and when the app goes to the background or comes back to the foreground.
 */
public interface BackForegroundListener {

    void onLowMemory();

    void onTrimMemory();

    void onBackground();

    void onForeground();
}
