package quameto.android.photoframe;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
