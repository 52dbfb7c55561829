package executor;

import java.util.concurrent.Executor;

/**
 * The executor through which AssetFileLoader reports; kind 5 runs each result on the calling thread.
 */
public final class LoadOptions implements Executor {

    public final int kind;

    public LoadOptions(int kind) {
        this.kind = kind;
    }

    @Override
    public final void execute(Runnable command) {
        command.run();
    }
}
