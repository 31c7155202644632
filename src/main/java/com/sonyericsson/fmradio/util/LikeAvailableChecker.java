package com.sonyericsson.fmradio.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * A helper class for checking if its okay to send Facebook like messages.
 */
public class LikeAvailableChecker {
    private static final Intent sLikeAllowedIntent =
            new Intent("com.sonyericsson.trackid.intent.FB_LIKE_ALLOWED_SERVICE");

    /**
     * These codes form the message protocol with the remote service and must match its values.
     */
    private static final int RESPONSE_FB_LIKE_NOT_ALLOWED = 0;
    private static final int RESPONSE_FB_LIKE_ALLOWED = 1;
    private static final int REQUEST_FB_LIKE_ALLOWED = 2;

    /**
     * A listener which gets a notification of the status of the check.
     */
    public interface LikeListener {
        /**
         * Notifies the listener of the status of the like check.
         * @param isAllowed <code>true</code> if sending like
         *                  messages is ok, <code>false</code> otherwise.
         */
        void onLikeAvailable(boolean isAllowed);
    }

    private IncomingHandler mIncomingHandler;
    private LikeServiceConnection mConnection;
    private LikeListener mLikeListener;

    /**
     * Constructor.
     * @param context the context to use for connecting to the service.
     * @param likeListener a listener for the status of the check.
     */
    public LikeAvailableChecker(Context context, LikeListener likeListener) {
        this.mLikeListener = likeListener;
        mIncomingHandler = new IncomingHandler(this);
        mConnection = new LikeServiceConnection(context, mIncomingHandler);
    }

    /**
     * Cancels the check. Should be run before the object is discarded.
     */
    public void cancel() {
        // Safe to call before the connection exists: the unbind is deferred, and the handler stops
        // forwarding replies.
        unbindService();
    }

    private void unbindService() {
        mConnection.unbind();
        mIncomingHandler.release();
    }

    /**
     * Starts the check. If the service could not be bound, a negative
     * response is sent to the listener.
     */
    public void start() {
        // A failed bind answers the listener at once with false. Otherwise the answer arrives
        // later through IncomingHandler.
        boolean bound = mConnection.bind(sLikeAllowedIntent, Context.BIND_AUTO_CREATE);
        if (!bound) {
            mLikeListener.onLikeAvailable(false);
        }
    }

    /**
     * The handler that gets response from the like service.
     */
    private static class IncomingHandler extends Handler {
        private LikeAvailableChecker mParent;

        public IncomingHandler(LikeAvailableChecker parent) {
            this.mParent = parent;
        }

        @Override
        public void handleMessage(Message msg) {
            // After release(), late replies are ignored and the listener is never called.
            if (mParent != null) {
                switch (msg.what) {
                case RESPONSE_FB_LIKE_NOT_ALLOWED:
                    mParent.mLikeListener.onLikeAvailable(false);
                    break;
                case RESPONSE_FB_LIKE_ALLOWED:
                    mParent.mLikeListener.onLikeAvailable(true);
                    break;
                default:
                    super.handleMessage(msg);
                }

                // Every reply ends the check, including an unknown code, so at most one answer is
                // delivered per start().
                mParent.unbindService();
            }
        }

        public void release() {
            this.mParent = null;
        }
    }

    private static class LikeServiceConnection extends SmartServiceConnection {
        private IncomingHandler mHandler;

        public LikeServiceConnection(Context ctx, IncomingHandler handler) {
            super(ctx);
            this.mHandler = handler;
        }

        @Override
        public void onConnected(ComponentName name, IBinder service) {
            // replyTo sends the service's answer back to IncomingHandler on the thread that
            // created the checker.
            Messenger mainMessenger = new Messenger(service);
            Message msg = Message.obtain(null, REQUEST_FB_LIKE_ALLOWED, 0, 0);
            msg.replyTo = new Messenger(mHandler);
            try {
                mainMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
