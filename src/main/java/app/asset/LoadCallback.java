package app.asset;

public interface LoadCallback {

    // The asset is stored compressed and cannot be opened as a file descriptor.
    void onCompressed();

    void onResult(int result, Object value);
}
