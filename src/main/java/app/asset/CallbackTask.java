/*
 * Delivers an index and a payload to a LoadCallback when an executor runs it, reaching the
 * callback through an AssetFileLoader owner or directly, as chosen by kind.
 */
package app.asset;

import java.io.Serializable;

/**
 * 回调投递 Runnable。
 * kind 0 -> 经 AssetFileLoader.callback 投递；其他 -> 直接投递给 LoadCallback。
 */
public final class CallbackTask implements Runnable {

    public final int kind;
    public final int index;
    public final Object owner;
    public final Object payload;

    public CallbackTask(int index, int kind, Object owner, Serializable payload) {
        this.kind = kind;
        this.index = index;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // The owner's type must match kind; an owner of the other type fails with
        // ClassCastException when the task runs.
        switch (kind) {
            case 0:
                ((AssetFileLoader) owner).callback.onResult(index, payload);
                break;
            default:
                ((LoadCallback) owner).onResult(index, payload);
                break;
        }
    }
}
