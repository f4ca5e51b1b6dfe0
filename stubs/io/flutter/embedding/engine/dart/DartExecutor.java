/*
 * Stand-in for Flutter's DartExecutor, playing the Dart side of the method channels (the Dart UI
 * is not in this project). It records every call that the native side sends on a channel and
 * lets a caller (the start, the tests) call a native handler and read its reply.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final List<String> channels = new ArrayList<>();
    private final List<MethodCall> received = new ArrayList<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public synchronized void sendToDart(String channel, MethodCall call, MethodChannel.Result callback) {
        channels.add(channel);
        received.add(call);
    }

    /** The calls that the native side has sent to Dart on the channel, oldest first. */
    public synchronized List<MethodCall> receivedCalls(String channel) {
        List<MethodCall> calls = new ArrayList<>();
        for (int i = 0; i < received.size(); i++) {
            if (channels.get(i).equals(channel)) {
                calls.add(received.get(i));
            }
        }
        return calls;
    }

    /** Every channel and call that the native side has sent to Dart, a line each. */
    public synchronized List<String> receivedLog() {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < received.size(); i++) {
            lines.add(channels.get(i) + ": " + received.get(i));
        }
        return lines;
    }

    /** Calls the native handler of the channel as Dart would; with no handler the call is not implemented. */
    public Reply invokeNative(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /** What a native handler answered. */
    public static class Reply implements MethodChannel.Result {
        public boolean answered;
        public boolean notImplemented;
        public Object value;
        public String errorCode;
        public String errorMessage;

        @Override
        public void success(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answered = true;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        @Override
        public void notImplemented() {
            answered = true;
            notImplemented = true;
        }

        @Override
        public String toString() {
            return notImplemented ? "notImplemented" : errorCode != null ? "error " + errorCode + ": " + errorMessage : "success " + value;
        }
    }
}
