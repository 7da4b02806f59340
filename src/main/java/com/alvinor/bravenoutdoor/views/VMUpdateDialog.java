/*
 * Shows a non-cancelable progress dialog for an upgrade driven by an IDialogUpdateListener.
 * onCreateDialog inflates the layout, binds the views in init and fills them in once through
 * updateStep. After that, the host pushes changes through the public methods. The step label,
 * percentage visibility and bar position all come from the listener's current ResumePoints value.
 * The ETA is worked out apart from this: calculateTimeRemaining returns minutes, and the caller
 * shows them with updateTimeRemaining. The abort button forwards to the listener.
 */
package com.alvinor.bravenoutdoor.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvinor.bravenoutdoor.R;
import com.alvinor.vmupgradelibrary.codes.ResumePoints;

import java.util.Calendar;

public class VMUpdateDialog extends DialogFragment {

    public static String TAG = "VMUpdateDialog";

    private ProgressBar mProgressBar;

    private TextView mTVError;
    private TextView mTVErrorMessage;
    private TextView mTVStep;
    private TextView mTVPercentage;
    private TextView mTVTime;

    /**
     * Count of resume points, used as the denominator when turning the current point into a bar
     * position.
     */
    private final int RESUME_POINTS_LENGTH = ResumePoints.values().length;

    private IDialogUpdateListener mListener;

    /**
     * Seconds since the epoch from the last ETA call. Zero means no call has happened yet.
     */
    private long previousTime = 0;

    /**
     * Minutes reported on the first ETA call.
     */
    private int estimatedMaxTime = 13;

    /**
     * Seconds allowed per remaining percent when estimating minutes.
     */
    private int spread = 8;

    /**
     * The listener is held only in a field. init calls updateStep, which reads it, so a dialog
     * that the system recreates (after a rotation, say) takes its activity as the listener.
     */
    public static VMUpdateDialog newInstance(IDialogUpdateListener listener){
        VMUpdateDialog dialog = new VMUpdateDialog();
        dialog.setListener(listener);

        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog made by newInstance already has its listener. Otherwise the host activity is
        // cast, which throws ClassCastException if the activity does not implement the interface.
        if (mListener == null) {
            mListener = (IDialogUpdateListener) getActivity();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.update_in_progress);

        View content = getActivity().getLayoutInflater().inflate(R.layout.dialog_update_in_progress, null);

        builder.setView(content);

        builder.setNegativeButton(R.string.update_abort, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(mListener != null){
                    mListener.abortUpdate();
                }
            }

        });

        builder.setPositiveButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Back presses and outside touches cannot dismiss the dialog, so it closes only through
        // its buttons or through the host.
        setCancelable(false);

        // init must run before create so the views and first step label exist before the dialog is
        // shown.
        init(content);

        return builder.create();
    }

    public void displayPercentage(int percentage){
        // The guard skips the text update when the fragment is not attached. Out-of-range values
        // are clamped, so -5 shows 0% and 130 shows 100%.
        if(isAdded() || isVisible()) {
            if (percentage < 0) {
                percentage = 0;
            } else if (percentage > 100) {
                percentage = 100;
            }

            mTVPercentage.setText("Progress: " + percentage + "%");
        }
    }

    public void updateProgress(int step){
        mProgressBar.setProgress(step);
    }

    /**
     * The first call only stores the clock and returns 13. Later calls estimate from the
     * percentage alone. At 40%, (100 - 40) * 8 = 480 seconds, and 480 / 60 = 8 minutes. Each call
     * also stores the current clock.
     */
    public int calculateTimeRemaining(int percentage){
        int minutesRemaining = 0;
        if(previousTime == 0){
            previousTime = Calendar.getInstance().getTime().getTime() / 1000;
            Log.i(TAG, "previousTime: " + previousTime);

            minutesRemaining = estimatedMaxTime;
        } else {
            Log.i(TAG, "progress: " + percentage);

            long currentTime = Calendar.getInstance().getTime().getTime() / 1000;

            Log.i(TAG, "currentTime: " + currentTime);

            Log.i(TAG, "previousTime: " + previousTime);

            minutesRemaining = ((100 - percentage) * spread) / 60;

            Log.i(TAG, "minutesRemain: " + minutesRemaining);

            previousTime = currentTime;

            // Integer division drops minutes near the end. At 95%, 5 * 8 = 40 seconds gives 0, so
            // the estimate is raised to 1 minute.
            if(minutesRemaining == 0){
                minutesRemaining = 1;
            }
        }

        return minutesRemaining;
    }

    public void updateTimeRemaining(int minutes){
        mTVTime.setText("ETA: " + minutes + " minutes remaining");
    }

    public void showError(String message){
        mTVError.setVisibility(View.VISIBLE);
        mTVErrorMessage.setVisibility(View.VISIBLE);

        mTVErrorMessage.setText(message);
    }

    public void hideError(){
        mTVError.setVisibility(View.GONE);
        mTVErrorMessage.setVisibility(View.GONE);
    }

    public void updateStep(){
        mTVStep.setText(getStepLabel());
        // The percentage text is shown only during the data-transfer step and hidden at every
        // other point.
        if(mListener.getResumePoint() == ResumePoints.DATA_TRANSFER) {
            mTVPercentage.setVisibility(View.VISIBLE);
        }else{
            mTVPercentage.setVisibility(View.GONE);
        }
        updateProgress();
    }

    public void setProgressIndeterminate(boolean indeterminate){
        mProgressBar.setIndeterminate(indeterminate);
    }

    private void updateProgress(){
        ResumePoints point = mListener.getResumePoint();
        if(point != null){
            int step = point.ordinal();
            // The point's ordinal plus one is scaled to 0..100, so the last point gives 100 and
            // each earlier one an even fraction. A null point leaves the bar unchanged.
            int percent = (step +1) * 100 / RESUME_POINTS_LENGTH;
            updateProgress(percent);
        }
    }

    private void init(View content){
        mProgressBar = (ProgressBar) content.findViewById(R.id.pb_update);
        mTVError = (TextView) content.findViewById(R.id.tv_update_error);
        mTVErrorMessage = (TextView) content.findViewById(R.id.tv_update_error_message);
        mTVStep = (TextView) content.findViewById(R.id.tv_step);
        mTVPercentage = (TextView) content.findViewById(R.id.tv_percentage);
        mTVTime = (TextView) content.findViewById(R.id.time_remaining);

        updateStep();
    }

    private String getStepLabel(){
        String label = getResources().getString(R.string.update_step_initialisation);
        // Both a null point and any point without its own case fall back to the initialisation
        // label.
        if(mListener.getResumePoint() == null){
            label = getResources().getString(R.string.update_step_initialisation);
        }else{
            switch (mListener.getResumePoint()) {
                case DATA_TRANSFER:
                    label = getResources().getString(R.string.update_step_data_transfer);
                    break;
                case VALIDATION:
                    label = getResources().getString(R.string.update_step_validation);
                    break;
                case TRANSFER_COMPLETE:
                    label = getResources().getString(R.string.update_step_transfer_complete);
                    break;
                case IN_PROGRESS:
                    label = getResources().getString(R.string.update_step_in_progress);
                    break;
                case COMMIT:
                    label = getResources().getString(R.string.update_step_commit);
                    break;
                default:
                    label = getResources().getString(R.string.update_step_initialisation);
                    break;
            }
        }

        return label;
    }

    private void setListener(IDialogUpdateListener listener){
        mListener = listener;
    }

    public interface IDialogUpdateListener{
        void abortUpdate();
        ResumePoints getResumePoint();
    }
}
