// Stand-in for FML's ParallelDispatchEvent: setup events whose queued work runs on the main thread afterwards.
package net.neoforged.fml.event.lifecycle;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;

public abstract class ParallelDispatchEvent extends Event {
    private final List<Runnable> queue;

    protected ParallelDispatchEvent(List<Runnable> queue) { this.queue = queue; }

    public CompletableFuture<Void> enqueueWork(Runnable work) {
        CompletableFuture<Void> f = new CompletableFuture<>();
        // If work throws, the future never completes, unlike FML's.
        queue.add(() -> {
            work.run();
            f.complete(null);
        });
        return f;
    }
}
