/*
 * Drives a firmware upgrade as a chain of GAIA acknowledgements: each one arrives through
 * GaiaHandler into handlePacket, which sends the next request. On the normal path a request goes
 * out only in answer to the acknowledgement of the one before. Progress lives in mImage, mOffset
 * and mResumePoint, and the VMUpdateDialog reads the step back through getResumePoint. mStopped
 * and mAborting switch handlePacket between the normal path, ignoring packets, and the abort path.
 * onResume starts the chain once, abortUpdate can branch into the abort path at any point, and
 * link errors or failure statuses end the chain through fail.
 */
package com.alvinor.bravenoutdoor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alvinor.bravenoutdoor.R;
import com.alvinor.bravenoutdoor.utils.Application_holder;
import com.alvinor.bravenoutdoor.views.VMUpdateDialog;
import com.alvinor.gaia.library.Gaia;
import com.alvinor.gaia.library.GaiaLink;
import com.alvinor.gaia.library.GaiaPacket;
import com.alvinor.vmupgradelibrary.codes.ResumePoints;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Sends the firmware image named by the "update_file" extra (a file in getFilesDir()) to the
 * speaker, one request and acknowledgement at a time:
 * UPGRADE_CONNECT (0x0640), then on UPGRADE_CONTROL (0x0642) START with the image size, DATA
 * chunks with their offset, VALIDATE and COMMIT, and at last UPGRADE_DISCONNECT (0x0641). The
 * speaker answers each 0x0642 request with its status and the opcode it answers. On success the
 * app goes back to StartScan with Application_holder.fw_update_complete set.
 */
public class UpdateActivity extends ModelActivity implements VMUpdateDialog.IDialogUpdateListener {

    private static final String TAG = "UpdateActivity";

    private static final int COMMAND_UPGRADE_CONNECT = 0x0640;
    private static final int COMMAND_UPGRADE_DISCONNECT = 0x0641;
    private static final int COMMAND_UPGRADE_CONTROL = 0x0642;

    private static final int OP_START = 0x01;
    private static final int OP_DATA = 0x02;
    private static final int OP_VALIDATE = 0x03;
    private static final int OP_COMMIT = 0x04;
    private static final int OP_ABORT = 0x05;

    /** Image bytes per DATA request; with the opcode and offset the payload stays under 255. */
    private static final int CHUNK_SIZE = 240;

