/*
 * Starts asset key loading off the calling thread. A kind 0 task builds a one-thread pool and
 * submits a kind 1 copy of itself with the same context. The kind 1 task then calls AssetKeys.load
 * with that context.
 */
package app.asset;

import android.content.Context;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import executor.LoadOptions;

public final class InitTask implements Runnable {

    public final int kind;
    public final Context context;

    public InitTask(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // 在单线程池中执行 kind 1 的任务
                new ThreadPoolExecutor(
                        0,// 核心线程池大小，即常驻线程数量
                        1,// 线程池最大线程数
                        0L,// 非核心线程闲置超时时间， 对应的单位为 TimeUnit
                        TimeUnit.MILLISECONDS,// 闲置超时时间的单位
                        new LinkedBlockingQueue<>()// 任务队列
                ).execute(new InitTask(context, 1));
                break;
            default:
                AssetKeys.load(context, new LoadOptions(5), AssetKeys.NATIVE, false);
                break;
        }
    }

}
