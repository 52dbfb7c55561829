package app.asset;

// The element type of AssetFileLoader.entries; nothing reads one.
public final class AssetEntry {
}
