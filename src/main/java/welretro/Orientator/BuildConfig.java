package welretro.Orientator;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
