/*
 * Wraps one provider request for native code and guards each call into native code with a state
 * machine kept in d under lock e. a() moves 0 to 1 before a call. g() moves 1 back to 0
 * afterwards, or releases the native handle if Cancel moved the state to 2 in between; released
 * transactions sit at 3 with f zeroed. Reads and rewinds first queue an entry in h or i, make the
 * native call, then wait on the entry's b monitor unless its c flag is already set.
 * OnReadUploadDataComplete and OnUploadStreamRewindCompleted fill the oldest entry's result field
 * a.
 */
package org.chromium.android_webview;

import com.uc.webview.J.N;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedDeque;

public final class AwNetworkHostingService$AwTransaction implements b4, d4 {
    static final boolean $assertionsOff = true;
    /**
     * Set by SetUploadStream to this transaction itself.
     */
    d4 b;
    /**
     * Listener notified by OnUploadStreamDestroyed and the two completion callbacks; set through
     * a(e4).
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
     * Pending read entries, added in a(byte[]), removed head first by OnReadUploadDataComplete or
     * emptied by b().
     */
    ConcurrentLinkedDeque h = new ConcurrentLinkedDeque();
    /**
     * Pending rewind entries, added in e(), removed head first by OnUploadStreamRewindCompleted or
     * emptied by b().
     */
    ConcurrentLinkedDeque i = new ConcurrentLinkedDeque();
    c4 a;
    String c;

    AwNetworkHostingService$AwTransaction(c4 request, String url) {
        this.a = request;
        this.c = url;
    }

    // Ends a native call; releases the native transaction if it was cancelled meanwhile
    private void g() {
        // Pairs with a successful a(). Returning from 1 to 0 lets the next call start.
        synchronized (this.e) {
            int state = this.d;
            int logLevel = org.chromium.base.o0.e;
            if (state == 2) {
                f4 bridge = AwNetworkHostingService.b;
                long nativeTransaction = this.f;
                bridge.getClass();
                try {
                    N.MwLWlFxH(nativeTransaction);
                } catch (UnsatisfiedLinkError ex) {
                    N.MwLWlFxH(nativeTransaction);
                }
                // After release, state 3 and a zeroed f keep any later a() from reaching native
                // code.
                this.d = 3;
                this.f = 0L;
            } else {
                if (!$assertionsOff && state != 1) {
                    throw new AssertionError();
                }
                this.d = 0;
            }
        }
    }

    // Begins a native call; fails when the transaction is busy, cancelled or released
    private boolean a() {
        // Only state 0 succeeds, and moving to 1 makes concurrent callers fail until g(). For
        // example, a second read during a running call returns 0 at once. In state 2 it releases
        // the handle itself and moves to 3 before failing.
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
     * Blocking read. Returns 0 without native code when a() refuses. Otherwise, after the native
     * call and g(), it waits for the queued entry unless the transaction was cancelled or
     * released, then returns the entry's field a.
     */
    public final int a(byte[] buffer) {
        if (!a()) {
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
        g();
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
                ex.toString();
                int logLevel = org.chromium.base.o0.e;
            }
            int logLevel = org.chromium.base.o0.e;
        }
        return pending.a;
    }

    /**
     * Rewind counterpart of a(byte[]), using queue i and an entry built with 1; it returns
     * nothing.
     */
    public final void e() {
        if (!a()) {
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
        g();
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
                ex.toString();
                int logLevel = org.chromium.base.o0.e;
            }
            int logLevel = org.chromium.base.o0.e;
        }
    }

    /**
     * Passes status and the header name and value arrays to native code, and returns silently when
     * a() refuses.
     */
    public final void a(String status, String[] headerNames, String[] headerValues) {
        if (!a()) {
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
        g();
    }

    /**
     * Passes data and length to native code inside the same a()/g() bracket.
     */
    public final void a(byte[] data, int length) {
        if (!a()) {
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
        g();
    }

    /**
     * Like the other single native calls, it is bracketed by a() and g(), so it is skipped while
     * another call runs or after cancel or release.
     */
    public final void d() {
        if (!a()) {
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
        int logLevel = org.chromium.base.o0.e;
        g();
    }

    /**
     * Passes errorCode and message to native code inside the same a()/g() bracket.
     */
    public final void a(int errorCode, String message) {
        if (!a()) {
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
        int logLevel = org.chromium.base.o0.e;
        g();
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
        if (!$assertionsOff && !this.i.isEmpty()) {
            throw new AssertionError();
        }
        if (!a()) {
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
        g();
    }

    /**
     * b() runs first, so both queues are emptied even when a() then refuses the native call.
     */
    public final void c() {
        Long.toHexString(this.f);
        int logLevel = org.chromium.base.o0.e;
        b();
        if (!a()) {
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
        g();
    }

    // Wakes every pending read and rewind waiter and empties both queues
    final void b() {
        // Each queue is held locked while its entries are handled and cleared. The completion
        // callbacks take the same lock to remove an entry, so each entry is handled by only one of
        // them.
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
     * waiting, or returns 0 when a() refuses.
     */
    public final int b(byte[] buffer) {
        if (!$assertionsOff && !this.h.isEmpty()) {
            throw new AssertionError();
        }
        if (!a()) {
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
        g();
        return -1;
    }
}
