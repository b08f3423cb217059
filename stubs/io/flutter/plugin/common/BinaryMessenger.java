// Stand-in for the Flutter embedding, the host that runs this app; not Flutter's own code.
// Channel handlers by channel name. Values pass as Java objects, with no byte encoding, and a
// background task queue runs its calls on the caller's thread.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    public interface TaskQueue {}

    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public TaskQueue makeBackgroundTaskQueue() {
        return new TaskQueue() {};
    }
}
