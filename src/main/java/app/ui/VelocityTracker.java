package app.ui;

import android.view.MotionEvent;

import java.util.LinkedList;

/**
 * Each instance is one touch sample: raw X, view-relative Y, and the wall-clock time it was taken.
 */
public final class VelocityTracker {
    public float posX;
    public float posY;
    public long timeMillis;

    public VelocityTracker(float posX, float posY, SampleListener sampleListener) {
        this.posX = posX;
        this.posY = posY;
        this.timeMillis = System.currentTimeMillis();
        sampleListener.onSample();
    }

    // Returns null while there are fewer than two samples or after the horizontal direction changed.
    public static Float velocityFromEvent(MotionEvent motionEvent, LinkedList<VelocityTracker> samples, SampleListener sampler, float totalWidth) {
        // The mask keeps only the action code. Any action other than a down or a move ends the
        // gesture and clears the samples.
        int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_DOWN) {
            samples.add(new VelocityTracker(motionEvent.getRawX(), motionEvent.getY(), sampler));
        } else if (action != MotionEvent.ACTION_MOVE) {
            samples.clear();
        } else {
            samples.add(new VelocityTracker(motionEvent.getRawX(), motionEvent.getY(), sampler));
        }
        if (samples.size() < 2) {
            return null;
        }
        // Overall direction is taken from the first and last samples. If the latest step
        // disagrees, the gesture restarts. A step with equal X counts as "not right".
        boolean goingRight = samples.peekLast().posX > samples.peekFirst().posX;
        if ((samples.peekLast().posX > samples.get(samples.size() - 2).posX) != goingRight) {
            samples.clear();
            return null;
        }
        // Velocity is the fraction of width travelled, scaled by 5. For example, 216 px on a 1080
        // px width gives 5 × 0.2 = 1.0.
        return 5.0f * ((samples.peekLast().posX - samples.peekFirst().posX) / totalWidth);
    }

    // Drops samples older than 100 ms from the head of the list.
    public static void dropStale(LinkedList<VelocityTracker> samples) {
        long curTime = System.currentTimeMillis();
        int i = 0;
        // Only the head is trimmed, so samples must be kept in time order.
        while (i < samples.size() && samples.peekFirst() != null && samples.peekFirst().timeMillis < curTime - 100) {
            samples.poll();
            i++;
        }
    }

    public interface SampleListener {
        void onSample();
    }
}
