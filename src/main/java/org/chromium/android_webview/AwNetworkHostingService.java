/*
 * Static bridge between native code and a Java request provider installed through a(u).
 * CreateTransaction wraps a provider request in an AwTransaction. The setters and Start forward to
 * that request. Cancel and the completion callbacks coordinate with in-flight native calls through
 * the transaction's state field d and its two pending queues. The provider and the native bridge
 * live in volatile statics, so every thread sees the latest values.
 */
package org.chromium.android_webview;

import com.uc.sdk_glue.extension.u;
import com.uc.webview.J.N;

public class AwNetworkHostingService {
    /**
     * Set by a(u). While it is null, CreateTransaction returns null and RequestPreconnection
     * returns -1.
     */
    private static volatile a4 a;
    /**
     * Created only when a non-null provider is installed. Every native call path reads it, and its
     * getClass() call throws while it is still null.
     */
    static volatile f4 b = null;

    public static void Cancel(AwNetworkHostingService$AwTransaction transaction) {
        String url = transaction.c;
        int logLevel = org.chromium.base.o0.e;
        // Lock e keeps d and f consistent with the a() and g() calls made around each native call
        // in the transaction.
        synchronized (transaction.e) {
            int state = transaction.d;
            if (state == 0) {
                // No native call in progress: release the native transaction right away
                f4 bridge = b;
                long nativeTransaction = transaction.f;
                bridge.getClass();
                try {
                    N.MwLWlFxH(nativeTransaction);
                } catch (UnsatisfiedLinkError ex) {
                    N.MwLWlFxH(nativeTransaction);
                }
                // State 3 with f zeroed marks the transaction released. Any later a() sees a
                // nonzero state and returns false without reaching native code.
                transaction.d = 3;
                transaction.f = 0L;
            } else {
                if (!AwNetworkHostingService$AwTransaction.$assertionsOff && state != 1) {
                    throw new AssertionError();
                }
                // A native call is running; it releases the transaction when it ends
                transaction.d = 2;
            }
        }
        // The request is cancelled after the lock is released, whichever state was found.
        transaction.a.cancel();
    }

    /**
     * Passing null clears the provider and leaves b untouched. Otherwise a fresh bridge is created
     * before the provider is handed to native code.
     */
    public static void a(u extension) {
        a = extension;
        if (a == null) {
            return;
        }
        b = new f4();
        b.getClass();
        try {
            N.MQZHZvmQ(extension);
        } catch (UnsatisfiedLinkError ex) {
            N.MQZHZvmQ(extension);
        }
    }

    /**
     * Empties both pending queues through b(), then notifies listener g if one is set.
     */
    public static void OnUploadStreamDestroyed(AwNetworkHostingService$AwTransaction transaction) {
        String url = transaction.c;
        int logLevel = org.chromium.base.o0.e;
        transaction.b();
        e4 listener = transaction.g;
        if (listener != null) {
            listener.a();
        }
    }

    /**
     * Only starts the wrapped request; it does not change the transaction's state.
     */
    public static void Start(AwNetworkHostingService$AwTransaction transaction) {
        String url = transaction.c;
        int logLevel = org.chromium.base.o0.e;
        transaction.a.start();
    }

    /**
     * These setters forward straight to the wrapped request without taking lock e.
     */
    public static void SetMethod(AwNetworkHostingService$AwTransaction transaction, String method) {
        transaction.a.a(method);
    }

    public static void SetHeader(AwNetworkHostingService$AwTransaction transaction, String name, String value) {
        transaction.a.b(name, value);
    }

    public static void SetExtraInfo(AwNetworkHostingService$AwTransaction transaction, String key, String value) {
        transaction.a.a(key, value);
    }

    public static void SetRequestFlags(AwNetworkHostingService$AwTransaction transaction, int flags) {
        transaction.a.a(flags);
    }

    /**
     * The transaction itself becomes the request's delegate, as it implements b4.
     */
    public static void SetDelegate(AwNetworkHostingService$AwTransaction transaction) {
        transaction.a.a((b4) transaction);
    }

    public static void SetUploadStream(AwNetworkHostingService$AwTransaction transaction) {
        // Records the transaction as its own upload stream in field b, then hands it to the
        // request as a d4.
        transaction.b = transaction;
        transaction.a.a((d4) transaction);
    }

    /**
     * f is read under lock e by a(), g() and Cancel; zero there means released.
     */
    public static void SetNativeTransaction(AwNetworkHostingService$AwTransaction transaction, long nativeTransaction) {
        transaction.f = nativeTransaction;
    }

    /**
     * Entries are added at the tail in a(byte[]) and removed here from the head, so results pair
     * with reads first in, first out. For two queued reads, the first result goes to the first.
     * The result is written to the entry's field a before its a() is called, and the reader
     * returns that field.
     */
    public static void OnReadUploadDataComplete(AwNetworkHostingService$AwTransaction transaction, int result) {
        synchronized (transaction.h) {
            if (!transaction.h.isEmpty()) {
                z3 pending = (z3) transaction.h.remove();
                if (pending != null) {
                    pending.a = result;
                    pending.a();
                }
            }
        }
        // The listener receives the result even when the queue was empty.
        e4 listener = transaction.g;
        if (listener != null) {
            listener.b(result);
        }
    }

    /**
     * Counterpart of OnReadUploadDataComplete for the rewind queue i, whose entries e() creates
     * with 1.
     */
    public static void OnUploadStreamRewindCompleted(AwNetworkHostingService$AwTransaction transaction, int result) {
        synchronized (transaction.i) {
            if (!transaction.i.isEmpty()) {
                z3 pending = (z3) transaction.i.remove();
                if (pending != null) {
                    if (!AwNetworkHostingService$AwTransaction.$assertionsOff && pending.d != 1) {
                        throw new AssertionError();
                    }
                    pending.a = result;
                    pending.a();
                }
            }
        }
        e4 listener = transaction.g;
        if (listener != null) {
            listener.a(result);
        }
    }

    /**
     * Returns -1 when no provider is installed, otherwise whatever the provider returns.
     */
    public static int RequestPreconnection(int type, String url) {
        a4 provider = a;
        if (provider != null) {
            return ((u) provider).a(type, url);
        }
        return -1;
    }

    /**
     * Returns null when there is no provider or it yields no request. nativeTransaction is not
     * stored here; it arrives later through SetNativeTransaction.
     */
    public static AwNetworkHostingService$AwTransaction CreateTransaction(long nativeTransaction, int type, String url, String method) {
        c4 request;
        a4 provider = a;
        if (provider == null || (request = ((u) provider).a(type, url, method)) == null) {
            return null;
        }
        return new AwNetworkHostingService$AwTransaction(request, url);
    }
}
