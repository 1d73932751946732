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

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedDeque;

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

    public static void Cancel(AwTransaction transaction) {
        // Lock e keeps d and f consistent with the beginNativeCall() and endNativeCall() calls made
        // around each native call in the transaction.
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
                // State 3 with f zeroed marks the transaction released. Any later beginNativeCall()
                // sees a nonzero state and returns false without reaching native code.
                transaction.d = 3;
                transaction.f = 0L;
            } else {
                assert state == 1;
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
    public static void OnUploadStreamDestroyed(AwTransaction transaction) {
        transaction.b();
        e4 listener = transaction.g;
        if (listener != null) {
            listener.a();
        }
    }

    /**
     * Only starts the wrapped request; it does not change the transaction's state.
     */
    public static void Start(AwTransaction transaction) {
        transaction.a.start();
    }

    /**
     * These setters forward straight to the wrapped request without taking lock e.
     */
    public static void SetMethod(AwTransaction transaction, String method) {
        transaction.a.a(method);
    }

    public static void SetHeader(AwTransaction transaction, String name, String value) {
        transaction.a.b(name, value);
    }

    public static void SetExtraInfo(AwTransaction transaction, String key, String value) {
        transaction.a.a(key, value);
    }

    public static void SetRequestFlags(AwTransaction transaction, int flags) {
        transaction.a.a(flags);
    }

    /**
     * The transaction itself becomes the request's delegate, as it implements b4.
     */
    public static void SetDelegate(AwTransaction transaction) {
        transaction.a.a((b4) transaction);
    }

    public static void SetUploadStream(AwTransaction transaction) {
        // Records the transaction as its own upload stream in field b, then hands it to the
        // request as a d4.
        transaction.b = transaction;
        transaction.a.a((d4) transaction);
    }

    /**
     * f is read under lock e by beginNativeCall(), endNativeCall() and Cancel; zero there means
     * released.
     */
    public static void SetNativeTransaction(AwTransaction transaction, long nativeTransaction) {
        transaction.f = nativeTransaction;
    }

    /**
     * Entries are added at the tail in a(byte[]) and removed here from the head, so results pair
     * with reads first in, first out. For two queued reads, the first result goes to the first.
     * The result is written to the entry's field a before its a() is called, and the reader
     * returns that field.
     */
    public static void OnReadUploadDataComplete(AwTransaction transaction, int result) {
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
    public static void OnUploadStreamRewindCompleted(AwTransaction transaction, int result) {
        synchronized (transaction.i) {
            if (!transaction.i.isEmpty()) {
                z3 pending = (z3) transaction.i.remove();
                if (pending != null) {
                    assert pending.d == 1;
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
    public static AwTransaction CreateTransaction(long nativeTransaction, int type, String url, String method) {
        c4 request;
        a4 provider = a;
        if (provider == null || (request = ((u) provider).a(type, url, method)) == null) {
            return null;
        }
        return new AwTransaction(request, url);
    }

    /**
     * Wraps one provider request for native code and guards each call into native code with a state
     * machine kept in d under lock e. beginNativeCall() moves 0 to 1 before a call. endNativeCall()
     * moves 1 back to 0 afterwards, or releases the native handle if Cancel moved the state to 2 in
     * between; released transactions sit at 3 with f zeroed. Reads and rewinds first queue an entry
     * in h or i, make the native call, then wait on the entry's b monitor unless its c flag is
     * already set. OnReadUploadDataComplete and OnUploadStreamRewindCompleted fill the oldest
     * entry's result field a.
     */
    public static final class AwTransaction implements b4, d4 {
        /**
         * Set by SetUploadStream to this transaction itself.
         */
        d4 b;
        /**
         * Listener notified by OnUploadStreamDestroyed and the two completion callbacks; set
         * through a(e4).
         */
        e4 g;
        // 0: idle, 1: native call in progress, 2: cancelled during a native call, 3: released
        int d = 0;
        /**
         * Guards d and f; Cancel in AwNetworkHostingService takes it too.
         */
        final Object e = new Object();
        /**
         * Native handle from SetNativeTransaction; zeroed whenever the handle is released.
         */
        long f = 0L;
        /**
         * Pending read entries, added in a(byte[]), removed head first by OnReadUploadDataComplete
         * or emptied by b().
         */
        ConcurrentLinkedDeque h = new ConcurrentLinkedDeque();
        /**
         * Pending rewind entries, added in e(), removed head first by OnUploadStreamRewindCompleted
         * or emptied by b().
         */
        ConcurrentLinkedDeque i = new ConcurrentLinkedDeque();
        c4 a;
        String c;

        AwTransaction(c4 request, String url) {
            this.a = request;
            this.c = url;
        }

        // Ends a native call; releases the native transaction if it was cancelled meanwhile
        private void endNativeCall() {
            // Pairs with a successful beginNativeCall(). Returning from 1 to 0 lets the next call
            // start.
            synchronized (this.e) {
                int state = this.d;
                if (state == 2) {
                    f4 bridge = AwNetworkHostingService.b;
                    long nativeTransaction = this.f;
                    bridge.getClass();
                    try {
                        N.MwLWlFxH(nativeTransaction);
                    } catch (UnsatisfiedLinkError ex) {
                        N.MwLWlFxH(nativeTransaction);
                    }
                    // After release, state 3 and a zeroed f keep any later beginNativeCall() from
                    // reaching native code.
                    this.d = 3;
                    this.f = 0L;
                } else {
                    assert state == 1;
                    this.d = 0;
                }
            }
        }

        // Begins a native call; fails when the transaction is busy, cancelled or released
        private boolean beginNativeCall() {
            // Only state 0 succeeds, and moving to 1 makes concurrent callers fail until
            // endNativeCall(). For example, a second read during a running call returns 0 at once.
            // In state 2 it releases the handle itself and moves to 3 before failing.
            synchronized (this.e) {
                int state = this.d;
                if (state != 0) {
                    if (state == 2) {
                        f4 bridge = AwNetworkHostingService.b;
                        long nativeTransaction = this.f;
                        bridge.getClass();
                        try {
                            N.MwLWlFxH(nativeTransaction);
                        } catch (UnsatisfiedLinkError ex) {
                            N.MwLWlFxH(nativeTransaction);
                        }
                        this.d = 3;
                        this.f = 0L;
                    }
                    return false;
                }
                this.d = 1;
                return true;
            }
        }

        /**
         * Blocking read. Returns 0 without native code when beginNativeCall() refuses. Otherwise,
         * after the native call and endNativeCall(), it waits for the queued entry unless the
         * transaction was cancelled or released, then returns the entry's field a.
         */
        public final int a(byte[] buffer) {
            if (!beginNativeCall()) {
                return 0;
            }
            // Queued before the native call, so a completion that arrives during the call already
            // finds it in h.
            z3 pending = new z3(0);
            synchronized (this.h) {
                this.h.add(pending);
            }
            f4 bridge = AwNetworkHostingService.b;
            long nativeTransaction = this.f;
            bridge.getClass();
            try {
                N.MkymiWi0(nativeTransaction, buffer);
            } catch (UnsatisfiedLinkError ex) {
                N.MkymiWi0(nativeTransaction, buffer);
            }
            endNativeCall();
            boolean finished = false;
            synchronized (this.e) {
                int state = this.d;
                // Cancelled or released means the wait is skipped and the entry's current a is
                // returned unchanged.
                if (state == 3 || state == 2) {
                    finished = true;
                }
            }
            if (!finished) {
                // Wait until the native side reports the read result
                try {
                    // The c check, made under the entry's monitor, skips waiting when the entry was
                    // completed before this point. Any exception, including an interrupt, ends the
                    // wait and falls through to the return.
                    synchronized (pending.b) {
                        if (!pending.c) {
                            pending.b.wait();
                        }
                    }
                } catch (Exception ex) {
                }
            }
            return pending.a;
        }

        /**
         * Rewind counterpart of a(byte[]), using queue i and an entry built with 1; it returns
         * nothing.
         */
        public final void e() {
            if (!beginNativeCall()) {
                return;
            }
            z3 pending = new z3(1);
            synchronized (this.i) {
                this.i.add(pending);
            }
            f4 bridge = AwNetworkHostingService.b;
            long nativeTransaction = this.f;
            bridge.getClass();
            try {
                N.MZzTIS$s(nativeTransaction);
            } catch (UnsatisfiedLinkError ex) {
                N.MZzTIS$s(nativeTransaction);
            }
            endNativeCall();
            boolean finished = false;
            synchronized (this.e) {
                int state = this.d;
                if (state == 3 || state == 2) {
                    finished = true;
                }
            }
            if (!finished) {
                // Wait until the native side reports the rewind result
                try {
                    synchronized (pending.b) {
                        if (!pending.c) {
                            pending.b.wait();
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }

        /**
         * Passes status and the header name and value arrays to native code, and returns silently
         * when beginNativeCall() refuses.
         */
        public final void a(String status, String[] headerNames, String[] headerValues) {
            if (!beginNativeCall()) {
                return;
            }
            f4 bridge = AwNetworkHostingService.b;
            long nativeTransaction = this.f;
            bridge.getClass();
            try {
                N.MtDjABaH(nativeTransaction, status, headerNames, headerValues);
            } catch (UnsatisfiedLinkError ex) {
                N.MtDjABaH(nativeTransaction, status, headerNames, headerValues);
            }
            endNativeCall();
        }

        /**
         * Passes data and length to native code inside the same beginNativeCall()/endNativeCall()
         * bracket.
         */
        public final void a(byte[] data, int length) {
            if (!beginNativeCall()) {
                return;
            }
            f4 bridge = AwNetworkHostingService.b;
            long nativeTransaction = this.f;
            bridge.getClass();
            try {
                N.MGKWOO4M(nativeTransaction, data, length);
            } catch (UnsatisfiedLinkError ex) {
                N.MGKWOO4M(nativeTransaction, data, length);
            }
            endNativeCall();
        }

        /**
         * Like the other single native calls, it is bracketed by beginNativeCall() and
         * endNativeCall(), so it is skipped while another call runs or after cancel or release.
         */
        public final void d() {
            if (!beginNativeCall()) {
                return;
            }
            f4 bridge = AwNetworkHostingService.b;
            long nativeTransaction = this.f;
            bridge.getClass();
            try {
                N.Mzw49mIB(nativeTransaction);
            } catch (UnsatisfiedLinkError ex) {
                N.Mzw49mIB(nativeTransaction);
            }
            endNativeCall();
        }

        /**
         * Passes errorCode and message to native code inside the same
         * beginNativeCall()/endNativeCall() bracket.
         */
        public final void a(int errorCode, String message) {
            if (!beginNativeCall()) {
                return;
            }
            f4 bridge = AwNetworkHostingService.b;
            long nativeTransaction = this.f;
            bridge.getClass();
            try {
                N.MeekM8_u(nativeTransaction, errorCode, message);
            } catch (UnsatisfiedLinkError ex) {
                N.MeekM8_u(nativeTransaction, errorCode, message);
            }
            endNativeCall();
        }

        /**
         * Read by OnUploadStreamDestroyed and the two completion callbacks.
         */
        public final void a(e4 listener) {
            this.g = listener;
        }

        /**
         * Makes the same native call as e() but queues nothing and does not wait, so it returns as
         * soon as native code does.
         */
        public final void f() {
            assert this.i.isEmpty();
            if (!beginNativeCall()) {
                return;
            }
            f4 bridge = AwNetworkHostingService.b;
            long nativeTransaction = this.f;
            bridge.getClass();
            try {
                N.MZzTIS$s(nativeTransaction);
            } catch (UnsatisfiedLinkError ex) {
                N.MZzTIS$s(nativeTransaction);
            }
            endNativeCall();
        }

        /**
         * b() runs first, so both queues are emptied even when beginNativeCall() then refuses the
         * native call.
         */
        public final void c() {
            b();
            if (!beginNativeCall()) {
                return;
            }
            f4 bridge = AwNetworkHostingService.b;
            long nativeTransaction = this.f;
            bridge.getClass();
            try {
                N.M0Kf26EM(nativeTransaction);
            } catch (UnsatisfiedLinkError ex) {
                N.M0Kf26EM(nativeTransaction);
            }
            endNativeCall();
        }

        // Wakes every pending read and rewind waiter and empties both queues
        final void b() {
            // Each queue is held locked while its entries are handled and cleared. The completion
            // callbacks take the same lock to remove an entry, so each entry is handled by only one
            // of them.
            synchronized (this.h) {
                Iterator iterator = this.h.iterator();
                while (iterator.hasNext()) {
                    ((z3) iterator.next()).a();
                }
                this.h.clear();
            }
            synchronized (this.i) {
                Iterator iterator = this.i.iterator();
                while (iterator.hasNext()) {
                    ((z3) iterator.next()).a();
                }
                this.i.clear();
            }
        }

        /**
         * Non-blocking read. It passes the buffer to native code and returns -1 without queuing or
         * waiting, or returns 0 when beginNativeCall() refuses.
         */
        public final int b(byte[] buffer) {
            assert this.h.isEmpty();
            if (!beginNativeCall()) {
                return 0;
            }
            f4 bridge = AwNetworkHostingService.b;
            long nativeTransaction = this.f;
            bridge.getClass();
            try {
                N.MkymiWi0(nativeTransaction, buffer);
            } catch (UnsatisfiedLinkError ex) {
                N.MkymiWi0(nativeTransaction, buffer);
            }
            endNativeCall();
            return -1;
        }
    }
}
