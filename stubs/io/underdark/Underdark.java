// Stand-in for the Underdark mesh library (not served by any reachable registry): an in-process mesh: started transports with the same app id in this JVM link to each other.
package io.underdark;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.underdark.transport.Link;
import io.underdark.transport.Transport;
import io.underdark.transport.TransportKind;
import io.underdark.transport.TransportListener;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Underdark {
    private static final Map<Integer, List<MeshTransport>> sStarted = new HashMap<>();

    /** Listener calls go to the handler, or to the main looper when it is null. */
    public static Transport configureTransport(int appId, long nodeId, TransportListener listener, Handler listenerHandler,
                                               Context context, EnumSet<TransportKind> kinds) {
        // This stub ignores nodeId, context and kinds: links form only between started transports
        // with the same appId in this JVM, and transportNeedsActivity is never called, while the
        // Underdark library finds peers over the Bluetooth and Wi-Fi kinds it is given.
        return new MeshTransport(appId, listener, listenerHandler);
    }

    /** Forgets every started transport, e.g. between tests. */
    public static synchronized void reset() {
        sStarted.clear();
    }

    private static class MeshTransport implements Transport {
        private final int mAppId;
        private final TransportListener mListener;
        private final Handler mHandler;
        private final Map<MeshTransport, MeshLink> mLinks = new HashMap<>();

        MeshTransport(int appId, TransportListener listener, Handler handler) {
            mAppId = appId;
            mListener = listener;
            mHandler = handler != null ? handler : new Handler(Looper.getMainLooper());
        }

        @Override
        public void start() {
            synchronized (Underdark.class) {
                List<MeshTransport> started = sStarted.computeIfAbsent(mAppId, k -> new ArrayList<>());
                if (started.contains(this)) {
                    return;
                }
                for (MeshTransport peer : started) {
                    link(peer);
                    peer.link(this);
                }
                started.add(this);
            }
        }

        @Override
        public void stop() {
            synchronized (Underdark.class) {
                List<MeshTransport> started = sStarted.get(mAppId);
                if (started == null || !started.remove(this)) {
                    return;
                }
                for (MeshTransport peer : new ArrayList<>(mLinks.keySet())) {
                    unlink(peer);
                    peer.unlink(this);
                }
            }
        }

        private void link(MeshTransport peer) {
            final MeshLink link = new MeshLink(this, peer);
            mLinks.put(peer, link);
            mHandler.post(() -> mListener.transportLinkConnected(this, link));
        }

        private void unlink(MeshTransport peer) {
            final MeshLink link = mLinks.remove(peer);
            mHandler.post(() -> mListener.transportLinkDisconnected(this, link));
        }
    }

    private static class MeshLink implements Link {
        private final MeshTransport mFrom;
        private final MeshTransport mTo;

        MeshLink(MeshTransport from, MeshTransport to) {
            mFrom = from;
            mTo = to;
        }

        @Override
        public void sendFrame(byte[] frameData) {
            final byte[] frame = frameData.clone();
            synchronized (Underdark.class) {
                final MeshLink back = mTo.mLinks.get(mFrom);
                if (back != null) {
                    mTo.mHandler.post(() -> mTo.mListener.transportLinkDidReceiveFrame(mTo, back, frame));
                }
            }
        }
    }
}
