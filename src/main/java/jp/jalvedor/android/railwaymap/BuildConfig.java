package jp.jalvedor.android.railwaymap;

public final class BuildConfig {
}
