/*
 * Runs an Underdark peer-to-peer transport over Bluetooth and Wi-Fi, tracks the connected links,
 * and sends and receives byte frames over them. It is built for either an Activity or a Fragment.
 * Only one of the two fields is set, and the callbacks use whichever one is present. start and
 * stop are guarded by mRunning, so repeated calls do nothing. Received frames become chat messages
 * only when the owner is a ChatGroup activity.
 */
package calnorex.abeasy.model;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import calnorex.abeasy.activity.ChatGroup;
import calnorex.abeasy.chat.MessageRow;
import calnorex.abeasy.utils.BytesUtil;

import io.underdark.Underdark;
import io.underdark.transport.Link;
import io.underdark.transport.Transport;
import io.underdark.transport.TransportKind;
import io.underdark.transport.TransportListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Random;

public class BtNode implements TransportListener {
    private Transport mTransport;
    private ArrayList<Link> mLinks = new ArrayList<>();
    private boolean mRunning;

    /**
     * Counts frames sent and received, and is reset to zero when the last link drops.
     */
    private int framesCount = 0;
    private long mNodeId;
    private Activity mEngagedActivity;
    private Fragment mEngagedFragment;

    public BtNode(Activity engagedActivity) {
        mEngagedActivity = engagedActivity;
        // Draws until the id is nonzero, then flips the sign of a negative draw; for example, -42
        // becomes 42.
        do {
            mNodeId = new Random().nextLong();
        } while (mNodeId == 0);
        if (mNodeId < 0) {
            mNodeId = -mNodeId;
        }

        EnumSet<TransportKind> kindsSet = EnumSet.of(TransportKind.BLUETOOTH, TransportKind.WIFI);
        int appId = 234235;
        mTransport = Underdark.configureTransport(appId, mNodeId, this, null, engagedActivity.getApplicationContext(), kindsSet);
    }

    public BtNode(Fragment engagedFragment) {
        mEngagedFragment = engagedFragment;
        do {
            mNodeId = new Random().nextLong();
        } while (mNodeId == 0);
        if (mNodeId < 0) {
            mNodeId = -mNodeId;
        }

        EnumSet<TransportKind> kindsSet = EnumSet.of(TransportKind.BLUETOOTH, TransportKind.WIFI);
        int appId = 234235;
        mTransport = Underdark.configureTransport(appId, mNodeId, this, null, engagedFragment.getContext(), kindsSet);
    }

    public void start() {
        if (!mRunning) {
            mRunning = true;
            mTransport.start();
        }
    }

    public void stop() {
        if (mRunning) {
            mRunning = false;
            mTransport.stop();
        }
    }

    /**
     * Returns the live list, not a copy, so callers see links as they come and go.
     */
    public ArrayList<Link> getLinks() {
        return mLinks;
    }

    public int getFramesCount() {
        return framesCount;
    }

    /**
     * With no links nothing is sent and the counter stays the same. Otherwise one broadcast counts
     * once, so sending to three links adds 1.
     */
    public void broadcastFrame(byte[] data) {
        if (mLinks.isEmpty()) {
            return;
        }

        ++framesCount;

        for (Link link : mLinks) {
            link.sendFrame(data);
        }
    }

    @Override
    public void transportNeedsActivity(Transport transport, ActivityCallback activityCallback) {
        if (mEngagedFragment != null)
            activityCallback.accept(mEngagedFragment.getActivity());
        else
            activityCallback.accept(mEngagedActivity);
    }

    @Override
    public void transportLinkConnected(Transport transport, Link link) {
        mLinks.add(link);
        if (mEngagedFragment != null)
            Toast.makeText(mEngagedFragment.getActivity(), "新朋友加入", Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(mEngagedActivity, "新朋友加入", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void transportLinkDisconnected(Transport transport, Link link) {
        mLinks.remove(link);

        if (mLinks.isEmpty()) {
            framesCount = 0;
        }
    }

    @Override
    public void transportLinkDidReceiveFrame(Transport transport, Link link, byte[] data) {
        ++framesCount;

        // Frames are decoded only for a ChatGroup owner. With a fragment owner they are counted
        // and then dropped.
        if (mEngagedActivity != null && mEngagedActivity instanceof ChatGroup) {
            try {
                // Deserializes the bytes into a MessageRow. If decoding fails, the error is
                // printed and the frame is skipped.
                MessageRow msgRow = (MessageRow) BytesUtil.toObject(data);
                ((ChatGroup) mEngagedActivity).mApp.mHomeActivity.startChatActivity(msgRow);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
