/*
 * Handles messages from bound clients on the main looper. A client that registers is told the
 * current state. Start records with MediaRecorder into a new timestamped .3gpp file under
 * Recordings, pause switches between pausing and resuming, and stop closes the file and sends its
 * length in seconds and its name. While recording, a tick each second sends the elapsed time as
 * mm:ss, counting only recorded time across pauses. Each state change goes to all registered
 * clients, and a client whose send fails is dropped.
 */
package com.obtatec.navil.shortcuttools.stubs;

import android.app.Service;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the sound recorder app's messenger service (another app), reached by the action
 * "com.android.soundrecorder.RecorderMessengerService". It answers the widget's messages: it
 * records with MediaRecorder into a new file in a recordings folder, pauses and resumes, reports
 * the elapsed time each second, and on stop keeps the file and reports its length and name. Every
 * state change is reported to the registered clients, until they unregister.
 */
public class RecorderMessengerService extends Service {
    public static final String ACTION = "com.android.soundrecorder.RecorderMessengerService";
    public static final String PACKAGE = "com.android.soundrecorder";

    private static final int MSG_REGISTER_CLIENT = 1;
    private static final int MSG_UNREGISTER_CLIENT = 2;
    private static final int MSG_START_RECORD = 5;
    private static final int MSG_PAUSE_RECORD = 6;
    private static final int MSG_STOP_RECORD = 7;
    private static final int MSG_UPDATE_TIME = 9;
    private static final int MSG_SET_RESULT = 13;
    private static final int MSG_SEND_RECORDER_STATE = 17;
    private static final int MSG_TICK = 100;

    public static final int IDLE_STATE = 0;
    public static final int RECORDING_STATE = 1;
    public static final int PAUSE_RECORDING_STATE = 4;

    private static final int TICK_MILLIS = 1000;

    private final List<Messenger> mClients = new ArrayList<>();
    private int mState = IDLE_STATE;
    private MediaRecorder mRecorder;
    private FileOutputStream mOutput;
    private File mFile;
    /** Recorded time before the current run, and the clock when that run started. */
    private long mRecordedMillis;
    private long mRunStart;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    try {
                        msg.replyTo.send(Message.obtain(null, MSG_SEND_RECORDER_STATE, mState, 1));
                        mClients.add(msg.replyTo);
                    } catch (RemoteException e) {
                        // The client is gone already.
                    }
                    break;
                case MSG_UNREGISTER_CLIENT:
                    mClients.remove(msg.replyTo);
                    break;
                case MSG_START_RECORD:
                    if (mState == IDLE_STATE) {
                        startRecording();
                    }
                    break;
                case MSG_PAUSE_RECORD:
                    if (mState == RECORDING_STATE) {
                        mRecorder.pause();
                        mRecordedMillis += SystemClock.elapsedRealtime() - mRunStart;
                        removeMessages(MSG_TICK);
                        setState(PAUSE_RECORDING_STATE);
                    } else if (mState == PAUSE_RECORDING_STATE) {
                        mRecorder.resume();
                        mRunStart = SystemClock.elapsedRealtime();
                        sendEmptyMessageDelayed(MSG_TICK, TICK_MILLIS);
                        setState(RECORDING_STATE);
                    }
                    break;
                case MSG_STOP_RECORD:
                    if (mState != IDLE_STATE) {
                        stopRecording();
                    }
                    break;
                case MSG_TICK:
                    Message time = Message.obtain(null, MSG_UPDATE_TIME);
                    time.getData().putString("time", format(elapsedMillis() / 1000));
                    sendToClients(time);
                    sendEmptyMessageDelayed(MSG_TICK, TICK_MILLIS);
                    break;
            }
        }
    };
    private final Messenger mMessenger = new Messenger(mHandler);

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    public File getRecordingFile() {
        return mFile;
    }

    private void startRecording() {
        File folder = new File(Environment.getExternalStorageDirectory(), "Recordings");
        folder.mkdirs();
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".3gpp";
        try {
            mFile = new File(folder, name);
            mOutput = new FileOutputStream(mFile);
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(mOutput.getFD());
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException e) {
            throw new IllegalStateException("cannot record into " + mFile, e);
        }
        mRecordedMillis = 0;
        mRunStart = SystemClock.elapsedRealtime();
        mHandler.sendEmptyMessageDelayed(MSG_TICK, TICK_MILLIS);
        setState(RECORDING_STATE);
    }

    private void stopRecording() {
        long seconds = elapsedMillis() / 1000;
        mHandler.removeMessages(MSG_TICK);
        mRecorder.stop();
        mRecorder.release();
        mRecorder = null;
        try {
            mOutput.close();
        } catch (IOException e) {
            throw new IllegalStateException("cannot close " + mFile, e);
        }
        Message result = Message.obtain(null, MSG_SET_RESULT, (int) seconds, 0);
        result.getData().putString("name", mFile.getName());
        sendToClients(result);
        setState(IDLE_STATE);
    }

    private long elapsedMillis() {
        if (mState == RECORDING_STATE) {
            return mRecordedMillis + SystemClock.elapsedRealtime() - mRunStart;
        }
        return mRecordedMillis;
    }

    private void setState(int state) {
        mState = state;
        sendToClients(Message.obtain(null, MSG_SEND_RECORDER_STATE, state, 0));
    }

    private static String format(long seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private void sendToClients(Message msg) {
        for (int i = mClients.size() - 1; i >= 0; i--) {
            try {
                mClients.get(i).send(Message.obtain(msg));
            } catch (RemoteException e) {
                mClients.remove(i);
            }
        }
    }
}
