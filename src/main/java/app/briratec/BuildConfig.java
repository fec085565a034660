package app.briratec;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