    private VMUpdateDialog mDialog;
    private ResumePoints mResumePoint;
    private byte[] mImage;
    private int mOffset;
    /**
     * Set on the first onResume, so that returning to the screen later does not restart the
     * upgrade.
     */
    private boolean mStarted;
    /**
     * Set by abortUpdate; from then on handlePacket only follows the ABORT and DISCONNECT
     * acknowledgements, and a link disconnect finishes the screen.
     */
    private boolean mAborting;
    /** Set after an error; nothing more is sent until the user aborts. */
    private boolean mStopped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        mDialog = VMUpdateDialog.newInstance(this);
        mDialog.show(getSupportFragmentManager(), VMUpdateDialog.TAG);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // super.onResume has already installed a fresh GaiaHandler, so the link keeps delivering
        // to this screen after every resume even though the transfer starts only once.
        if (mStarted) {
            return;
        }
        mStarted = true;
        mDialog.setProgressIndeterminate(true);
        mImage = readImage();
        // The checks run in order: a missing or unreadable image is reported before the link
        // state, and nothing is sent in either case.
        if (mImage == null) {
            fail(getString(R.string.update_error_no_file));
        } else if (!mGaiaLink.isConnected()) {
            fail(getString(R.string.update_error_disconnected));
        } else {
            mGaiaLink.sendCommand(Gaia.VENDOR_CSR, COMMAND_UPGRADE_CONNECT);
        }
    }

    /**
     * The image copied into getFilesDir() by the caller, or null when there is none.
     */
    private byte[] readImage() {
        String name = getIntent().getStringExtra("update_file");
        // The image is used only when has_file is true and update_file is a non-empty name; any
        // other combination yields null.
        if (!getIntent().getBooleanExtra("has_file", false) || name == null || name.isEmpty()) {
            return null;
        }
        File file = new File(getFilesDir(), name);
        try {
            InputStream in = new FileInputStream(file);
            // The whole file is read into memory at its current length, in a loop because one read
            // call may return fewer bytes than asked.
            byte[] image = new byte[(int) file.length()];
            int read = 0;
            while (read < image.length) {
                int n = in.read(image, read, image.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            in.close();
            // A file that ended early, or an empty one, gives null, so the upgrade never starts
            // with zero bytes.
            return read == image.length && read > 0 ? image : null;
        } catch (IOException e) {
            Log.e(TAG, "Cannot read " + name, e);
            return null;
        }
    }

    private void sendControl(int opcode) {
        mGaiaLink.sendCommand(Gaia.VENDOR_CSR, COMMAND_UPGRADE_CONTROL, opcode);
    }

    private void sendNextChunk() {
        int length = Math.min(CHUNK_SIZE, mImage.length - mOffset);
        // The payload is the DATA opcode, the 4-byte big-endian offset of the chunk, then up to
        // 240 image bytes: 245 bytes at most.
        byte[] payload = new byte[5 + length];
        payload[0] = OP_DATA;
        // For offset 960 (0x3C0) the offset bytes are 0x00, 0x00, 0x03, 0xC0.
        payload[1] = (byte) (mOffset >> 24);
        payload[2] = (byte) (mOffset >> 16);
        payload[3] = (byte) (mOffset >> 8);
        payload[4] = (byte) mOffset;
        System.arraycopy(mImage, mOffset, payload, 5, length);
        // mOffset advances when a chunk is sent, not when it is acknowledged. Because the next
        // chunk goes only after the DATA acknowledgement, mOffset equals the bytes acknowledged
        // once that acknowledgement arrives. A 1000-byte image goes as 240, 240, 240, 240 and 40
        // bytes.
        mOffset += length;
        mGaiaLink.sendCommand(Gaia.VENDOR_CSR, COMMAND_UPGRADE_CONTROL, payload);
    }

    /**
     * The dialog reads the new step back through getResumePoint, so the field must be set before
     * updateStep.
     */
    private void setResumePoint(ResumePoints point) {
        mResumePoint = point;
        mDialog.updateStep();
    }

    /**
     * After fail, handlePacket drops every acknowledgement until abortUpdate sets mAborting.
     */
    private void fail(String message) {
        mStopped = true;
        mDialog.setProgressIndeterminate(false);
        mDialog.showError(message);
    }

    private void handlePacket(GaiaPacket packet) {
        // Packets from the speaker that are not acknowledgements are never handled here; once
        // stopped, only the abort path still runs.
        if (!packet.isAcknowledgement() || mStopped && !mAborting) {
            return;
        }
        int command = packet.getCommand();
        // In an UPGRADE_CONTROL acknowledgement the payload holds the status byte and then the
        // opcode being answered. Other commands, or a payload of one byte or less, give 0, which
        // matches no opcode case.
        int opcode = command == COMMAND_UPGRADE_CONTROL && packet.getPayload().length > 1 ? packet.getPayload()[1] : 0;
        if (mAborting) {
            // Abort acknowledgements are followed whatever their status. The ABORT answer leads to
            // UPGRADE_DISCONNECT, and that answer closes the screen. Any other acknowledgement,
            // such as a late DATA answer, is dropped.
            if (command == COMMAND_UPGRADE_CONTROL && opcode == OP_ABORT) {
                mGaiaLink.sendCommand(Gaia.VENDOR_CSR, COMMAND_UPGRADE_DISCONNECT);
            } else if (command == COMMAND_UPGRADE_DISCONNECT) {
                finish();
            }
            return;
        }
        // Any failure status on the normal path stops the upgrade, and the status name is shown in
        // the error.
        if (packet.getStatus() != GaiaPacket.Status.SUCCESS) {
            fail(getString(R.string.update_error_status, packet.getStatus().toString()));
            return;
        }
        switch (command) {
            case COMMAND_UPGRADE_CONNECT:
                int size = mImage.length;
                // START carries the image size as four big-endian bytes: 70000 bytes (0x11170) is
                // sent as 0, 1, 17, 112.
                mGaiaLink.sendCommand(Gaia.VENDOR_CSR, COMMAND_UPGRADE_CONTROL, OP_START,
                        size >>> 24, size >>> 16 & 0xFF, size >>> 8 & 0xFF, size & 0xFF);
                break;
            case COMMAND_UPGRADE_CONTROL:
                switch (opcode) {
                    case OP_START:
                        // The START acknowledgement ends the indeterminate wait and begins the
                        // DATA loop with the chunk at offset 0.
                        mDialog.setProgressIndeterminate(false);
                        setResumePoint(ResumePoints.DATA_TRANSFER);
                        sendNextChunk();
                        break;
                    case OP_DATA:
                        // A long product keeps large images from overflowing int: 480 of 1000
                        // bytes gives 48 percent.
                        int percentage = (int) (mOffset * 100L / mImage.length);
                        mDialog.displayPercentage(percentage);
                        mDialog.updateTimeRemaining(mDialog.calculateTimeRemaining(percentage));
                        // While data remains, the next chunk is sent; once every byte is
                        // acknowledged, the speaker is asked to validate.
                        if (mOffset < mImage.length) {
                            sendNextChunk();
                        } else {
                            setResumePoint(ResumePoints.VALIDATION);
                            sendControl(OP_VALIDATE);
                        }
                        break;
                    case OP_VALIDATE:
                        setResumePoint(ResumePoints.TRANSFER_COMPLETE);
                        sendControl(OP_COMMIT);
                        break;
                    case OP_COMMIT:
                        // After COMMIT is acknowledged the upgrade session is closed; the screen
                        // leaves only when that disconnect is acknowledged.
                        setResumePoint(ResumePoints.IN_PROGRESS);
                        mGaiaLink.sendCommand(Gaia.VENDOR_CSR, COMMAND_UPGRADE_DISCONNECT);
                        break;
                }
                break;
            case COMMAND_UPGRADE_DISCONNECT:
                setResumePoint(ResumePoints.COMMIT);
                // The flag is set for StartScan to read. CLEAR_TOP closes the screens above an
                // existing StartScan in this task.
                Application_holder.fw_update_complete = true;
                Intent intent = new Intent(this, StartScan.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
        }
    }

    /**
     * Asks the speaker to drop what it received and to leave the upgrade, then closes. Without a
     * link, or before the upgrade began, it closes at once.
     */
    @Override
    public void abortUpdate() {
        // mImage is null when no image was read or onResume has not run yet; with no upgrade under
        // way there is nothing to abort on the speaker.
        if (mImage == null || !mGaiaLink.isConnected()) {
            finish();
            return;
        }
        // mAborting also reopens handlePacket after an earlier fail, so an abort works from the
        // error state too.
        mAborting = true;
        sendControl(OP_ABORT);
    }

    @Override
    public ResumePoints getResumePoint() {
        return mResumePoint;
    }

    @Override
    protected Handler getGaiaHandler() {
        // Called from ModelActivity.onResume, so each resume installs a new handler on the shared
        // link.
        return new GaiaHandler(this);
    }

    /**
     * Holds the activity weakly so queued link messages do not keep a finished activity alive.
     */
    private static class GaiaHandler extends Handler {
        final WeakReference<UpdateActivity> mActivity;

        GaiaHandler(UpdateActivity activity) {
            mActivity = new WeakReference<UpdateActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            UpdateActivity activity = mActivity.get();
            // Messages still queued after the activity has been collected, or while it is
            // finishing, are dropped.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (GaiaLink.Message.valueOf(msg.what)) {
                case PACKET:
                    activity.handlePacket((GaiaPacket) msg.obj);
                    break;
                case DISCONNECTED:
                    // A disconnect during an abort counts as done, because the speaker can no
                    // longer answer; at any other time it is an error.
                    if (activity.mAborting) {
                        activity.finish();
                    } else {
                        activity.fail(activity.getString(R.string.update_error_disconnected));
                    }
                    break;
                case ERROR:
                    activity.fail(activity.getString(R.string.update_error_link));
                    break;
                default:
                    break;
            }
        }
    }
}
